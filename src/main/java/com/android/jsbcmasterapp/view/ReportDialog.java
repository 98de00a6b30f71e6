/*
 * A bottom dialog that builds one tappable row for each string in the report_reasons array and
 * sends the chosen reason for commentId through HomBiz.reportComment. The caller sets the public
 * commentId before a reason is tapped; a result other than 200 shows the server message and leaves
 * the dialog open for another try.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

/**
 * Bottom list of reasons; tapping one reports comment commentId for it and closes once the
 * server has it.
 */
public class ReportDialog extends Dialog {
    private Context context;
    public String commentId;

    public ReportDialog(Context context) {
        super(context, Res.getStyleID("MyDialogStyleBottom"));
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("report_dialog"));
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LinearLayout ll_reasons = (LinearLayout) findViewById(Res.getWidgetID("ll_reasons"));
        // Rows are built in onCreate, which a Dialog runs once, on its first show, so showing the
        // same dialog again does not add the reasons twice.
        for (final String reason : Res.getStringArray("report_reasons")) {
            // Inflating with the parent but attachToRoot false gives the row the container's
            // layout params without adding it yet; addView below attaches it.
            TextView item = (TextView) LayoutInflater.from(context).inflate(Res.getLayoutID("item_report_reason"), ll_reasons, false);
            item.setText(reason);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, ReportDialog.class);
                    // Each listener captures its own reason, since the loop variable is final per
                    // pass.
                    report(reason);
                }
            });
            ll_reasons.addView(item);
        }
        findViewById(Res.getWidgetID("tv_cancel")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, ReportDialog.class);
                // Cancel only closes the dialog; no report is sent.
                dismiss();
            }
        });
    }

    private void report(String reason) {
        HomBiz.getInstance().reportComment(context, commentId, reason, new OnHttpRequestListener<BaseBean>() {
            @Override
            public void onResult(int code, String msg, BaseBean data) {
                // The server's msg is shown for success and failure alike; only code 200 closes
                // the dialog.
                ToastUtils.showShort(context, msg);
                if (code == 200) {
                    dismiss();
                }
            }
        });
    }
}
