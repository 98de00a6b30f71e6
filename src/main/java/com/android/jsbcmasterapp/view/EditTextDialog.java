/*
 * Collects a nickname in a bottom-anchored dialog that opens with the soft keyboard showing. Send
 * trims the text, rejects empty input with a toast and checks it with Utils.handleTextLength
 * against 12. A passing name goes to SendNameListener and the dialog closes. Tapping the empty
 * area hides the keyboard and closes the dialog without sending.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

public class EditTextDialog extends Dialog {
    private EditText et_name;
    private TextView tv_send;
    private Context context;
    private SendNameListener sendNameListener;
    private View emptyview;

    public interface SendNameListener {
        void sendName(String name);
    }

    public void setSendNameListener(SendNameListener sendNameListener) {
        this.sendNameListener = sendNameListener;
    }

    public EditTextDialog(Context context) {
        super(context, Res.getStyleID("MyDialogStyleBottom"));
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("edittext_dialog"));
        Window window = getWindow();
        // With resize mode the window shrinks above the keyboard, so the field and send button
        // stay visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Outside touches are ignored; the emptyview tap closes the dialog instead, and it also
        // hides the keyboard.
        setCanceledOnTouchOutside(false);
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        emptyview = findViewById(Res.getWidgetID("emptyview"));
        et_name = (EditText) findViewById(Res.getWidgetID("et_name"));
        tv_send = (TextView) findViewById(Res.getWidgetID("tv_send"));
        // Runs after et_name is found, because the keyboard is requested for that field.
        Utils.showSoftKeyBoard(context, et_name);
        initListener();
    }

    private void initListener() {
        emptyview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, EditTextDialog.class);
                Utils.hideSoftKeyboard(context, getWindow());
                EditTextDialog.this.dismiss();
            }
        });
        tv_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, EditTextDialog.class);
                if (TextUtils.isEmpty(et_name.getText().toString().trim())) {
                    ToastUtils.showShort(context, "请输入昵称");
                } else {
                    // With no listener set, a non-empty name does nothing: no check, no toast, no
                    // dismiss.
                    if (sendNameListener != null) {
                        // The check runs on the trimmed text, so surrounding spaces do not count
                        // toward the limit of 12.
                        if (Utils.handleTextLength(et_name.getText().toString().trim(), 12)) {
                            sendNameListener.sendName(et_name.getText().toString().trim());
                            EditTextDialog.this.dismiss();
                        } else {
                            ToastUtils.showShort(context, "昵称不得超过12个字符");
                        }
                    }

                }
            }
        });
    }
}
