/*
 * Shows one comment's details in a bottom-anchored, full-width dialog, with the comment in a list
 * header and its replies in the list below. onCreate finds the views, attaches the listeners and
 * then calls initData. initData either shows a no-network view or calls getData, which loads the
 * comment through HomBiz and fills the header, the like state, the delete/report choice and a
 * fresh reply adapter. The public globalId and commentId are not set inside the class, so the
 * caller must assign them before show. They are then read by the detail, like, delete, reply and
 * report actions. Reply and adapter callbacks re-run initData to reload the whole dialog.
 */
package com.android.jsbcmasterapp.view;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.adapter.CommentDialogAdapter;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.home.CommentBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.KeyboardWatcher;
import com.android.jsbcmasterapp.utils.NetTools;
import com.android.jsbcmasterapp.utils.OnKeyboardStateChangeListener;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;
import com.bumptech.glide.Glide;

public class CommentDialog extends Dialog {
    private Context context;
    /**
     * Holds the no-network view built by initData; reload hides it again.
     */
    public LinearLayout ll_empty_view;//空视图

    /**
     * Sent with the like request and copied into each ReplyDialog.
     */
    public String globalId;
    /**
     * Used by every request here (detail, like, delete, reply, report), so it must be set before
     * show, because onCreate reaches getData at once.
     */
    public String commentId;//评论id
    private ListView listview_comment_dialog;//listview
    private TextView tv_title;//标题
    private ImageView image_close;//关闭对话框
    private TextView reply_edittext;//输入评论内容
    public TextView tv_send;
    private ImageView ic_head;//头像
    private TextView nickname;//昵称
    private TextView tv_content;//内容
    private TextView tv_date;//日期
    private TextView tv_delete;//删除评论
    private TextView tv_report;//举报评论
    /**
     * Fixed at construction; only decides the title text in initViews.
     */
    private boolean isMessage;//是否是消息评论
    private LinearLayout ll_prise;
    private ImageView icon_prise;
    private TextView tv_prise;
    private CommentDialogAdapter commentDialogAdapter;
    private ReplyDialog replyDialog;
    private CommentBean commentBean;
    private KeyboardWatcher keyboardWatcher;
    /**
     * Count from the last detail fetch; prise shows this plus one on success, e.g. 7 is displayed
     * as 8.
     */
    public int likeCount;//点赞数
    public ReportDialog reportDialog;

    /**
     * The stored listener is called after a successful delete, just before the dialog dismisses
     * itself.
     */
    public void setDelete(OndeleteListener ondeleteListener) {
        this.ondeleteListener = ondeleteListener;
    }

    public OndeleteListener ondeleteListener;

    public interface OndeleteListener {
        void delete();
    }

    public CommentDialog(Context context, boolean isMessage) {
        // Window style is looked up by name through Res.
        super(context, Res.getStyleID("MyDialogStyleBottom"));
        this.context = context;
        this.isMessage = isMessage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        setContentView(Res.getLayoutID("comment_dialog"));
        // Anchors the dialog to the bottom, full screen width and only as tall as its content.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Order matters: initListener attaches to views found in initViews, and initData runs last
        // because its callbacks write into those views.
        initViews();
        initListener();
        initData();
    }

