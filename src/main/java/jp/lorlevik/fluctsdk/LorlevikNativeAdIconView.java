package jp.lorlevik.fluctsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The view of the app's native ad layout that shows the ad's icon image.
 */
public class LorlevikNativeAdIconView extends ImageView {
    public LorlevikNativeAdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
