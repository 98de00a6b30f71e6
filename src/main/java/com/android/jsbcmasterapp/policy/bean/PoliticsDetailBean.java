package com.android.jsbcmasterapp.policy.bean;

import java.util.List;

/**
 * One question as its detail page shows it. Flags are 0/1; status: 0 pending review, 2 rejected,
 * 6 finished (the owner may rate it), others in process.
 */
public class PoliticsDetailBean {
    public String globalId;
    public String title;
    public String nickName;
    public String createTime;
    public String content;
    public int category;
    public String categoryName;
    public int type;
    public String typeName;
    public int allowComment;
    public int allowLike;
    public int isLiked;
    public int isOwn;
    public int likeCount;
    public int commentCount;
    public int status;
    /** The owner's rating 1-5, 0 before rating. */
    public int score;
    public List<PhotoBean> photos;
    public List<ProgressBean> progressList;
}