    private void initViews() {
        ll_empty_view = (LinearLayout) findViewById(Res.getWidgetID("ll_empty_view"));
        listview_comment_dialog = (ListView) findViewById(Res.getWidgetID("listview_comment_dialog"));
        tv_title = (TextView) findViewById(Res.getWidgetID("tv_title"));
        image_close = (ImageView) findViewById(Res.getWidgetID("image_close"));
        reply_edittext = (TextView) findViewById(Res.getWidgetID("reply_edittext"));
        // The header is inflated without a parent, so its widgets are found through headerView;
        // the dialog's own findViewById only covers widgets in comment_dialog.
        View headerView = LayoutInflater.from(context).inflate(Res.getLayoutID("comment_dialog_header"), null);
        tv_send = (TextView) findViewById(Res.getWidgetID("tv_send"));
        tv_delete = (TextView) headerView.findViewById(Res.getWidgetID("tv_delete"));
        ic_head = (ImageView) headerView.findViewById(Res.getWidgetID("ic_head"));
        nickname = (TextView) headerView.findViewById(Res.getWidgetID("nickname"));
        ll_prise = (LinearLayout) headerView.findViewById(Res.getWidgetID("ll_dianzan"));
        icon_prise = (ImageView) headerView.findViewById(Res.getWidgetID("icon_prise"));
        tv_prise = (TextView) headerView.findViewById(Res.getWidgetID("tv_prise"));
        tv_content = (TextView) headerView.findViewById(Res.getWidgetID("tv_content"));
        tv_date = (TextView) headerView.findViewById(Res.getWidgetID("tv_date"));
        tv_report = (TextView) headerView.findViewById(Res.getWidgetID("tv_report"));
        tv_send.setBackgroundResource(Res.getDrawableID("send_shape"));
        // Added here, before getData sets the adapter, so the header sits above the reply rows.
        listview_comment_dialog.addHeaderView(headerView);
        Utils.setDrawable(context, 0, tv_report, Res.getMipMapID("icon_report"));
        // isMessage picks "Details" as the title, otherwise "Reply to comment".
        if (isMessage) {
            tv_title.setText("详情");
        }else{
            tv_title.setText("回复评论");
        }
    }

