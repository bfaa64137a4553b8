/*
 * Shows one day-report item and lets the user check it out. The item is loaded from Realm by the
 * id passed through launch, and the screen shows its project description, document links,
 * questionnaire, photos and optional signature. onCreate reads the item and its
 * QuestionnaireState, hands both to a QuestionListAdapter and the signature pad, and
 * setButtonState decides whether the main button runs onSaveClicked. onSaveClicked checks required
 * answers, photos and signature in that order, then saves through the item, requests a sync and
 * finishes. The Realm instance opened in onCreate is closed in onDestroy, and a drawn signature is
 * written to the state in onStop.
 */
package nl.evvono.rox;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.gcacace.signaturepad.views.SignaturePad;

import io.realm.Realm;

import java.util.List;

import nl.evvono.rox.list_items.ListItemOpen;
import nl.evvono.rox.model.EntityState;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalDocument;
import nl.evvono.rox.model.LocalQuestion;
import nl.evvono.rox.model.QuestionnaireState;
import nl.evvono.rox.sync.SyncAdapter;
import nl.evvono.rox.util.MainButton;
import nl.evvono.rox.util.Timing;
import nl.evvono.rox.util.Toasts;

public class ProjectActivity extends PhotoSelectActivity
{
    /**
     * Intent extra key, prefixed with the canonical class name so it cannot collide with keys of
     * other activities.
     */
    private static final String EXTRA_DAY_REPORT_ITEM_ID = ProjectActivity.class.getCanonicalName() + ".DRI_ID";
    private LocalDayReportItem mDayReportItem;
    private MainButton mMainButton;
    private QuestionListAdapter mSurveyAdapter;
    private QuestionnaireState mState;
    private SignaturePad mSignaturePad;
    private ImageView mSignatureImage;
    private Realm mRealm;

    public ProjectActivity()
    {
        super(true);
    }

