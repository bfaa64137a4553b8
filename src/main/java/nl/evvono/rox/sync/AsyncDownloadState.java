/*
 * Collects the results of parallel downloads and counts how many are still outstanding. Each
 * request is counted up with signalThreadStarted, and each result goes to one of the add methods,
 * which store a non-null result and decrement the count in the same locked step;
 * signalThreadCompleted decrements without storing. isCompleted reports when the count is back to
 * zero, and findDayReport and getExpenseTypes read the stored results without taking the lock.
 */
package nl.evvono.rox.sync;

import java.util.ArrayList;
import java.util.List;

import nl.evvono.rox.backend.model.RemoteDayReportDetail;
import nl.evvono.rox.backend.model.RemoteExpenseType;

class AsyncDownloadState {

    private int mActiveThreads;

    private final List<RemoteDayReportDetail> mNewDayReports;
    private final List<RemoteDayReportDetail> mExistingDayReports;
    private final List<RemoteExpenseType> mExpenseTypes;

    AsyncDownloadState() {
        mActiveThreads = 0;
        mNewDayReports = new ArrayList<>();
        mExistingDayReports = new ArrayList<>();
        mExpenseTypes = new ArrayList<>();
    }

    synchronized void signalThreadStarted() {
        mActiveThreads++;
    }

    synchronized void signalThreadCompleted() {
        mActiveThreads--;
    }

    /**
     * A null result is dropped but still decrements the count, so a failed download does not keep
     * isCompleted false.
     */
    synchronized void addNewDayReport(RemoteDayReportDetail dayReport) {
        if (dayReport != null) {
            mNewDayReports.add(dayReport);
        }
        mActiveThreads--;
    }

    synchronized void addExistingDayReport(RemoteDayReportDetail dayReport) {
        if (dayReport != null) {
            mExistingDayReports.add(dayReport);
        }
        mActiveThreads--;
    }

    synchronized void addExpenseTypes(List<RemoteExpenseType> expenseTypes) {
        if (expenseTypes != null) {
            mExpenseTypes.addAll(expenseTypes);
        }
        mActiveThreads--;
    }

    synchronized boolean isCompleted() {
        return mActiveThreads == 0;
    }

    /**
     * Searches new reports before existing ones and returns the first id match, or null if none
     * matches.
     */
    RemoteDayReportDetail findDayReport(int id) {
        for (RemoteDayReportDetail item : mNewDayReports) {
            if (id == item.getId()) {
                return item;
            }
        }
        for (RemoteDayReportDetail item : mExistingDayReports) {
            if (id == item.getId()) {
                return item;
            }
        }
        return null;
    }

    List<RemoteExpenseType> getExpenseTypes() {
        return mExpenseTypes;
    }

}
