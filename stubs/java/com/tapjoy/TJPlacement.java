// Stand-in for the Tapjoy SDK's placement (no ad is shown). Every callback runs on the main thread,
// posted. requestContent: before a connect, onRequestFailure(TJError -1); for placement "fail",
// onRequestSuccess with no content (no fill); else onRequestSuccess, then onContentReady. Showing
// the content uses it up and runs: onContentShow, onVideoStart, onVideoComplete, onContentDismiss;
// without content it runs onVideoError.
package com.tapjoy;

import android.os.Handler;
import android.os.Looper;

public class TJPlacement {
    /** The placement whose requests find no content. */
    public static final String FAIL_PLACEMENT = "fail";

    private final String name;
    private final TJPlacementListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private TJPlacementVideoListener videoListener;
    private volatile boolean contentReady;
    public String mediationName;
    public String adapterVersion;

    TJPlacement(String name, TJPlacementListener listener) {
        this.name = name;
        this.listener = listener;
    }

    public void setMediationName(String mediationName) {
        this.mediationName = mediationName;
    }

    public void setAdapterVersion(String adapterVersion) {
        this.adapterVersion = adapterVersion;
    }

    public void setVideoListener(TJPlacementVideoListener videoListener) {
        this.videoListener = videoListener;
    }

    public void requestContent() {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!Tapjoy.isLimitedConnected()) {
                    listener.onRequestFailure(TJPlacement.this, new TJError(-1, "not connected"));
                    return;
                }
                contentReady = !FAIL_PLACEMENT.equals(name);
                listener.onRequestSuccess(TJPlacement.this);
                if (contentReady) {
                    listener.onContentReady(TJPlacement.this);
                }
            }
        });
    }

    public boolean isContentAvailable() {
        return contentReady;
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public void showContent() {
        final boolean shown = contentReady;
        contentReady = false;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    if (videoListener != null) {
                        videoListener.onVideoError(TJPlacement.this, "no content");
                    }
                    return;
                }
                listener.onContentShow(TJPlacement.this);
                if (videoListener != null) {
                    videoListener.onVideoStart(TJPlacement.this);
                    videoListener.onVideoComplete(TJPlacement.this);
                }
                listener.onContentDismiss(TJPlacement.this);
            }
        });
    }
}
