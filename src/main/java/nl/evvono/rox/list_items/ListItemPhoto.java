/*
 * Photo slot row that either shows an add-photo placeholder or loads an image with Glide and
 * offers a remove button. The constructor wires the remove button once. Each bind stores the
 * current path, so a remove click reports the path bound last. Bind also swaps the image view's
 * click, focus and scale settings between the two modes, and the Listener receives both add and
 * remove requests.
 */
package nl.evvono.rox.list_items;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import nl.evvono.rox.R;

public class ListItemPhoto extends ListItem {

    public interface Listener {
        void onRemovePhoto(String photoURL);

        void onAddPhoto(Context context);
    }

    private final Listener mListener;

    /**
     * Read by the remove click lambda at click time, so it follows the latest bind; it is null in
     * placeholder mode, when the remove button is hidden.
     */
    private String mImagePath;

    private ImageView mImageView;

    private View mRemoveButton;

    private View mCircle;

    public ListItemPhoto(ViewGroup parent, Listener listener) {
        super(parent, R.layout.list_item_photo);
        mListener = listener;

        mCircle = findViewById(R.id.btn_background);
        mImageView = findViewById(R.id.image);
        mRemoveButton = findViewById(R.id.remove_btn);
        mRemoveButton.setOnClickListener(v -> mListener.onRemovePhoto(mImagePath));
    }

    public void bind(String imagePath) {
        mImagePath = imagePath;
        if (imagePath == null) {
            // A load still pending from an earlier bind must not land in the empty slot.
            Glide.with(mImageView).clear(mImageView);
            mImageView.setImageResource(R.drawable.ic_add_photo);
            mImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mImageView.setClickable(true);
            mImageView.setFocusable(true);
            mImageView.setOnClickListener(v -> mListener.onAddPhoto(v.getContext()));

            mCircle.setVisibility(View.GONE);
            mRemoveButton.setVisibility(View.GONE);
        } else {
            mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // Turning clickable off stops taps reaching the add listener set in placeholder mode,
            // which is left attached.
            mImageView.setClickable(false);
            mImageView.setFocusable(false);

            mCircle.setVisibility(View.VISIBLE);
            mRemoveButton.setVisibility(View.VISIBLE);

            // Glide ties the request to the view, so a later bind or clear on the same view
            // replaces this load.
            Glide.with(mImageView)
                    .load(imagePath)
                    .centerCrop()
                    .into(mImageView);
        }
    }
}
