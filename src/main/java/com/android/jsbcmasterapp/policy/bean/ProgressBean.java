package com.android.jsbcmasterapp.policy.bean;

/**
 * One step of a question's handling: what happened, when, and what was said (may be empty).
 */
public class ProgressBean {
    public String title;
    public String time;
    public String content;
}
