/*
 * Stacks two full-size layers: an image loaded from a URL and cropped to fill, with a frame
 * drawable above it stretched to the view's bounds. loadImage and setFrame each drive one layer.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * An ImageLoaderView with a frame image drawn over it.
 */
public class FramedImageLoader extends FrameLayout {
    private final ImageLoaderView mImage;
    private final ImageView mFrame;

    public FramedImageLoader(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage = new ImageLoaderView(context);
        mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(mImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so the frame is drawn over the image.
        mFrame = new ImageView(context);
        mFrame.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(mFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void loadImage(String url, int size) {
        mImage.loadImage(url, size);
    }

    public void setFrame(int resId) {
        mFrame.setImageResource(resId);
    }
}