    /**
     * Does nothing when from is null; the id is read back in onCreate.
     */
    public static void launch(Context from, int dayReportItemId)
    {
        if (from != null)
        {
            Intent intent = new Intent(from, ProjectActivity.class);
            intent.putExtra(EXTRA_DAY_REPORT_ITEM_ID, dayReportItemId);
            from.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_project);
        mMainButton = new MainButton(findViewById(android.R.id.content));
        // A missing extra reads as 0, which is then looked up like any other id.
        int dayReportItemId = getIntent().getIntExtra(EXTRA_DAY_REPORT_ITEM_ID, 0);
        Timing.start("RealmRead");
        // Kept open for the activity's lifetime and closed in onDestroy; the managed item and its
        // lists read below are only usable while this instance is open.
        mRealm = Realm.getDefaultInstance();
        mDayReportItem = mRealm.where(LocalDayReportItem.class)
                              .equalTo("mId", dayReportItemId)
                              .findFirst();
        mState = QuestionnaireState.get(dayReportItemId);
        Timing.end("RealmRead");
        ((TextView)findViewById(R.id.project_name)).setText(mDayReportItem.getName());
        ((TextView)findViewById(R.id.project_task)).setText(mDayReportItem.getTask());
        TextView tvDescription = findViewById(R.id.project_description);
        String description = mDayReportItem.getProject().getDescription();
        if (description != null && description.length() > 6) // Strip the wrapping tags around the HTML
        {
            // Drops the first 3 and last 4 characters, e.g. "<p>Hi</p>" (length 9) becomes
            // substring(3, 5) = "Hi"; a result of zero length leaves the view's text unset.
            String clean = description.substring(3, description.length() - 4);
            if (!clean.isEmpty())
                tvDescription.setText(Html.fromHtml(clean));
        }
        List<LocalDocument> documents = mDayReportItem.getProject().getDocuments();
        // The documents title and list are made visible only when there is at least one document.
        if (documents != null && !documents.isEmpty())
        {
            findViewById(R.id.docs_title).setVisibility(View.VISIBLE);
            RecyclerView docsList = findViewById(R.id.docs_recycler_view);
            docsList.setVisibility(View.VISIBLE);
            docsList.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
            docsList.setLayoutManager(new LinearLayoutManager(this));
            docsList.setAdapter(new DocumentsAdapter(documents));
        }
        // Answering is enabled only while the location is in progress. That is the same state that
        // enables the checkout button below.
        mSurveyAdapter = new QuestionListAdapter(mDayReportItem.getQuestions(), mState, mDayReportItem.getLocation().getState() == EntityState.IN_PROGRESS);
        RecyclerView surveyRV = findViewById(R.id.recycler_view);
        surveyRV.setLayoutManager(new LinearLayoutManager(this));
        surveyRV.setItemAnimator(new DefaultItemAnimator());
        surveyRV.addItemDecoration(new DividerItemDecoration(surveyRV.getContext(), DividerItemDecoration.VERTICAL));
        surveyRV.setAdapter(mSurveyAdapter);
        surveyRV.setNestedScrollingEnabled(true);
        // getItemCount already reflects prerequisite filtering, because the adapter computes its
        // active questions in its constructor.
        findViewById(R.id.survey_title).setVisibility(mSurveyAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);

        final View clearSignature = findViewById(R.id.clear_signature);
        clearSignature.setOnClickListener(v -> mSignaturePad.clear());
        mSignatureImage = findViewById(R.id.signature_image);
        mSignaturePad = findViewById(R.id.signature_pad);
        mSignaturePad.setOnSignedListener(new SignaturePad.OnSignedListener()
        {
            @Override
            public void onStartSigning()
            {

            }

            @Override
            public void onSigned()
            {
                // The clear button appears only when the pad holds a drawing.
                clearSignature.setVisibility(mSignaturePad.getTransparentSignatureBitmap(true) != null && !mSignaturePad.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onClear()
            {
                // Hides the previously saved signature image as well and nulls it in the state, so
                // onSaveClicked then requires a new drawing.
                clearSignature.setVisibility(View.GONE);
                mSignatureImage.setVisibility(View.GONE);
                mState.setSignature(null);
            }
        });

        // Prepopulate
        if (mState.getImages() != null)
        {
            // mImages and notifyImagesChanged come from PhotoSelectActivity; stored photo paths
            // are restored before the screen is shown.
            mImages.addAll(mState.getImages());
            notifyImagesChanged();
        }
        setButtonState();
        onInitialized();
        findViewById(R.id.signature_title).setVisibility(mDayReportItem.isSignatureRequired() ? View.VISIBLE : View.GONE);
        findViewById(R.id.signature_container).setVisibility(mDayReportItem.isSignatureRequired() ? View.VISIBLE : View.GONE);
        // Completed items show no input area at all.
        findViewById(R.id.input_container).setVisibility(mDayReportItem.isCompleted() ? View.GONE : View.VISIBLE);
        // A stored signature is a string from savePhoto, parsed as a URI and shown as an image
        // instead of being redrawn on the pad; a load failure is only logged and leaves the image
        // hidden.
        if (mDayReportItem.isSignatureRequired() && mState.getSignature() != null)
        {
            try
            {
                mSignatureImage.setImageURI(Uri.parse(mState.getSignature()));
                mSignatureImage.setVisibility(View.VISIBLE);
                clearSignature.setVisibility(View.VISIBLE);
            }
            catch (Exception e)
            {
                Log.e("ProjectActivity", "Failed to load signature", e);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Persisting the drawing here lets onCreate show it as an image when the screen is
        // rebuilt.
        if (!mSignaturePad.isEmpty())
            mState.setSignature(savePhoto(mSignaturePad.getTransparentSignatureBitmap(false)));
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Closed after super.onDestroy so nothing in the superclass teardown sees a closed Realm.
        mRealm.close();
    }

    /**
     * Checkout is offered only when the item is not completed and both the day report and the
     * location are in progress. Every other combination disables the button with a reason. Values
     * outside the three states make no state call at all.
     */
    private void setButtonState()
    {
        // Both titles use the same label; each disabled case supplies its own reason text.
        mMainButton.setStartTitle(R.string.checkout_project);
        mMainButton.setDisabledTitle(R.string.checkout_project);
        if (mDayReportItem.isCompleted())
            mMainButton.setStateDisabled(R.string.project_already_checked_out);
        else if (mDayReportItem.getLocation().getDayReport().getState() != EntityState.IN_PROGRESS)
        {
            // IN_PROGRESS cannot reach this switch because of the enclosing condition.
            switch (mDayReportItem.getLocation().getDayReport().getState())
            {
                case EntityState.UNSTARTED:
                    mMainButton.setStateDisabled(R.string.day_not_started);
                    break;
                case EntityState.COMPLETED:
                    mMainButton.setStateDisabled(R.string.day_already_ended);
                    break;
            }
        } else
        {
            switch (mDayReportItem.getLocation().getState())
            {
                case EntityState.UNSTARTED:
                    mMainButton.setStateDisabled(R.string.loc_not_checked_in);
                    break;
                case EntityState.IN_PROGRESS:
                    // The only branch that makes the button act; onSaveClicked is reachable from
                    // nowhere else.
                    mMainButton.setStateStart(this::onSaveClicked);
                    break;
                case EntityState.COMPLETED:
                    mMainButton.setStateDisabled(R.string.loc_already_checked_out);
                    break;
            }
        }
    }

    /**
     * The first failing check shows an error toast and returns, so nothing is saved until all
     * three checks pass.
     */
    private void onSaveClicked(View v)
    {
        // Detect invalid questions
        for (LocalQuestion question : mDayReportItem.getQuestions())
            if (question.isRequired() && mSurveyAdapter.isDisplayed(question))
                if (!mState.isAnswered(question))
                {
                    Toasts.error(this, "Niet alle verplichte vragen zijn beantwoord");
                    // Turns on red marking in the adapter, which stays on for later rebuilds.
                    mSurveyAdapter.markInvalidQuestions();
                    return;
                }
        // Detect missing photos
        if (mDayReportItem.isPictureRequired() && mState.getImages().isEmpty())
        {
            Toasts.error(this, "Voeg minstens één foto toe");
            return;
        }
        // Detect missing signature
        if (mDayReportItem.isSignatureRequired() && mSignaturePad.isEmpty() && mState.getSignature() == null)
        {
            Toasts.error(this, "Er is een handtekening vereist");
            return;
        }
        // Required with a stored signature: that one is reused; required without one: the pad is
        // saved now; not required: null is passed to save.
        String signature = mDayReportItem.isSignatureRequired()
                ? mState.getSignature() != null ? mState.getSignature() :
                                  savePhoto(mSignaturePad.getTransparentSignatureBitmap(true))
                : null;
        mMainButton.appearDisabled();
        // The save, sync request and finish are posted to the main thread's queue, so they run
        // only after this click handler has returned.
        new Handler().post(() ->
        {
            mDayReportItem.save(mState, signature);
            SyncAdapter.requestSync(v.getContext());
            finish();
        });
    }

    @Override
    void onImagesChanged(List<String> images)
    {
        // The state change is written inside a Realm write transaction.
        mRealm.executeTransaction(realm -> mState.setImages(images));
    }

    /**
     * One row per project document; tapping opens its path with ACTION_VIEW, and any exception,
     * such as no app able to view it, shows a not-found toast.
     */
    private static class DocumentsAdapter extends RecyclerView.Adapter<ListItemOpen>
    {
        private final List<LocalDocument> mDocuments;

        DocumentsAdapter(List<LocalDocument> documents)
        {
            // Keeps the list reference given by the caller; the row count follows its size.
            mDocuments = documents;
        }

        @Override
        public ListItemOpen onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return new ListItemOpen(parent);
        }

        @Override
        public void onBindViewHolder(ListItemOpen holder, int position)
        {
            LocalDocument document = mDocuments.get(position);
            holder.bind(document.getName(), v ->
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(document.getPath()));
                    v.getContext().startActivity(intent);
                }
                catch (Exception e)
                {
                    Toasts.error(v.getContext(), R.string.doc_not_found);
                }
            });
        }

        @Override
        public int getItemCount()
        {
            return mDocuments.size();
        }
    }
}
