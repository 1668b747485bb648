/*
 * Holds one container layout inflated from the binder's base layout, plus the child views found by
 * the binder's ids. createView inflates the container once and returns the same instance on later
 * calls. It first strips tagged leftover containers from ordinary parents and detaches the
 * container from its previous parent. bindContent fills text, and bindMedia adds an image or video
 * to the media view. clearViews resets everything so the container can show another ad. Any view
 * whose binder id is null stays null and is skipped everywhere.
 */
package jp.lorlevik.fluctsdk.nativead;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import jp.lorlevik.fluctsdk.LorlevikNativeAdAdchoiceView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdContent;
import jp.lorlevik.fluctsdk.LorlevikNativeAdIconView;
import jp.lorlevik.fluctsdk.LorlevikNativeAdMediaView;
import jp.lorlevik.fluctsdk.LorlevikViewBinder;

/**
 * ネイティブ広告のコンテナViewの中でのViewツリーを表す
 */
class NativeAdViewHolder {

    /**
     * Supplies the base layout id and the child ids; each id getter may return null to leave that
     * view unbound.
     */
    private final LorlevikViewBinder binder;
    @Nullable
    private View containerView;
    @Nullable
    private TextView titleView;
    @Nullable
    private TextView descriptionView;
    @Nullable
    private LorlevikNativeAdIconView iconView;
    @Nullable
    private Button ctaButton;
    @Nullable
    private TextView productNameView;
    @Nullable
    private TextView advertiserNameView;
    @Nullable
    private LorlevikNativeAdAdchoiceView adChoiceView;
    @Nullable
    private LorlevikNativeAdMediaView mediaView;
    /**
     * Built by createView only for IMAGE ads and added to mediaView by bindMedia.
     */
    @Nullable
    private ImageView imageView;

    NativeAdViewHolder(LorlevikViewBinder binder) {
        this.binder = binder;
    }

    /**
     * For IMAGE ads a new ImageView replaces the previous reference on every call.
     */
    View createView(ViewGroup parent, Context context, LorlevikNativeAdContent.AdType adType, LayoutInflater inflater) {

        if (adType == LorlevikNativeAdContent.AdType.IMAGE) {
            createImageView(context);
        }

        // AdapterView does not support removeView and throws, so its children are left alone.
        if (!(parent instanceof AdapterView)) {
            removeContainerViews(parent);
        }

        // The first call inflates with attachToRoot false, so the caller adds the view itself.
        // Later calls detach the cached container, because adding a view that still has a parent
        // throws IllegalStateException.
        if (containerView == null) {
            containerView = inflateLayout(parent, binder, inflater);
            bindViews(containerView);
            return containerView;
        } else {
            ViewGroup containerViewParent = (ViewGroup) containerView.getParent();
            if (containerViewParent != null) {
                containerViewParent.removeView(containerView);
            }
            return containerView;
        }
    }

    /**
     * findViewById returns null when the layout lacks the id. A view of another type fails with
     * ClassCastException when assigned to the typed field.
     */
    private void bindViews(View layout) {
        if (binder.getTitleId() != null) {
            titleView = layout.findViewById(binder.getTitleId());
        }
        if (binder.getDescriptionId() != null) {
            descriptionView = layout.findViewById(binder.getDescriptionId());
        }
        if (binder.getIconId() != null) {
            iconView = layout.findViewById(binder.getIconId());
        }
        if (binder.getCallToActionLabelId() != null) {
            ctaButton = layout.findViewById(binder.getCallToActionLabelId());
        }
        if (binder.getProductNameId() != null) {
            productNameView = layout.findViewById(binder.getProductNameId());
        }
        if (binder.getAdvertiserNameId() != null) {
            advertiserNameView = layout.findViewById(binder.getAdvertiserNameId());
        }
        if (binder.getAdchoiceId() != null) {
            adChoiceView = layout.findViewById(binder.getAdchoiceId());
        }
        if (binder.getMainMediaLayoutId() != null) {
            mediaView = layout.findViewById(binder.getMainMediaLayoutId());
        }
    }

    private void createImageView(Context context) {
        // FIT_CENTER with adjustViewBounds keeps the image's aspect ratio inside the media view.
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
    }

