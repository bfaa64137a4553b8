package nl.evvono.rox.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Text watching implementation that only responds to text changes.
 */
public abstract class ConciseTextWatcher implements TextWatcher {

    /**
     * Called when the text was changed.
     */
    public abstract void onTextChanged();

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    /**
     * Every change event lands here. The changed range is dropped, and the before and after
     * callbacks do nothing.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        onTextChanged();
    }

    @Override
    public void afterTextChanged(Editable s) { }
}
