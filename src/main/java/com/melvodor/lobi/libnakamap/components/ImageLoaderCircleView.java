/*
 * Clips the loaded image to the largest circle centred in the view before drawing it.
 */
package com.melvodor.lobi.libnakamap.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * An ImageLoaderView drawn inside a circle.
 */
public class ImageLoaderCircleView extends ImageLoaderView {
    private final Path mCircle = new Path();

    public ImageLoaderCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mCircle.reset();
        // Rebuilt on each draw so it follows size changes; in a 200 by 100 view the circle has
        // radius 50.
        mCircle.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mCircle);
        super.onDraw(canvas);
        canvas.restore();
    }
}
