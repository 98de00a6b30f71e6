/*
 * Shows an app update prompt that cannot be cancelled by back or outside touch, with the version,
 * the update notes and the size, sized from the stored screen dimensions. Tapping update switches
 * to a progress layout and starts a DownloadApiRequest. Its callback rewrites the size labels in
 * megabytes and the percent bar. When the download is done, a byte count short of the total opens
 * a retry alert; a full count closes the dialog. Skip, cancel and the alert buttons all end in
 * cancelDownload, which stops the request, dismisses and tells appUpdateListener whether the
 * update was forced.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.retrofit.DownloadApiRequest;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.math.BigDecimal;

public class DownloadDialog extends Dialog {
    /**
     * Bytes per megabyte used by computerSize.
     */
    private static final int SIZE_M = 1024 * 1024;
    private TextView update_text;
    //文件路径
    public String filePath;
    // 更新内容
    public String update_text_value = "";
    // 文件的下载地址
    public String url;
    // 版本号
    public String version;
    // 是否强制更新升级
    public boolean isForce;

    /**
     * Optional; told through cancelDownload whether the update was forced.
     */
    public OnAppUpdateListener appUpdateListener;

    /**
     * 显示进度值
     */
    private TextView downloadsize_tv;
    /**
     * 总共数值
     */
    private TextView totalsize_tv;
    private TextView update_tv;
    private View next_btn, update_btn, cancel_btn;
    private View btnline;
    /**
     * Read once in onCreate for the total label and replaced by the first progress callback, so it
     * has to be set before the first show.
     */
    public String updateSize = "0M";
    Context context;
    private ProgressBar progress;
    /**
     * Set by closeDownloadDialog; a completed download dismisses it if it exists.
     */
    AlertDialog alertDialog;
    private DownloadApiRequest downloadApiRequest;

    /**
     * The constructor only stores the values; the views are bound later in onCreate.
     */
    public DownloadDialog(@NonNull Context context, String version, String update_text_value, String url, boolean isForce) {
        super(context, Res.getStyleID("dialog"));
        this.context = context;
        this.version = version;
        this.update_text_value = update_text_value;
        this.url = url;
        this.isForce = isForce;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Res.getLayoutID("versionupdate_layout"));
        // With both off, the dialog closes only through cancelDownload or a completed download.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        View all_lay = findViewById(Res.getWidgetID("item"));
        progress = (ProgressBar) findViewById(Res.getWidgetID("progress"));
        // 进度按百分比显示
        progress.setMax(100);
        /** 重设弹出对话框宽度 **/
        ViewGroup.LayoutParams params = all_lay.getLayoutParams();
        // For example, a stored width of 1080 with dip2px returning 240 gives a dialog 840 wide.
        params.width = BaseApplication. width
                - Utils.dip2px(context, 80);
        all_lay.setLayoutParams(params);
        // 版本名字
        update_tv = (TextView) findViewById(Res.getWidgetID("update_tv"));
        // 布局
        View content_layout = findViewById(Res.getWidgetID("content_layout"));
        ViewGroup.LayoutParams layoutParams = content_layout
                .getLayoutParams();
        // For example, a stored height of 1920 with dip2px returning 30 gives 1920 / 4 + 30 = 510.
        layoutParams.height = BaseApplication.height / 4
                + Utils.dip2px(context, 10);
        content_layout.setLayoutParams(layoutParams);
        final View downsize_layout = findViewById(Res.getWidgetID("downsize_layout"));
        // 更新内容
        update_text = (TextView) findViewById(Res.getWidgetID("update_text"));
        //显示进度值
        downloadsize_tv = (TextView) findViewById(Res.getWidgetID("downloadsize_tv"));
        //总共数值
        totalsize_tv = (TextView) findViewById(Res.getWidgetID("totalsize_tv"));
        totalsize_tv.setText(updateSize);
        // The version is substituted into the version_tv format string.
        update_tv.setText(String.format(context.getString(Res.getStringID("version_tv")), version));
        next_btn = findViewById(Res.getWidgetID("next_btn"));
        update_btn = findViewById(Res.getWidgetID("update_btn"));
        cancel_btn = findViewById(Res.getWidgetID("cancel_btn"));
        btnline = findViewById(Res.getWidgetID("btnline"));
        update_text.setText(update_text_value);
        // A forced update hides the skip button and its divider, leaving update as the only way
        // forward.
        if (isForce) {
            next_btn.setVisibility(View.GONE);
            btnline.setVisibility(View.GONE);
        } else {
            next_btn.setVisibility(View.VISIBLE);
            btnline.setVisibility(View.VISIBLE);
        }

        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DownloadDialog.class);
                // Switches to the downloading state: the size row and bar appear, update and skip
                // go away, and cancel becomes the only button.
                downsize_layout.setVisibility(View.VISIBLE);
                progress.setVisibility(View.VISIBLE);
                next_btn.setVisibility(View.GONE);
                update_btn.setVisibility(View.GONE);
                cancel_btn.setVisibility(View.VISIBLE);
                btnline.setVisibility(View.GONE);
                download();
            }
        });
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DownloadDialog.class);
                cancelDownload();
            }
        });
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, DownloadDialog.class);
                cancelDownload();
            }
        });
    }

    private void download() {
        downloadApiRequest = new DownloadApiRequest();
        // The context is cast to Activity, so the dialog must be built with an Activity context.
        // Each call, retries included, makes a new request that replaces the field, so
        // cancelDownload stops the latest one.
        downloadApiRequest.download((Activity) context, url, isForce, new DownloadApiRequest.OnDownloadListener() {
            @Override
            public void onDownload(boolean done, long total, long currentLength) {
                totalsize_tv.setText(computerSize(total));
                downloadsize_tv.setText(computerSize(currentLength));
                // The percentage is computed in float and truncated, e.g. 3,500,000 of 10,000,000
                // bytes gives 35.
                progress.setProgress((int) (currentLength * 100.0F / total));
                if (done) {
                    // A finished download whose length differs from the total is treated as
                    // failed.
                    if (total != currentLength) {
                        //下载失败，重试
                        retryDialog();
                    } else {
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                        dismiss();
                    }
                }
            }
        });
    }


    private void retryDialog() {
        // The alert cannot be dismissed by back; the button labelled with the ok string restarts
        // download, and the one labelled with the cancel string calls cancelDownload.
        new AlertDialog.Builder(context)
                .setMessage("下载失败，是否重试？")
                .setIcon(android.R.drawable.ic_dialog_info)
                .setTitle("提示")
                .setCancelable(false)
                .setNegativeButton(Res.getStringID("ok"), new DialogInterface.OnClickListener() { //重试
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        download();
                    }
                })
                .setPositiveButton(Res.getStringID("cancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancelDownload();
                    }
                })
                .show();
    }

    /**
     * 计算显示下载文件大小 单位换算
     */
    private String computerSize(long currentLength) {
        // Rounds to one decimal, half up, e.g. 5,767,168 bytes gives "5.5M" and 1,100,000 bytes
        // gives "1.0M".
        return new BigDecimal(currentLength).divide(new BigDecimal(SIZE_M), 1, BigDecimal.ROUND_HALF_UP) + "M";
    }

    /**
     * 关闭下载提示框
     */
    private void closeDownloadDialog() {
        // 构造对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The message key depends on isForce; the alert is not cancelable, ok calls
        // cancelDownload, and cancel only closes the alert.
        builder.setTitle(Res.getStringID("prompt")).setMessage(
                Res.getStringID(isForce ? "stop_update_force" : "stop_update")).setIcon(android.R.drawable.ic_dialog_alert).setCancelable(false);
        {
            builder.setPositiveButton(Res.getStringID("ok"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelDownload();
                        }
                    });
            builder.setNegativeButton(Res.getStringID("cancel"),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
        // Kept in alertDialog so a download that completes while it is open can dismiss it.
        alertDialog = builder.create();
        alertDialog.show();
    }


    private void cancelDownload() {
        // The request is null until update has been tapped, so skipping before a download only
        // dismisses.
        if (downloadApiRequest != null) {
            downloadApiRequest.cancel();
        }
        dismiss();
        // Runs after dismiss and passes isForce, so the listener can tell a skipped optional
        // update from an abandoned forced one.
        if (appUpdateListener != null) {
            appUpdateListener.onAppUpdate(isForce);
        }
    }

    public interface OnAppUpdateListener {
        void onAppUpdate(boolean isForceUpdate);
    }

}
