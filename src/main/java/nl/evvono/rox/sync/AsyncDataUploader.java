/*
 * Uploads locally stored check-ins, check-outs, project checkouts and declarations to the backend,
 * then purges the records the backend accepted. run opens one Realm transaction and reads all
 * pending records. It fires asynchronous backend calls for each record, some of them chaining a
 * second call from their callback. It then polls a shared counter of outstanding calls until it
 * reaches zero or ten minutes pass. Callbacks record accepted uuids in a shared set, and the purge
 * step deletes or clears only records whose uuid is in that set before committing the transaction.
 * Both the counter and the set are touched only through synchronized methods.
 */
package nl.evvono.rox.sync;

import android.content.ContentResolver;
import android.net.Uri;
import android.util.Log;

import io.realm.Realm;
import io.realm.RealmObject;
import io.realm.Sort;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import nl.evvono.rox.backend.Backend2;
import nl.evvono.rox.backend.model.RemoteSurvey;
import nl.evvono.rox.backend.model.TimeSheet;
import nl.evvono.rox.model.DayReportCheckIn;
import nl.evvono.rox.model.DayReportCheckOut;
import nl.evvono.rox.model.DeletableItem;
import nl.evvono.rox.model.ExpenseDeclaration;
import nl.evvono.rox.model.LocalDayReportItem;
import nl.evvono.rox.model.LocationCheckIn;
import nl.evvono.rox.model.LocationCheckOut;
import nl.evvono.rox.model.TimeDeclaration;
import nl.evvono.rox.util.Timing;

import okhttp3.RequestBody;

class AsyncDataUploader {

    private final Backend2 mBackend;
    /**
     * Number of backend calls issued whose callback has not yet run; run polls it to know when all
     * uploads are done.
     */
    private int mActiveThreads;
    /**
     * Obtained when the uploader is constructed and closed at the end of run, so an instance
     * serves exactly one run.
     */
    private final Realm mRealm = Realm.getDefaultInstance();
    /**
     * Uuids of records the backend accepted; callbacks add on success and remove on a failed
     * follow-up call, and the purge step reads it to decide what to delete.
     */
    private final Set<String> mCompletedUuids = new HashSet<>();

    private AsyncDataUploader(Backend2 backend) {
        logI("Initialized uploader");
        mBackend = backend;
        mActiveThreads = 0;
    }

    /**
     * Builds a fresh uploader per call, since the Realm instance is closed at the end of run.
     */
    static void run(Backend2 backend, ContentResolver resolver) {
        new AsyncDataUploader(backend).run(resolver);
    }

    private void run(ContentResolver resolver) {

        Timing.start("Upload");

        // The transaction stays open through the uploads and the wait, so the queried records stay
        // usable and all purges below commit together at the end.
        mRealm.beginTransaction();

        // Extract data from DB
        List<DayReportCheckIn> dayReportCheckIns = mRealm.where(DayReportCheckIn.class).sort("mDate", Sort.ASCENDING).findAll();
        // Check-ins and check-outs are read oldest first by mDate, so within each type the
        // requests are issued in date order.
        List<DayReportCheckOut> dayReportCheckOuts = mRealm.where(DayReportCheckOut.class).sort("mDate", Sort.ASCENDING).findAll();
        List<LocationCheckIn> locationCheckIns = mRealm.where(LocationCheckIn.class).sort("mDate", Sort.ASCENDING).findAll();
        List<LocationCheckOut> locationCheckOuts = mRealm.where(LocationCheckOut.class).sort("mDate", Sort.ASCENDING).findAll();
        // Only project items that still carry a uuid are selected; completeDayReports calls
        // clearUuid on uploaded items instead of deleting them.
        List<LocalDayReportItem> dayReportItems = mRealm.where(LocalDayReportItem.class).isNotNull("mUuid").findAll();
        List<ExpenseDeclaration> expenseDeclarations = mRealm.where(ExpenseDeclaration.class).findAll();
        List<TimeDeclaration> timeDeclarations = mRealm.where(TimeDeclaration.class).findAll();

        logI("Have " + dayReportCheckIns.size() + " day report check ins");
        logI("Have " + dayReportCheckOuts.size() + " day report check outs");
        logI("Have " + locationCheckIns.size() + " location check ins");
        logI("Have " + locationCheckOuts.size() + " location check outs");
        logI("Have " + dayReportItems.size() + " projects check outs");
        logI("Have " + expenseDeclarations.size() + " projects declarations");
        logI("Have " + timeDeclarations.size() + " time declarations");

        // Start uploading data
        uploadDayReportCheckIns(dayReportCheckIns);
        uploadLocationsCheckIns(locationCheckIns);
        uploadProjectCheckOuts(dayReportItems, resolver);
        uploadLocationCheckOuts(locationCheckOuts);
        uploadDayReportCheckOuts(dayReportCheckOuts);
        uploadDeclarations(expenseDeclarations, resolver);
        uploadTimeDeclarations(timeDeclarations);

        // Wait for pending uploads
        long totalWait = 0;
        // Polls every 100 ms for at most 600000 ms (ten minutes); e.g. 6000 polls with calls still
        // pending leave totalWait at 600000, which the check below reports as a timeout.
        while (inProgress() && totalWait < 600000) {
            final long interval = 100L;
            totalWait += interval;
            try {
                Thread.sleep(interval);
            } catch (InterruptedException e) {
                Log.e(AsyncDataUploader.class.getSimpleName(), "Interrupted while waiting for completion", e);
                // Pushing totalWait past the 600000 limit ends the loop and sends the check below
                // to the timeout branch.
                totalWait = 60L * 100000L;
            }
        }
        // The purge below runs in both branches, using whatever uuids the callbacks have marked
        // complete by this point.
        if (totalWait < 600000) {
            logI("Data upload completed");
        } else {
            Log.e(AsyncDataUploader.class.getSimpleName(), "Timed out while uploading data");
        }

        // Delete data
        logI("Purging data");
        // Records that failed or had not answered are not in the set and stay stored for the next
        // run.
        deleteCompletedItems(dayReportCheckIns);
        deleteCompletedItems(dayReportCheckOuts);
        deleteCompletedItems(locationCheckIns);
        deleteCompletedItems(locationCheckOuts);
        deleteCompletedItems(expenseDeclarations);
        deleteCompletedItems(timeDeclarations);
        completeDayReports(dayReportItems);

        // Commits the deletions and clearUuid changes made above in the transaction opened at the
        // start.
        mRealm.commitTransaction();
        mRealm.close();

        Timing.end("Upload");
        logI("Uploader completed");
    }

