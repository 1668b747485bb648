/*
 * Plays the app's side of a native ad. The constructor wraps the activity in a context whose
 * layout inflater builds the ad layout in code, and adds an empty slot to the activity. load
 * builds a view binder over the generated view ids, makes a NativeAdRouter with that context and
 * starts the request. The router's callbacks store the content or error and count loads, starts
 * and completions in public fields that tests poll, and onLoaded renders the ad into the slot.
 * load must run before destroy, since router is null until then.
 */
package jp.lorlevik.fluctsdk.example;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import jp.lorlevik.fluctsdk.LorlevikAdError;
import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikNativeAdIconView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdMediaView;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;
import jp.lorlevik.fluctsdk.LorlevikViewBinder.Element;
import jp.lorlevik.fluctsdk.nativead.AdUnit;
import jp.lorlevik.fluctsdk.nativead.NativeAdRouter;

/**
 * The caller's part of a native ad, as an app writes it: its own layout (built in code here), a
 * view binder naming the layout's views, and a listener that renders the ad into a slot on
 * the screen once it has loaded. Run it from the start (README).
 */
public class NativeAdExample implements NativeAdRouter.RouterListener {
    /**
     * The layout id given to the binder; Inflater.inflate builds the views for this id and passes
     * any other id to normal inflation.
     */
    static final int LAYOUT = 0x7f7a0001;
    /**
     * Each instance gets fresh ids from generateViewId; the binder and the built layout read the
     * same fields, so they always match.
     */
    public final int title = View.generateViewId();
    public final int description = View.generateViewId();
    public final int icon = View.generateViewId();
    public final int adchoice = View.generateViewId();
    public final int media = View.generateViewId();
    public final int button = View.generateViewId();
    public final int product = View.generateViewId();
    public final int advertiser = View.generateViewId();
    public final FrameLayout slot;
    /**
     * Replaced by each load; null before the first.
     */
    public NativeAdRouter router;
    public LorlevikNativeAdContent content;
    public LorlevikAdError error;
    /**
     * Callback counters that tests compare; for example, loaded stays 1 when a second loadAd
     * overlaps the first.
     */
    public int loaded;
    public int started;
    public int completed;
    private final Context context;
    private final boolean withTitle;

    /**
     * Uses UnityPlayer.currentActivity, which must already be set, and binds a title.
     */
    public NativeAdExample() {
        this(UnityPlayer.currentActivity, true);
    }

    /** An example in this activity; without a title view its binder is one the SDK refuses. */
    public NativeAdExample(final Activity activity, boolean withTitle) {
        this.withTitle = withTitle;
        // Only the layout inflater service is replaced. One Inflater is made lazily per wrapper
        // and returned on every later call, while other services come from the activity.
        this.context = new ContextWrapper(activity) {
            private LayoutInflater inflater;

            @Override
            public Object getSystemService(String name) {
                if (!Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
                    return super.getSystemService(name);
                }
                if (inflater == null) {
                    inflater = new Inflater(this);
                }
                return inflater;
            }
        };
        slot = new FrameLayout(activity);
        // The slot spans the width and wraps its height; ad views are added to it in onLoaded.
        activity.addContentView(slot, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }

    /** Loads the ad of this unit from the ad server. */
    public void load(String unit) {
        // Every element but the title is bound; TITLE is added only when withTitle is true.
        LorlevikViewBinder binder = new LorlevikViewBinder(LAYOUT)
                .setViewId(Element.DESCRIPTION, description).setViewId(Element.ICON, icon)
                .setViewId(Element.ADCHOICE, adchoice).setViewId(Element.MAIN_MEDIA, media)
                .setViewId(Element.CTA_LABEL, button).setViewId(Element.PRODUCT_NAME, product)
                .setViewId(Element.ADVERTISER_NAME, advertiser);
        if (withTitle) {
            binder.setViewId(Element.TITLE, title);
        }
        router = new NativeAdRouter(context, new AdUnit("g1", unit), binder, this);
        // Results come back through the RouterListener methods below.
        router.loadAd(null);
    }

    public void destroy() {
        router.destroy();
        // Removes the rendered view so the slot is empty afterwards.
        slot.removeAllViews();
    }

    @Override
    public void onLoaded(LorlevikNativeAdContent content) {
        this.content = content;
        loaded++;
        System.out.println("native ad loaded: " + content.getTitle() + " / " + content.getDescription() + " / "
                + content.getCallToActionLabel() + " / " + content.getAdvertiserName() + " / " + content.getProductName());
        // Renders with the slot as parent; a null view adds nothing.
        View view = router.renderView(slot);
        if (view != null) {
            slot.addView(view);
            slot.getViewRootImpl().dispatchAppVisibility(true); // Robolectric keeps windows hidden; a device shows this one
        }
    }

    @Override
    public void onError(LorlevikAdError error) {
        // The same field holds load and render errors, so a later error replaces an earlier one.
        this.error = error;
        System.out.println("native ad error: " + error.getErrorCode() + " " + error.getMessage());
    }

    @Override
    public void onStarted() {
        started++;
        System.out.println("native ad started");
    }

    @Override
    public void onCompleted() {
        completed++;
        System.out.println("native ad completed");
    }

    @Override
    public void onRenderError(LorlevikAdError error) {
        this.error = error;
        System.out.println("native ad render error: " + error.getErrorCode() + " " + error.getMessage());
    }

    /** Builds the example's layout in code where a layout resource would be inflated. */
    private class Inflater extends LayoutInflater {
        Inflater(Context context) {
            super(context);
        }

        @Override
        public LayoutInflater cloneInContext(Context context) {
            // Clones keep this class, so inflaters derived from this one still build LAYOUT in
            // code.
            return new Inflater(context);
        }

        @Override
        public View inflate(int resource, ViewGroup root, boolean attachToRoot) {
            if (resource != LAYOUT) {
                // Any id other than LAYOUT goes to LayoutInflater's own inflation.
                return super.inflate(resource, root, attachToRoot);
            }
            Context c = getContext();
            LinearLayout layout = new LinearLayout(c);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Heights are in pixels, as LayoutParams takes them: 48 for the icon, 180 for the
            // media view and 16 for the AdChoices mark; text rows wrap.
            add(layout, new LorlevikNativeAdIconView(c, null), icon, 48);
            add(layout, new TextView(c), title, ViewGroup.LayoutParams.WRAP_CONTENT);
            add(layout, new TextView(c), description, ViewGroup.LayoutParams.WRAP_CONTENT);
            add(layout, new TextView(c), advertiser, ViewGroup.LayoutParams.WRAP_CONTENT);
            add(layout, new LorlevikNativeAdMediaView(c, null), media, 180);
            add(layout, new TextView(c), product, ViewGroup.LayoutParams.WRAP_CONTENT);
            add(layout, new Button(c), button, ViewGroup.LayoutParams.WRAP_CONTENT);
            add(layout, new LorlevikNativeAdAdchoiceView(c, null), adchoice, 16);
            // Attaches only when asked, and returns the built layout either way.
            if (root != null && attachToRoot) {
                root.addView(layout);
            }
            return layout;
        }

        private void add(LinearLayout layout, View view, int id, int height) {
            // The id is set before adding, so the binder's ids find these views.
            view.setId(id);
            layout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        }
    }
}
