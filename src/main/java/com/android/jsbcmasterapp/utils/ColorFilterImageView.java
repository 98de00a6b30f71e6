package com.android.jsbcmasterapp.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that follows the app's grey mode: while isFilter is set, its picture is drawn without
 * colour. Screens check isFilter to pick grey variants of their own art.
 */
public class ColorFilterImageView extends ImageView {
    /** The app-wide grey mode. */
    public static boolean isFilter;

    public ColorFilterImageView(Context context) {
        super(context);
    }

    public ColorFilterImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorFilterImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isFilter) {
            super.onDraw(canvas);
            return;
        }
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        int save = canvas.saveLayer(null, paint);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
