/*
 * Gives the fragments a shared lookup of today's day report from the default Realm, querying dates
 * from local midnight up to the last second of the same day.
 */
package nl.evvono.rox.fragments;

import androidx.fragment.app.Fragment;

import io.realm.Realm;

import java.util.Date;

import nl.evvono.rox.model.LocalDayReport;

import org.joda.time.DateTime;

class BasicFragment extends Fragment {
    static LocalDayReport getCurrentDayReport() {
        DateTime todayStart = DateTime.now().withTimeAtStartOfDay();
        Date todayEnd = todayStart.plusDays(1).withTimeAtStartOfDay().minusSeconds(1).toDate();
        return Realm.getDefaultInstance()
                .where(LocalDayReport.class)
                .between("mDate", todayStart.toDate(), todayEnd)
                .findFirst();
    }
}
