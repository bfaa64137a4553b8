package nl.evvono.rox;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the detail screens: the action bar shows the Up button, which finishes the screen. With
 * showClose the Up button shows a close icon instead of the arrow.
 */
public abstract class DetailActivity extends AppCompatActivity {

    private final boolean mShowClose;

    public DetailActivity() {
        this(false);
    }

    public DetailActivity(boolean showClose) {
        mShowClose = showClose;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (mShowClose) {
                actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
