/*
 * Fills in device info and saves one event on an AsyncTask background thread, keeping the
 * disk-space lookup and the database write off the caller's thread. Only the first event passed to
 * execute is handled.
 */
package jp.lorlevik.fluctsdk.log;

import android.os.AsyncTask;

class SendLogTask extends AsyncTask<LogEvent, Void, Void> {
    private final LogEventStore store;

    SendLogTask(final LogEventStore store) {
        this.store = store;
    }

    @Override
    protected Void doInBackground(LogEvent... events) {
        events[0].fillDeviceInfo();
        store.save(events[0]);
        return null;
    }
}
