package com.melvodor.lobi.libnakamap.components;

import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

/**
 * Base fragment of the SDK's screens; server callbacks inside it hand their UI work back to the main
 * thread through these helpers.
 */
public class LobiFragment extends Fragment {

    public void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /** Runs the work on the main thread only while the fragment is still attached then. */
    public void runOnUiThreadIfAttached(final Runnable runnable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isAdded()) {
                    runnable.run();
                }
            }
        });
    }
}
