/*
 * Checks one full sync cycle. logInAndSync() must fill the store with the account's reports,
 * items, projects and expense types and leave SyncStatus finished with no notification showing. A
 * check-in and a time declaration made locally are then sent by sync() and removed, and the
 * report's new status comes back in the same run.
 */
package nl.evvono.rox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;


import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocalExpenseType;
import nl.evvono.rox.model.LocalProject;
import nl.evvono.rox.model.SyncStatus;
import nl.evvono.rox.model.TimeDeclaration;

import org.junit.Test;

public class SyncTest extends AppTest {

    @Test
    public void syncDownloadsTheAccountsDataAndUploadsWhatIsPending() throws Exception {
        logInAndSync();

        assertEquals(3, realm().where(LocalDayReport.class).findAll().size());
        LocalDayReport today = realm().where(LocalDayReport.class).equalTo("mId", 1).findFirst();
        assertEquals(2, today.getLocations().size());
        // A location address spans two lines, street then postcode and town.
        assertEquals("Stationsweg 12A\n3511 AB Utrecht", today.getLocations().get(0).getAddress());
        LocalDayReportItem item = realm().where(LocalDayReportItem.class).equalTo("mId", 101).findFirst();
        assertEquals(10, item.getQuestions().size());
        assertEquals(501, item.getQuestionnaireId());
        // The item's location link is the same object as the report's first location, not a copy.
        assertEquals(today.getLocations().get(0), item.getLocation());
        LocalProject project = item.getProject();
        assertEquals("Tekening meterkast.pdf", project.getDocuments().get(0).getName());
        assertEquals(3, project.getDayReportItems().size());
        assertEquals(3, realm().where(LocalExpenseType.class).findAll().size());
        SyncStatus status = realm().where(SyncStatus.class).findFirst();
        assertNotNull(status.getLastSync());
        assertFalse(status.isInProgress());
        NotificationManager notifications = context().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("rox_sync_status"));
        // A finished sync leaves the notification channel in place but no active notification.
        assertEquals(0, notifications.getActiveNotifications().length);

        DayReportCheckIn.create(today, 1234);
        TimeDeclaration.create(102, 45, "Extra inspectie");
        sync();

        // SERVER's start handler stores the odometer query value as kilometers_start and sets the
        // status to "Gestart".
        assertEquals("1234", SERVER.report(1).get("kilometers_start").getAsString());
        assertEquals("45", SERVER.received("hours").get(0).getAsJsonObject().get("hours").getAsString());
        assertTrue(realm().where(DayReportCheckIn.class).findAll().isEmpty());
        assertTrue(realm().where(TimeDeclaration.class).findAll().isEmpty());
        // Because that change moves updated_at forward, the same sync downloads report 1 again and
        // the local status follows.
        assertEquals("Gestart", today.getStatus());
    }
}