    /**
     * The counter is raised before each call so the wait loop cannot see zero before the callback
     * runs; the callback lowers it whether or not the upload succeeded.
     */
    private void uploadDayReportCheckIns(List<DayReportCheckIn> dayReportCheckIns) {
        for (DayReportCheckIn item : dayReportCheckIns) {
            signalThreadStart();
            // The uuid is read before the asynchronous call, and the callback uses only this local
            // value.
            final String uuid = item.getUuid();
            mBackend.dayReportCheckInAsync(item, success -> {
                if (success) {
                    markUuidComplete(uuid);
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Same pattern as the check-in upload: count up, call, mark the uuid on success, count down in
     * the callback.
     */
    private void uploadDayReportCheckOuts(List<DayReportCheckOut> dayReportCheckOuts) {
        for (DayReportCheckOut item : dayReportCheckOuts) {
            signalThreadStart();
            final String uuid = item.getUuid();
            mBackend.dayReportCheckOutAsync(item, success -> {
                if (success) {
                    markUuidComplete(uuid);
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Same pattern as the check-in upload, for location check-ins.
     */
    private void uploadLocationsCheckIns(List<LocationCheckIn> locationCheckIns) {
        for (LocationCheckIn item : locationCheckIns) {
            signalThreadStart();
            final String uuid = item.getUuid();
            mBackend.locationCheckInAsync(item, success -> {
                if (success) {
                    markUuidComplete(uuid);
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Two-step upload: the check-out call, then on success a time log built from the same record;
     * the uuid stays complete only if both succeed.
     */
    private void uploadLocationCheckOuts(List<LocationCheckOut> locationCheckOuts) {
        for (LocationCheckOut item : locationCheckOuts) {

            // Ids and the TimeSheet are taken from the Realm object before any call, so the
            // callbacks never read the object itself.
            final String uuid = item.getUuid();
            final int dayReportId = item.getReportId();
            final int locationId = item.getLocationId();
            final TimeSheet timeSheet = new TimeSheet(item);

            signalThreadStart();
            mBackend.locationCheckOutAsync(item, success -> {
                if (success) {
                    markUuidComplete(uuid);
                    // Counted before the outer callback's own decrement, so the counter never
                    // drops to zero between the two calls. Example: one check-out goes 1, then 2
                    // here, 1 after the outer stop, 0 after the time log callback.
                    signalThreadStart();
                    mBackend.putTimeLogAsync(dayReportId, locationId, timeSheet, timeLogSuccess -> {
                        if (!timeLogSuccess) {
                            // A failed time log removes the uuid added just above, so the
                            // check-out record is kept for the next run's query.
                            markUuidIncomplete(uuid);
                        }
                        signalThreadStop();
                    });
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Project items are marked complete up front and any failing questionnaire, image or signature
     * upload removes the mark; an item with none of these stays complete without any call, and a
     * later success never re-adds a removed uuid.
     */
    private void uploadProjectCheckOuts(List<LocalDayReportItem> dayReportItems, ContentResolver resolver) {
        for (LocalDayReportItem item : dayReportItems) {

            final String uuid = item.getUuid();
            markUuidComplete(uuid);

            // Upload questionnaire
            if (!item.getAnswers().isEmpty()) {
                signalThreadStart();
                mBackend.putQuestionnaireAsync(item.getQuestionnaireId(), item.getId(), new RemoteSurvey(item.getAnswers()), uuid, success -> {
                    if (!success) {
                        markUuidIncomplete(uuid);
                    }
                    signalThreadStop();
                });
            }

            // Upload images
            if (!item.getImages().isEmpty()) {
                // One call per image path; content URIs are read through the ContentResolver and
                // any other value is treated as a file path.
                for (String imagePath : item.getImages()) {
                    RequestBody img = null;
                    Uri imageUri = null;
                    // A null path leaves img null, and the call below is still issued with it.
                    if (imagePath != null) {
                        imageUri = Uri.parse(imagePath);
                    }
                    if (imageUri != null) {
                        img = imageUri.getScheme() != null && imageUri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ?
                                Backend2.buildImageRequestBody(resolver, imageUri) :
                                Backend2.buildImageRequestBody(new File(imagePath));
                    }
                    signalThreadStart();
                    mBackend.putQuestionnaireImageAsync(item.getId(), img, success -> {
                        if (!success) {
                            markUuidIncomplete(uuid);
                        }
                        signalThreadStop();
                    });
                }
            }

            // Upload signature
            if (item.getSignature() != null && !item.getSignature().isEmpty()) {
                signalThreadStart();
                mBackend.putSignatureAsync(item.getId(), item.getSignature(), success -> {
                    if (!success) {
                        markUuidIncomplete(uuid);
                    }
                    signalThreadStop();
                });
            }
        }
    }

    /**
     * Posts each expense, then from its callback uploads the photo with the id and key of the
     * returned expense; a null expense means the post failed and no photo is sent.
     */
    private void uploadDeclarations(List<ExpenseDeclaration> declarations, ContentResolver resolver) {
        for (ExpenseDeclaration declaration : declarations) {
            signalThreadStart();
            final String uuid = declaration.getUuid();
            Uri uri = Uri.parse(declaration.getImageUrl());
            // The image body is built before the post so the callback does not read the Realm
            // record.
            final RequestBody image = uri.getScheme() != null && uri.getScheme().equals(ContentResolver.SCHEME_CONTENT) ?
                    Backend2.buildImageRequestBody(resolver, uri) :
                    Backend2.buildImageRequestBody(new File(declaration.getImageUrl()));
            mBackend.postExpenseAsync(declaration, expense -> {
                if (expense != null) {
                    markUuidComplete(uuid);
                    // And now the photo
                    signalThreadStart();
                    mBackend.putExpenseImageAsync(expense.getId(), expense.getKey(), image, success -> {
                        if (!success) {
                            markUuidIncomplete(uuid);
                        }
                        signalThreadStop();
                    });
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Posts each time declaration and marks its uuid on success.
     */
    private void uploadTimeDeclarations(List<TimeDeclaration> declarations) {
        for (TimeDeclaration declaration : declarations) {
            signalThreadStart();
            final String uuid = declaration.getUuid();
            mBackend.postTimeDeclarationAsync(declaration, success -> {
                if (success) {
                    markUuidComplete(uuid);
                }
                signalThreadStop();
            });
        }
    }

    /**
     * Deletes items whose uuid was marked complete, inside the transaction opened by run. name
     * ends as the last item's name and is used only in the log line; an empty list or no matches
     * logs nothing.
     */
    private synchronized <T extends RealmObject & DeletableItem> void deleteCompletedItems(List<T> items) {
        int count = 0;
        String name = "";
        for (T item : items) {
            name = item.getName();
            if (mCompletedUuids.contains(item.getUuid())) {
                item.deleteFromRealm();
                count++;
            }
        }
        if (count > 0) {
            logI("Deleted " + count + " " + name + "s");
        }
    }

    /**
     * Calls clearUuid on completed project items and counts them; unlike deleteCompletedItems it
     * logs even when the count is zero.
     */
    private synchronized void completeDayReports(List<LocalDayReportItem> items) {
        int count = 0;
        for (LocalDayReportItem item : items) {
            if (mCompletedUuids.contains(item.getUuid())) {
                item.clearUuid();
                count++;
            }
        }
        logI("Successfully uploaded " + count + " project checkouts");
    }

    private synchronized void markUuidComplete(String uuid) {
        mCompletedUuids.add(uuid);
    }

    private synchronized void markUuidIncomplete(String uuid) {
        mCompletedUuids.remove(uuid);
    }

    /**
     * Each call must be matched by exactly one signalThreadStop in that call's callback; a
     * callback that never runs keeps inProgress true until the ten-minute limit.
     */
    private synchronized void signalThreadStart() {
        mActiveThreads += 1;
    }

    private synchronized void signalThreadStop() {
        mActiveThreads -= 1;
    }

    private synchronized boolean inProgress() {
        return mActiveThreads > 0;
    }

    private static void logI(String message) {
        Log.i(AsyncDataUploader.class.getSimpleName(), message);
    }

}
