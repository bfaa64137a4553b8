package nl.evvono.rox.sync;

import android.util.Log;

import androidx.annotation.NonNull;

import io.realm.Realm;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.backend.Backend2;
import nl.evvono.rox.backend.model.Questionnaire;
import nl.evvono.rox.backend.model.RemoteDayReport;
import nl.evvono.rox.backend.model.RemoteDayReportDetail;
import nl.evvono.rox.backend.model.RemoteDayReportItem;
import nl.evvono.rox.backend.model.RemoteDayReportLocation;
import nl.evvono.rox.backend.model.RemoteExpenseType;
import nl.evvono.rox.model.LocalDayReport;
import nl.evvono.rox.model.LocalExpenseType;
import nl.evvono.rox.util.Timing;

/**
 * Helper class to download dayreport data from the backend asynchronously.
 */
class AsyncDataDownloader {

    private final Backend2 mBackend;
    private final List<Integer> mNewReportIds = new ArrayList<>();
    private final List<LocalDayReport> mOutdatedReports = new ArrayList<>();
    private final AsyncDownloadState mState = new AsyncDownloadState();

    private AsyncDataDownloader(@NonNull final Backend2 backend) {
        logI("Initialized downloader");
        mBackend = backend;
    }

    /**
     * A fresh instance per call, so the id lists and download state always start empty. Blocks the
     * calling thread for up to 600000 ms while waiting.
     */
    static void run(@NonNull final Backend2 backend) {
        new AsyncDataDownloader(backend).run();
    }

    /**
     * Run the download process and wait for all asynchronous downloads to complete.
     */
    private void run() {
        final Realm realm = Realm.getDefaultInstance();
        Timing.start("Download");

        // When no report is new or outdated, nothing is downloaded, and expense types are not
        // refreshed either.
        if (determineStateDiff(realm)) {
            downloadData();
            int waitCount = 0;
            // waitCount counts milliseconds slept in 100 ms steps: 600000 ms is 10 minutes, or at
            // most 6000 passes.
            while (!mState.isCompleted() && waitCount < 600000) {
                waitCount += 100;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    logE("Interrupted while waiting for completion", e);
                    // Pushed past the limit so the loop ends and the check below takes the timeout
                    // branch.
                    waitCount = 6000000;
                }
            }
            // State is written only when every download has reported back. After a timeout or
            // interrupt nothing is stored.
            if (waitCount < 600000) {
                logI("Data download completed");
                assignState(realm);
            } else {
                logE("Timed out while downloading data");
            }
        }

