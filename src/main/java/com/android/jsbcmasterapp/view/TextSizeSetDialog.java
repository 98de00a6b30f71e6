/*
 * A bottom-anchored dialog for choosing a reading text size with a TextSeekBar that snaps to four
 * steps. It restores the saved progress, previews the matching size on textView, and snaps the
 * thumb again after each user drag. The image_cancle button stores the progress under
 * "textprogress" and passes the chosen label to onTextSizeChangeListener before closing. Clicks on
 * emptyview and releases above pop_layout close the dialog without saving.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.utils.ColorFilterImageView;
import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * 字体大小设置
 */

public class TextSizeSetDialog extends Dialog {
    private TextSeekBar textsize_seekbar;
    private TextView textView;
    public OnTextSizeChangeListener onTextSizeChangeListener;
    private String textSize = "";

    public TextSizeSetDialog(@NonNull Context context) {
        super(context, Res.getStyleID("MyDialogStyleBottom"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = getWindow();
        setContentView(Res.getLayoutID("textsizeset_layout"));
        // Outside-touch cancelling is off; instead, the touch listener on mainview decides where a
        // tap closes the dialog.
        setCanceledOnTouchOutside(false);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final View pop_layout = findViewById(Res.getWidgetID("pop_layout"));
        // A click listener makes pop_layout clickable, so touches inside it are consumed there and
        // do not reach mainview's touch listener.
        pop_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, TextSizeSetDialog.class);
            }
        });
        View mainview = findViewById(Res.getWidgetID("mainview"));
        mainview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims the whole gesture so that ACTION_UP reaches this listener.
                // An up event above pop_layout's top edge closes the dialog without saving.
                int top = pop_layout.getTop();
                int y = (int) event.getY();
                // 抬起时点在弹出区域上方则关闭
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (y < top) {
                        dismiss();
                    }
                }
                return true;
            }
        });
        textView = (TextView) findViewById(Res.getWidgetID("textView"));
        findViewById(Res.getWidgetID("image_cancle")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CrashTrail.getInstance().onClickEventEnter(view, TextSizeSetDialog.class);
                // Persists the snapped progress so that the next opening restores it, then hands
                // over the label set by the last resetProgress.
                Utils.saveIntData(getContext(), "textprogress", textsize_seekbar.getProgress());
                if (onTextSizeChangeListener != null)
                    onTextSizeChangeListener.onTextSizeChange(textSize);
                dismiss();
            }
        });
        findViewById(Res.getWidgetID("emptyview")).setOnClickListener(onClickListener);
        textsize_seekbar = (TextSeekBar) findViewById(Res.getWidgetID("textsize_seekbar"));
        if (ColorFilterImageView.isFilter) {
            textsize_seekbar.setThumb(getContext().getResources().getDrawable(Res.getMipMapID("btn_font_grey")));
        }
        // textView must already be found, because resetProgress resizes it. The default 33 falls
        // in the second step, giving 16sp and label 1.
        int textProgress = Utils.obtainIntData(getContext(), "textprogress", 33);
        resetProgress(textsize_seekbar, textProgress);
        textsize_seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            int progress;
            boolean fromUser;

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                this.progress = progress;
                this.fromUser = fromUser;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Snaps only after a user drag. The setProgress call inside resetProgress reports
                // fromUser false, so a later release without new movement does not snap again.
                if (fromUser) {
                    resetProgress(seekBar, progress);
                }
            }
        });
    }

    /**
     * Maps progress onto four steps, moving the thumb to 0, 33, 66 or 100 and setting the preview
     * to 14, 16, 18 or 20 sp with the matching label; e.g. a release at 72 snaps to 66, 18sp and
     * textsizes[2].
     */
    private void resetProgress(SeekBar seekBar, int progress) {
        String[] textsizes = Res.getStringArray("textsize");
        if (progress < 16) {
            seekBar.setProgress(0);
            Utils.setTextSizeSP(textView, 14);
            textSize = textsizes[0];
        } else if (progress >= 16 && progress < 50) {
            seekBar.setProgress(33);
            Utils.setTextSizeSP(textView, 16);
            textSize = textsizes[1];
        } else if (progress >= 50 && progress < 88) {
            seekBar.setProgress(66);
            Utils.setTextSizeSP(textView, 18);
            textSize = textsizes[2];
        } else {
            seekBar.setProgress(100);
            Utils.setTextSizeSP(textView, 20);
            textSize = textsizes[3];
        }
    }


    /**
     * Used for emptyview: closes the dialog without saving the progress or notifying the listener.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CrashTrail.getInstance().onClickEventEnter(v, TextSizeSetDialog.class);
            dismiss();
        }
    };

    /**
     * Receives the label from the textsize array for the chosen step.
     */
    public interface OnTextSizeChangeListener {
        public void onTextSizeChange(String textsize);
    }
}
