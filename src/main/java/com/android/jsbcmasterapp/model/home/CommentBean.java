package com.android.jsbcmasterapp.model.home;

import java.util.List;

/**
 * A comment on a question, or a reply to one; replyList is filled only in a comment's detail.
 */
public class CommentBean {
    public String commentId;
    public String userAvatar;
    public String userName;
    /** Milliseconds since 1970. */
    public long createTime;
    public String commentContent;
    public int likeCount;
    public boolean isLiked;
    /** The signed-in user wrote it. */
    public boolean canDelete;
    public List<CommentBean> replyList;
}
