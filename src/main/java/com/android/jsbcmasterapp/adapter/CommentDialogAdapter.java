/*
 * Lists the replies inside a comment's sheet; each row is filled by CommentAdpater.showComment and
 * has a delete button shown only when bean.canDelete is set. A delete tap sends
 * HomBiz.deleteComment and shows the server's message. On code 200 it calls the OnfinishListener
 * so the owner reloads the replies; the adapter itself never takes the row out of replyList.
 */
package com.android.jsbcmasterapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.base.MyBaseAdapter;
import com.android.jsbcmasterapp.listener.OnHttpRequestListener;
import com.android.jsbcmasterapp.model.BaseBean;
import com.android.jsbcmasterapp.model.home.CommentBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

/**
 * Replies in a comment's sheet: avatar, name, time and text; the author of a reply may delete it,
 * after which the listener reloads the sheet.
 */
public class CommentDialogAdapter extends MyBaseAdapter {
    public List<CommentBean> replyList;
    /**
     * Supplied by the owning sheet and may be null, in which case a successful delete only shows
     * the message.
     */
    private OnfinishListener onfinishListener;

    public interface OnfinishListener {
        void finishUpdata();
    }

    public CommentDialogAdapter(Context context, OnfinishListener onfinishListener) {
        super(context);
        this.onfinishListener = onfinishListener;
    }

    @Override
    public int getCount() {
        return replyList == null ? 0 : replyList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(Res.getLayoutID("item_comment_reply"), parent, false);
        }
        final CommentBean bean = replyList.get(position);
        CommentAdpater.showComment(context, convertView, bean);
        View tv_delete = getView(convertView, Res.getWidgetID("tv_delete"));
        // Visibility is set on every bind because rows are recycled; a row reused from a deletable
        // reply would otherwise keep its button.
        tv_delete.setVisibility(bean.canDelete ? View.VISIBLE : View.GONE);
        tv_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentDialogAdapter.class);
                HomBiz.getInstance().deleteComment(context, bean.commentId, new OnHttpRequestListener<BaseBean>() {
                    @Override
                    public void onResult(int code, String msg, BaseBean data) {
                        // msg is shown whatever the outcome, so both success and failure reach the
                        // user as the server worded them.
                        ToastUtils.showToast(context, msg);
                        // Only code 200 counts as success; the owner then refreshes the whole list
                        // instead of this adapter editing replyList.
                        if (code == 200 && onfinishListener != null) {
                            onfinishListener.finishUpdata();
                        }
                    }
                });
            }
        });
        return convertView;
    }
}
