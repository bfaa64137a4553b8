package nl.evvono.rox.util;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import nl.evvono.rox.R;

/**
 * Utility class that is generic for the main button functionality found on several screens.
 */
@SuppressWarnings("NullableProblems")
public class MainButton {

    /**
     * The root reference to the view.
     */
    private final View mRoot;

    /**
     * The container directly containing child views.
     */
    private final LinearLayout mContainer;

    /**
     * The main title text. Should almost always be visible.
     */
    private final TextView mTitle;

    /**
     * The sub title text. Only visible when needed.
     */
    private final TextView mSubTitle;

    /**
     * Theme background resource for ripple.
     */
    private final int mSelectableItemBackground;

    /**
     * Light text color.
     */
    private final int mLightTextColor;

    /**
     * Dark text color.
     */
    private final int mDarkTextColor;

    /**
     * The title when it should respond to starting an action.
     */
    private int mStartTitle;

    /**
     * The title when it should respond to stopping an action.
     */
    private int mStopTitle;

    /**
     * The title when it shouldn't respond to actions.
     */
    private int mDisabledTitle;

    /**
     * Constructs a reference to the visible main button.
     *
     * @param root The root view to find a main button in.
     */
    public MainButton(View root) {
        // The root must contain main_btn, and that must contain btn_container, btn_title and
        // btn_sub_title. Otherwise a NullPointerException follows here or in a later call.
        mRoot = root.findViewById(R.id.main_btn);
        mContainer = mRoot.findViewById(R.id.btn_container);
        mTitle = mRoot.findViewById(R.id.btn_title);
        mSubTitle = mRoot.findViewById(R.id.btn_sub_title);

        // Resolve some theme specific values
        TypedValue outValue = new TypedValue();
        // With resolveRefs set to true, the attribute resolves to a drawable resource id. That id
        // is the ripple set on the container while it is clickable.
        mRoot.getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        mSelectableItemBackground = outValue.resourceId;
        mLightTextColor = ResourcesCompat.getColor(mRoot.getResources(), android.R.color.white, null);
        mDarkTextColor = ResourcesCompat.getColor(mRoot.getResources(), R.color.primaryDark, null);
    }

    /**
     * Make the button respond to an action start action.
     *
     * @param listener The click listener.
     */
    public void setStateStart(View.OnClickListener listener) {
        if (mTitle.getContext() == null) {
            return;
        }

        // All three titles start at 0 until their setters run. setText(0) throws
        // Resources.NotFoundException, so set the titles before any state method.
        mTitle.setText(mStartTitle);
        showSubTitle(false);
        mRoot.setBackgroundResource(R.color.accent);
        setTextColorLight();
        setClickListener(listener);
    }

    /**
     * Make the button respond to an action stop action.
     *
     * @param listener The click listener.
     */
    public void setStateStop(View.OnClickListener listener) {
        if (mTitle.getContext() == null) {
            return;
        }

        mTitle.setText(mStopTitle);
        showSubTitle(false);
        mRoot.setBackgroundResource(android.R.color.holo_red_dark);
        setTextColorLight();
        setClickListener(listener);
    }

    /**
     * Make the button not respond to actions. This does not disable the button.
     */
    public void setStateDisabled() {
        if (mTitle.getContext() == null) {
            return;
        }

        mTitle.setText(mDisabledTitle);
        showSubTitle(false);
        mRoot.setBackgroundResource(R.color.disabled);
        setTextColorDark();
        setClickListener(null);
    }

    /**
     * Make the button appear, but not actually respond.
     */
    public void appearDisabled() {
        if (mTitle.getContext() == null) {
            return;
        }

        // The title, subtitle and text colour are left as they were. Only the background and click
        // handling change.
        mRoot.setBackgroundResource(R.color.disabled);
        setClickListener(null);
    }

    /**
     * Make the button not respond to actions. This does not disable the button.
     *
     * @param subTitleResId The sub title explaining why the button cannot be clicked.
     */
    public void setStateDisabled(int subTitleResId) {
        if (mTitle.getContext() == null) {
            return;
        }

        mTitle.setText(mDisabledTitle);
        mSubTitle.setText(subTitleResId);
        showSubTitle(true);
        mRoot.setBackgroundResource(R.color.disabled);
        setTextColorDark();
        setClickListener(null);
    }

    /**
     * @return The title when it should respond to starting an action.
     */
    public int getStartTitle() {
        return mStartTitle;
    }

    /**
     * @param startTitle The title when it should respond to starting an action.
     */
    public void setStartTitle(int startTitle) {
        mStartTitle = startTitle;
    }

    /**
     * @return The title when it should respond to stopping an action.
     */
    public int getStopTitle() {
        return mStopTitle;
    }

    /**
     * @param stopTitle The title when it should respond to stopping an action.
     */
    public void setStopTitle(int stopTitle) {
        mStopTitle = stopTitle;
    }

    /**
     * @return The title when it shouldn't respond to actions.
     */
    public int getDisabledTitle() {
        return mDisabledTitle;
    }

    /**
     * @param disabledTitle The title when it shouldn't respond to actions.
     */
    public void setDisabledTitle(int disabledTitle) {
        mDisabledTitle = disabledTitle;
    }

    /**
     * Sets the text color of the texts to be the light version.
     */
    private void setTextColorLight() {
        mTitle.setTextColor(mLightTextColor);
        mSubTitle.setTextColor(mLightTextColor);
    }

    /**
     * Sets the text color of the texts to be the dark version.
     */
    private void setTextColorDark() {
        mTitle.setTextColor(mDarkTextColor);
        mSubTitle.setTextColor(mDarkTextColor);
    }

    /**
     * Toggles visibility of the button's subtitle, also moving the gravity as to center the other
     * content.
     *
     * @param show Whether to show the subtitle or not.
     */
    private void showSubTitle(boolean show) {
        mSubTitle.setVisibility(show ? View.VISIBLE : View.GONE);
        // With a subtitle, the content sits at the bottom; without one, the title is centred
        // vertically.
        mContainer.setGravity(show ? Gravity.BOTTOM : Gravity.CENTER_VERTICAL);
    }

    /**
     * Sets the onClickListener for the button.
     *
     * @param listener The listener to assign.
     */
    private void setClickListener(View.OnClickListener listener) {
        // The state colour is on mRoot, and the container above it carries the ripple and the
        // click. Without a listener the container is transparent, so the root colour shows through
        // with no ripple.
        mContainer.setBackgroundResource(listener != null ? mSelectableItemBackground : android.R.color.transparent);
        mContainer.setClickable(listener != null);
        mContainer.setFocusable(listener != null);
        mContainer.setOnClickListener(listener);
    }
}
