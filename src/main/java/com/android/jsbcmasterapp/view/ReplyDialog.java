/*
 * A bottom dialog for writing a comment or reply: onCreate fixes the window at full width along
 * the bottom, opens the keyboard on the input and wires the send button. The caller sets the
 * public globalId and commentId before send runs; HomBiz.comment posts the text and its result
 * re-enables the button, shows the server message and, on code 200, clears the input, runs the
 * listener and dismisses.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.home.CommentBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * Bottom input that posts a comment on question globalId, or a reply to comment commentId when
 * that is set. After the server keeps it the listener's finish runs and the dialog closes.
 */
public class ReplyDialog extends Dialog {
    private Context context;
    private OnFinshListener onFinshListener;
    public String globalId;
    public String commentId;
    public EditText et_reply;
    private TextView tv_send;

    public interface OnFinshListener {
        void finish();
    }

    public ReplyDialog(Context context, OnFinshListener onFinshListener) {
        super(context, Res.getStyleID("MyDialogStyleBottom"));
        this.context = context;
        this.onFinshListener = onFinshListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("reply_dialog"));
        Window window = getWindow();
        // ADJUST_RESIZE shrinks the window when the keyboard opens, so the bottom input stays
        // above the keyboard instead of under it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        window.setGravity(Gravity.BOTTOM);
        // Full width makes the input span the screen; the height wraps the layout.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        et_reply = (EditText) findViewById(Res.getWidgetID("et_reply"));
        tv_send = (TextView) findViewById(Res.getWidgetID("tv_send"));
        // The keyboard is asked for only after et_reply is found, because showSoftKeyBoard focuses
        // that very view.
        Utils.showSoftKeyBoard(context, et_reply);
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ReplyDialog.class);
                send();
            }
        });
    }

    private void send() {
        String content = et_reply.getText().toString().trim();
        // Content is trimmed first, so text of only spaces counts as empty and nothing is sent.
        if (content.isEmpty()) {
            ToastUtils.showShort(context, Res.getString("reply_empty"));
            return;
        }
        // Send stays disabled until the reply arrives, so a second tap cannot post the same text
        // while the first is in flight.
        tv_send.setEnabled(false);
        HomBiz.getInstance().comment(context, globalId, commentId, content, new OnHttpRequestListener<CommentBean>() {
            @Override
            public void onResult(int code, String msg, CommentBean data) {
                // Re-enabled on every result so a failed post can be sent again; the server's msg
                // is shown either way.
                tv_send.setEnabled(true);
                ToastUtils.showShort(context, msg);
                if (code == 200) {
                    // Clearing the text means this same dialog starts empty if the caller shows it
                    // again.
                    et_reply.setText("");
                    if (onFinshListener != null) {
                        // The listener runs before dismiss, while the dialog is still showing.
                        onFinshListener.finish();
                    }
                    ReplyDialog.this.dismiss();
                }
            }
        });
    }
}