        realm.close();
        Timing.end("Download");
        logI("Downloader completed");
    }

    /**
     * Determine differences between remote backend state and local state.
     *
     * @param realm Realm instance to use
     * @return True if differences were found, false otherwise.
     */
    private boolean determineStateDiff(@NonNull final Realm realm) {
        // Try to fetch the list of DayReports from the remote backend
        List<RemoteDayReport> remoteDayReports = mBackend.getDayReportsList();

        // Start by fetching all existing DayReport Ids from local storage
        List<LocalDayReport> localDayReports = realm.where(LocalDayReport.class).findAll();

        // Without a remote list nothing is deleted or downloaded, and local data stays as it is.
        if (remoteDayReports == null || localDayReports == null) {
            // No data available
            return false;
        }

        logI("Have " +  remoteDayReports.size() + " remote dayreports");
        logI("Have " +  localDayReports.size() + " local dayreports");

        //
        // Create a list of Ids of the new DayReports and of the DayReports for which
        // we have newer data on the backend
        findNewAndOutdatedReports(remoteDayReports, localDayReports);

        logI("Have " +  mNewReportIds.size() + " new reports");
        logI("Have " +  mOutdatedReports.size() + " outdated reports");

        //
        // Delete obsolete DayReports from local storage
        deleteObsoleteReports(remoteDayReports, localDayReports, realm);

        //
        // Nothing to do if all DayReports are up-to-date
        return !mNewReportIds.isEmpty() || !mOutdatedReports.isEmpty();
    }

    /**
     * Download data from the backend asynchronously.
     */
    private void downloadData() {
        logI("Start data download");

        // Each start is signalled before its request is issued, so a fast callback is never
        // counted ahead of its own start.
        mState.signalThreadStarted();
        mBackend.getExpenseTypesAsync(result -> {
            mState.addExpenseTypes(result);
        });

        for (LocalDayReport localDayReport: mOutdatedReports) {
            // Skips entries whose Realm object is no longer valid instead of reading from them.
            if (!localDayReport.isValid()) {
                continue;
            }
            // The id is read here because Realm objects are tied to the thread that read them. The
            // callback only gets the int.
            final int id = localDayReport.getId();
            mState.signalThreadStarted();
            mBackend.getDayReportAsync(id, newDayReport -> {
                if (newDayReport != null) {
                    newDayReport.parse();
                    for (RemoteDayReportItem item : newDayReport.getDayReportItems()) {
                        // Questionnaire requests are registered inside the report callback, before
                        // that report is handed to mState.
                        mState.signalThreadStarted();
                        mBackend.getQuestionnaireAsync(item.getId(), new QuestionnaireHandler(item));
                    }
                }
                // Called even when newDayReport is null.
                mState.addExistingDayReport(newDayReport);
            });
        }

        for (int id : mNewReportIds) {
            mState.signalThreadStarted();
            mBackend.getDayReportAsync(id, result -> {
                if (result != null) {
                    result.parse();
                    for (RemoteDayReportItem item: result.getDayReportItems()) {
                        mState.signalThreadStarted();
                        mBackend.getQuestionnaireAsync(item.getId(), new QuestionnaireHandler(item));
                    }
                }

                mState.addNewDayReport(result);
            });
        }
    }

    /**
     * Assign state to local storage.
     *
     * @param realm Realm instance to use
     */
    private void assignState(@NonNull final Realm realm) {
        // Runs on this thread, so the outdated reports read here stay usable and the write has
        // finished before run() logs completion.
        realm.executeTransaction(r -> {
            // Replace all expense types
            r.delete(LocalExpenseType.class);

            // Create new objects for the new expense types
            for (RemoteExpenseType current : mState.getExpenseTypes()) {
                // Null or empty names are skipped because the name is the primary key. Two remote
                // types with the same name would make createObject throw and fail the whole
                // transaction.
                if (current.getName() != null && ! current.getName().isEmpty()) {
                    r.createObject(LocalExpenseType.class, current.getName());
                    logI("Created expense type: " + current.getName());
                }
            }

            // Create new objects for the new day reports
            List<LocalDayReport> localDayReportList = new ArrayList<>(mOutdatedReports);
            for (int id: mNewReportIds) {
                // Ids were collected as missing locally, so the primary key is expected to be
                // free.
                LocalDayReport newDayReport = r.createObject(LocalDayReport.class, id);
                localDayReportList.add(newDayReport);
                logI("Created day report " + id);
            }

            // Now assign state to all local day reports in the list
            for (LocalDayReport localDayReport: localDayReportList) {
                // Find associated remote day report
                RemoteDayReportDetail remoteDayReportDetail = mState.findDayReport(
                        localDayReport.getId());

                // Skips reports for which no download result was kept, and objects that are no
                // longer valid.
                if (remoteDayReportDetail == null || ! localDayReport.isValid()) {
                    continue;
                }

                // Add DayReportItems to DayReportLocations
                for (RemoteDayReportItem dayReportItem: remoteDayReportDetail.getDayReportItems()) {
                    // Each item is added to every location with the same location id. An item with
                    // no matching location ends up in none.
                    for (RemoteDayReportLocation dayReportLocation: remoteDayReportDetail.getDayReportLocations()) {
                        if (dayReportLocation.getLocationId() == dayReportItem.getLocationId()) {
                            dayReportLocation.addItem(dayReportItem);
                        }
                    }
                }

                localDayReport.assign(remoteDayReportDetail);
                logI("Assigned day report " + localDayReport.getId());
            }
        });
    }

    /**
     * Create a list of Ids of the new DayReports and of the DayReports for which
     * we have newer data on the backend.
     *
     * @param remote Remote list of DayReports
     * @param local Local list of DayReports
     */
    private void findNewAndOutdatedReports(
            @NonNull final List<RemoteDayReport> remote,
            @NonNull final List<LocalDayReport> local) {

        for (RemoteDayReport remoteDayReport : remote) {
            boolean found = false;
            for (LocalDayReport localDayReport : local) {
                if (localDayReport.getId() == remoteDayReport.getId()) {
                    // Only a strictly newer remote timestamp marks a report outdated. Equal
                    // timestamps count as up to date.
                    if (localDayReport.getUpdated().before(remoteDayReport.getUpdated())) {
                        mOutdatedReports.add(localDayReport);
                    }
                    found = true;
                    break;
                }
            }
            // Present remotely but not locally: these are created in assignState.
            if (!found) {
                mNewReportIds.add(remoteDayReport.getId());
            }
        }
    }

    /**
     * Delete obsolete DayReports from local storage
     * @param remote Remote list of DayReports
     * @param local Local list of DayReports
     * @param realm Realm instance to use
     */
    private void deleteObsoleteReports(
            @NonNull final List<RemoteDayReport> remote,
            @NonNull final List<LocalDayReport> local,
            @NonNull final Realm realm) {

        // deleteFromRealm needs a write transaction. This runs before any download, so reports
        // missing remotely are removed even if nothing else changes.
        realm.executeTransaction(r -> {
            int objectCount = 0;

            for (LocalDayReport localDayReport : local) {
                boolean found = false;
                for (RemoteDayReport remoteDayReport : remote) {
                    // No break, so every remote entry is scanned. The result is the same either
                    // way.
                    if (remoteDayReport.getId() == localDayReport.getId()) {
                        found = true;
                    }
                }
                if (!found) {
                    objectCount++;
                    localDayReport.deleteFromRealm();
                }
            }

            logI("Deleted " + objectCount + " obsolete reports");
        });
    }

    private static void logI(String message) {
        Log.i(AsyncDataDownloader.class.getSimpleName(), message);
    }

    private static void logE(String message) {
        Log.e(AsyncDataDownloader.class.getSimpleName(), message);
    }

    private static void logE(String message, Exception exception) {
        Log.e(AsyncDataDownloader.class.getSimpleName(), message, exception);
    }

    /**
     * Callback handler for a Backend2#getQuestionnaireAsync() call.
     */
    private class QuestionnaireHandler implements Backend2.AsyncResponse<Questionnaire> {

        /**
         * Writes go to the item object passed in, which comes from the downloaded report's item
         * list.
         */
        private final RemoteDayReportItem mDayReportItem;

        QuestionnaireHandler(@NonNull final RemoteDayReportItem dayReportItem) {
            mDayReportItem = dayReportItem;
        }

        @Override
        public void onResult(Questionnaire result) {
            if (result != null) {
                mDayReportItem.setQuestionnaireId(result.getId());
                mDayReportItem.setQuestions(result.parse());
            }
            // Signalled even when result is null, so a failed questionnaire request still ends its
            // count.
            mState.signalThreadCompleted();
        }
    }
}
