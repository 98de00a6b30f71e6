/*
 * A SeekBar that reads a text size, a text color and an image from its XML attributes, decodes
 * that image to learn its size, and pads itself left and right by half the image width so the
 * thumb stays fully visible at both ends. It also maps the current progress onto one of four
 * labels from the textsize string array. From the label's font metrics it computes a baseline that
 * centres the label vertically on the image height.
 */
package com.android.jsbcmasterapp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.Res;
import com.welvilio.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.welvilio.agent.android.instrumentation.Instrumented;

/**
 * 自定义SeekBar
 */
@Instrumented
public class TextSeekBar extends SeekBar {


    private String mTitleText;
    private int mTitleTextColor;
    private float mTitleTextSize;
    Context context;
    Paint paint;
    private float textBaselineY = 0;
    private float numTextWidth = 0;
    private int img;
    private Bitmap map;
    private float img_width;
    private float img_height;
    private String[] textSizes;
    private Paint.FontMetrics fm;
    private Rect rect_seek;

    public TextSeekBar(Context context) {
        this(context, null);
    }

    public TextSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        textSizes = Res.getStringArray("textsize");
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.TextSeekBar, defStyleAttr, 0);
        int n = a.getIndexCount();
        // getIndexCount covers only attributes actually set in XML, so a field keeps its Java
        // default when its attribute is absent.
        for (int i = 0; i < n; i++) {
            int attr = a.getIndex(i);
            switch (attr) {
                case R.styleable.TextSeekBar_textsize:
                    mTitleTextSize = a.getDimension(attr, 15);
                    break;
                case R.styleable.TextSeekBar_textcolor:
                    mTitleTextColor = a.getColor(attr, Color.WHITE);
                    break;
                case R.styleable.TextSeekBar_img:
                    img = a.getResourceId(attr, R.mipmap.ic_launcher);
                    break;
            }
        }
        // The TypedArray must be recycled once its values have been read.
        a.recycle();
        //初始化咱们弄好的一个bitmap,就相当于seekbar上的图。
        getImgWH();
        //设置padding,使能在滑动到两边的时候完全显示在seekbar上，不会超出去。
        setPadding((int) Math.ceil(img_width) / 2, 0, (int) Math.ceil(img_width) / 2, 0);
    }


    private void getImgWH() {
        map = BitmapFactoryInstrumentation.decodeResource(getResources(),
                img);
        img_width = map.getWidth();
        img_height = map.getHeight();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        rect_seek = getProgressDrawable().getBounds();
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Forces a redraw on every touch so the drawing follows the thumb while it is dragged.
        invalidate();

        return super.onTouchEvent(event);
    }

    /**
     * 当值变化的时候重新计算距离
     */
    private void setTextLocation() {
        fm = paint.getFontMetrics();
        mTitleText = changeTextByProgress(getProgress());
        //文字长度
        numTextWidth = paint.measureText(mTitleText);
        // Centres the text vertically on the image: half the image height plus half the text
        // height, minus the descent. E.g. height 40, ascent -30 and descent 8 give 20 - 8 + 19 =
        // 31.
        textBaselineY = img_height / 2f - fm.descent + (fm.descent - fm.ascent) / 2;
    }

    /**
     * 根据progress 来改变文本
     *
     * @param progress thumb位置
     */
    private String changeTextByProgress(int progress) {
        // Uses the same bounds as TextSizeSetDialog.resetProgress: below 16, 16 to 49, 50 to 87,
        // and 88 or more select labels 0 to 3, so textSizes needs at least four entries.
        if (progress < 16) {
            return textSizes[0];
        } else if (progress >= 16 && progress < 50) {
            return textSizes[1];
        } else if (progress >= 50 && progress < 88) {
            return textSizes[2];
        } else {
            return textSizes[3];
        }
    }
}