    /**
     * Clears text, images, click listeners and media children so a reused container neither shows
     * nor reacts to the previous ad, and bindMedia can add a child again.
     */
    void clearViews() {
        if (titleView != null) {
            titleView.setText("");
            titleView.setOnClickListener(null);
        }
        if (descriptionView != null) {
            descriptionView.setText("");
        }
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView.setOnClickListener(null);
        }
        if (ctaButton != null) {
            ctaButton.setText("");
            ctaButton.setOnClickListener(null);
        }
        if (productNameView != null) {
            productNameView.setText("");
            productNameView.setOnClickListener(null);
        }
        if (advertiserNameView != null) {
            advertiserNameView.setText("");
        }
        if (adChoiceView != null) {
            adChoiceView.setImageDrawable(null);
            adChoiceView.setOnClickListener(null);
        }
        if (mediaView != null) {
            mediaView.removeAllViews();
        }
    }

    /**
     * NativeAdContentのフィールドをViewBinderの対応付けを元にViewに表示させる。
     *
     * @param nativeAdContent フィールド群
     */
    void bindContent(LorlevikNativeAdContent nativeAdContent) {
        // Only text views are set here; the icon and ad-choice views are not touched, and media
        // goes through bindMedia.
        if (titleView != null) {
            titleView.setText(nativeAdContent.getTitle());
        }
        if (descriptionView != null) {
            descriptionView.setText(nativeAdContent.getDescription());
        }
        if (ctaButton != null) {
            ctaButton.setText(nativeAdContent.getCallToActionLabel());
        }
        if (productNameView != null) {
            productNameView.setText(nativeAdContent.getProductName());
        }
        if (advertiserNameView != null) {
            advertiserNameView.setText(nativeAdContent.getAdvertiserName());
        }
    }

    /**
     * 画像の場合はImageView、それ以外の場合は動画のViewをメディアViewに追加する
     *
     * @param nativeAdContent 動画 / 画像判断のためのAdContent
     */
    void bindMedia(LorlevikNativeAdContent nativeAdContent) {
        // Nothing is attached when no media view is bound. For IMAGE content, createView must have
        // run with AdType.IMAGE first, because addView rejects a null imageView.
        if (mediaView != null) {
            if (nativeAdContent.getAdType() == LorlevikNativeAdContent.AdType.IMAGE) {
                mediaView.addView(imageView);
            } else {
                FrameLayout.LayoutParams vastLayoutParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT
                );
                vastLayoutParams.gravity = Gravity.CENTER;
                mediaView.addView(nativeAdContent.getVideoView(), vastLayoutParams);
            }
        }
    }

    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    @Nullable
    public LorlevikNativeAdIconView getIconView() {
        return iconView;
    }

    @Nullable
    public Button getCtaButton() {
        return ctaButton;
    }

    @Nullable
    public TextView getProductNameView() {
        return productNameView;
    }

    @Nullable
    public LorlevikNativeAdAdchoiceView getAdChoiceView() {
        return adChoiceView;
    }

    @Nullable
    public ImageView getImageView() {
        return imageView;
    }

    private View inflateLayout(ViewGroup viewGroup, LorlevikViewBinder binder, LayoutInflater inflater) {
        // The tag marks the container so removeContainerViews can find and remove it from a parent
        // later.
        View layout = inflater.inflate(binder.getBaseLayoutId(), viewGroup, false);
        layout.setTag("LORLEVIK_NATIVE_AD_CONTAINER_VIEW");
        return layout;
    }

    /**
     * viewGroupをサーチして前のコンテナViewの残骸を除去する
     */
    private void removeContainerViews(ViewGroup viewGroup) {
        // Iterating from the end keeps removals from shifting unvisited children. Going forward
        // over two tagged children, removing index 0 would move the second to index 0, and the
        // loop at index 1 would skip it.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            View child = viewGroup.getChildAt(i);
            if ("LORLEVIK_NATIVE_AD_CONTAINER_VIEW".equals(child.getTag())) {
                viewGroup.removeView(child);
            }
        }
    }

    /**
     * Decides which failure event ImageLoadHandler sends and whether a successful load calls
     * onMainImageLoaded.
     */
    enum AssetType {
        ICON,
        ADCHOICE,
        MAIN_IMAGE,
    }
}
