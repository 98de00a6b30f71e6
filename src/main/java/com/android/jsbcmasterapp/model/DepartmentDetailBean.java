package com.android.jsbcmasterapp.model;

import java.util.List;

/**
 * One department: its rating, its question counts and a page of its questions.
 */
public class DepartmentDetailBean {
    public String id;
    public String name;
    public float score;
    public int received;
    public int handling;
    public int handled;
    public List<NewsListBean> questionList;
}
