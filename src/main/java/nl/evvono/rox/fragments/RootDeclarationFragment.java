/*
 * Shows the declaration deadline and two buttons that start a new cost or time declaration for
 * today's day report. It keeps a live query over all day reports. On start and on any change, it
 * looks up today's report: if one exists, both buttons are enabled and carry its id; otherwise
 * both are disabled and lose their listeners. The Realm opened in onCreateView is closed in
 * onDestroyView.
 */
package nl.evvono.rox.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.Locale;

import nl.evvono.rox.NewDeclarationActivity;
import nl.evvono.rox.NewTimeDeclarationActivity;
import nl.evvono.rox.R;
import nl.evvono.rox.model.LocalDayReport;

import org.joda.time.DateTime;

public class RootDeclarationFragment extends BasicFragment {
    private Button mCostsButton;
    private Button mTimeButton;
    private TextView mDeadLine;
    private RealmResults<LocalDayReport> mData;
    private Realm mRealm;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_declaration_root, container, false);

        mCostsButton = view.findViewById(R.id.new_costs_button);
        mTimeButton = view.findViewById(R.id.new_hours_button);
        mDeadLine = view.findViewById(R.id.deadline);

        mRealm = Realm.getDefaultInstance();
        // Watches every day report, not just today's, so a report added for today enables the
        // buttons without restarting the screen.
        mData = mRealm.where(LocalDayReport.class).findAll();
        mData.addChangeListener(lastReport -> onDataChanged());

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mData.removeAllChangeListeners();
        mRealm.close();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The deadline shown is today's date, formatted as the day and the full Dutch month name,
        // for example 5 maart.
        String deadLineDate = DateTime.now().toString("d MMMM", Locale.forLanguageTag("nl-NL"));
        mDeadLine.setText(getString(R.string.declaration_deadline, deadLineDate));

        onDataChanged();
    }

    private void onDataChanged() {
        // Skips the update once the results are invalid, for example after the Realm has been
        // closed.
        if (!mData.isValid()) {
            return;
        }

        LocalDayReport dayReport = getCurrentDayReport();
        if (dayReport != null) {
            mCostsButton.setEnabled(true);
            mCostsButton.setOnClickListener(v -> NewDeclarationActivity.launch(v.getContext(), dayReport.getId()));
            mTimeButton.setEnabled(true);
            mTimeButton.setOnClickListener(v -> NewTimeDeclarationActivity.launch(v.getContext(), dayReport.getId()));
        } else {
            mCostsButton.setEnabled(false);
            mTimeButton.setEnabled(false);
            mCostsButton.setOnClickListener(null);
            mTimeButton.setOnClickListener(null);
        }
    }
}
