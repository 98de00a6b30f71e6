/*
 * Shows a question's comments as list rows, up to maxCount of them, and opens a CommentDialog for
 * a tapped comment. When the dialog reports a deletion, the row's bean is removed from list and
 * the list is redrawn. showComment fills the shared avatar, name, date and text views, and
 * CommentDialogAdapter reuses it for reply rows. list and globalId are public fields that the
 * owner sets before the adapter is shown.
 */
package com.android.jsbcmasterapp.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.base.MyBaseAdapter;
import com.android.jsbcmasterapp.model.home.CommentBean;
import com.android.jsbcmasterapp.view.CommentDialog;
import com.android.jsbcmasterapp.view.Timeutil;
import com.bumptech.glide.Glide;
import com.welvilio.agent.android.harvest.crash.CrashTrail;

import java.util.List;

/**
 * Comments of question globalId: avatar, name, time, text and likes, at most maxCount rows. A tap
 * opens the comment's sheet (CommentDialog); a deletion there takes the row out.
 */
public class CommentAdpater extends MyBaseAdapter {
    public String globalId;
    public List<CommentBean> list;
    /** The detail page shows the first 3; the full list sets no limit. */
    public int maxCount = 3;

    public CommentAdpater(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // With maxCount 3 and 8 comments the list shows 3 rows; with 2 comments it shows 2. A null
        // list counts as empty.
        return list == null ? 0 : Math.min(list.size(), maxCount);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows keep their views and cached holder, so every field and the click listener
        // are set again below to replace the previous bean's values.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(Res.getLayoutID("item_comment"), parent, false);
        }
        final CommentBean bean = list.get(position);
        showComment(context, convertView, bean);
        ((TextView) getView(convertView, Res.getWidgetID("tv_prise"))).setText(String.valueOf(bean.likeCount));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CrashTrail.getInstance().onClickEventEnter(v, CommentAdpater.class);
                // The listener is created on each bind and captures this row's bean, so the dialog
                // opens the comment now shown in the row.
                CommentDialog dialog = new CommentDialog(context, false);
                dialog.globalId = globalId;
                dialog.commentId = bean.commentId;
                dialog.setDelete(new CommentDialog.OndeleteListener() {
                    @Override
                    public void delete() {
                        // Removes the captured bean rather than a position, so the right entry
                        // goes even if the list shifted while the dialog was open.
                        list.remove(bean);
                        notifyDataSetChanged();
                    }
                });
                dialog.show();
            }
        });
        return convertView;
    }

    /** Fills a comment row's avatar, name, time and text (ids ic_head, nickname, tv_date, tv_content). */
    static void showComment(Context context, View row, CommentBean bean) {
        // The person_default image shows while the avatar loads and when it fails, so a recycled
        // row does not keep a previous row's picture.
        Glide.with(context).load(bean.userAvatar).error(Res.getMipMapID("person_default"))
                .placeholder(Res.getMipMapID("person_default")).into((ImageView) row.findViewById(Res.getWidgetID("ic_head")));
        ((TextView) row.findViewById(Res.getWidgetID("nickname"))).setText(bean.userName);
        ((TextView) row.findViewById(Res.getWidgetID("tv_date"))).setText(Timeutil.getTime(bean.createTime));
        ((TextView) row.findViewById(Res.getWidgetID("tv_content"))).setText(bean.commentContent);
    }
}
