package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * The view of the app's native ad layout that holds the ad's main image or video.
 */
public class LorlevikNativeAdMediaView extends FrameLayout {
    public LorlevikNativeAdMediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