    private void initListener() {
        image_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                CommentDialog.this.dismiss();
            }
        });
        tv_report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                report();
            }
        });
        reply_edittext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                // Logged-in users get the reply dialog; others are sent to the login activity,
                // which is started by class name in the app's own package.
                if (Configs.isLogin(context)) {
                    showReplyDialog();
                } else {
                    Intent intent = new Intent();
                    ComponentName componentName = new ComponentName(context.getPackageName(), "com.android.jsbcmasterapp.user.activity.LoginActivity");
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                }
            }
        });
        // When the soft keyboard hides, the most recent reply dialog is closed too; before any
        // reply dialog exists, replyDialog is null and nothing happens.
        keyboardWatcher = KeyboardWatcher.get().init(context, getWindow().getDecorView(), new OnKeyboardStateChangeListener() {
            @Override
            public void onKeyboardStateChange(boolean visible, int height) {
                //当键盘消失的时候dismiss弹窗
                if (!visible) {
                    if (replyDialog != null) {
                        replyDialog.dismiss();
                    }
                }
            }
        });
        tv_delete.setOnClickListener(new View.OnClickListener() {//删除
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                delete();
            }
        });
        ll_prise.setOnClickListener(new View.OnClickListener() {//点赞
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                prise();
            }
        });
    }

    private void prise() {
        // Sends a like with the fixed type 0. The server message is toasted whatever the code, and
        // only code 200 switches the icon to liked, the text to red and the count to likeCount +
        // 1.
        HomBiz.getInstance().prise(context, globalId, commentId, 0, new OnHttpRequestListener<BaseBean>() {
            @Override
            public void onResult(int code, String msg, BaseBean data) {
                ToastUtils.showToast(context, msg);
                if (code == 200) {
                    icon_prise.setImageResource(Res.getMipMapID("icon_like_on"));
                    tv_prise.setTextColor(Res.getColor("red"));
                    tv_prise.setText((likeCount + 1) + "");
                }
            }
        });
    }

    private void delete() {
        // Only code 200 notifies ondeleteListener and closes the dialog; any other code just shows
        // the server message and leaves the dialog open.
        HomBiz.getInstance().deleteComment(context, commentId, new OnHttpRequestListener<BaseBean>() {
            @Override
            public void onResult(int code, String msg, BaseBean data) {
                ToastUtils.showToast(context, msg);
                if (code == 200) {
                    if (ondeleteListener != null) {
                        ondeleteListener.delete();
                    }
                    CommentDialog.this.dismiss();
                }
            }
        });
    }


    private void showReplyDialog() {
        // A new ReplyDialog is built on each tap and replaces the field the keyboard watcher
        // dismisses; its finish callback re-runs initData so the new reply shows up.
        replyDialog = new ReplyDialog(context, new ReplyDialog.OnFinshListener() {//刷新
            @Override
            public void finish() {
                initData();
            }
        });
        replyDialog.globalId = globalId;
        replyDialog.commentId = commentId;
        replyDialog.show();
    }

    private void report() {
        // A new ReportDialog is built for each tap, carrying only commentId.
        reportDialog = new ReportDialog(context);
        reportDialog.commentId = commentId;
        reportDialog.show();
    }

    /**
     * A network state of 0 is treated as offline. The no-network view replaces ll_empty_view's
     * content on every offline call. Its reload button checks the network again before calling getData.
     */
    private void initData() {
        if (NetTools.getInstance().getNetworkState(context) == 0) {//无网络
            View view_no_net = LayoutInflater.from(context).inflate(Res.getLayoutID("view_no_net"), null);
            LinearLayout ll_no_net = (LinearLayout) view_no_net.findViewById(Res.getWidgetID("ll_no_net"));
            TextView tv_reload = (TextView) view_no_net.findViewById(Res.getWidgetID("tv_reload"));
            tv_reload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CrashTrail.getInstance().onClickEventEnter(v, CommentDialog.class);
                    if (NetTools.getInstance().getNetworkState(context) == 0) {
                        ToastUtils.showToast(context, "无网络");
                    } else {
                        // With the network back, the empty view is hidden and getData is called
                        // directly instead of going through initData again.
                        ll_empty_view.setVisibility(View.GONE);
                        getData();
                    }
                }
            });
            ll_no_net.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated offline calls from stacking several no-network views.
            ll_empty_view.removeAllViews();
            ll_empty_view.addView(view_no_net);
            ll_empty_view.setVisibility(View.VISIBLE);
        } else {
            getData();
        }
    }

    /**
     * 评论详情
     */
    private void getData() {
        // The callback ignores code and only checks data; a null result leaves the header and list
        // as they were.
        HomBiz.getInstance().commentDetail(context, commentId, new OnHttpRequestListener<CommentBean>() {
            @Override
            public void onResult(int code, String msg, CommentBean data) {
                if (data != null) {
                    Glide.with(context).load(data.userAvatar).error(Res.getMipMapID("person_default")).placeholder(Res.getMipMapID("person_default")).into(ic_head);
                    nickname.setText(data.userName);
                    // Kept so a later successful like can show one more than this.
                    likeCount = data.likeCount;
                    tv_prise.setText(data.likeCount + "");
                    tv_date.setText(Timeutil.getTime(data.createTime));
                    tv_content.setText(data.commentContent);
                    // The like icon and text color follow the server's isLiked flag.
                    if (data.isLiked) {
                        icon_prise.setImageResource(Res.getMipMapID("icon_like_on"));
                        tv_prise.setTextColor(Res.getColor("red"));
                    } else {
                        icon_prise.setImageResource(Res.getMipMapID("icon_praise"));
                        tv_prise.setTextColor(Res.getColor("prise_gray"));
                    }

                    // canDelete decides which single action shows: delete for comments the user
                    // may remove, report otherwise.
                    if (data.canDelete) {
                        tv_delete.setVisibility(View.VISIBLE);
                        tv_report.setVisibility(View.GONE);
                    } else {
                        tv_report.setVisibility(View.VISIBLE);
                        tv_delete.setVisibility(View.GONE);
                    }
                    // The adapter is rebuilt on every fetch; its finishUpdata callback reloads the
                    // whole dialog through initData.
                    commentDialogAdapter = new CommentDialogAdapter(context, new CommentDialogAdapter.OnfinishListener() {
                        @Override
                        public void finishUpdata() {
                            initData();
                        }
                    });
                    // The reply list is assigned before setAdapter so the list binds with the
                    // fetched rows.
                    commentDialogAdapter.replyList = data.replyList;
                    listview_comment_dialog.setAdapter(commentDialogAdapter);
                }
            }
        });
    }
}
