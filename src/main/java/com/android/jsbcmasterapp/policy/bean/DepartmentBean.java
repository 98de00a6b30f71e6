package com.android.jsbcmasterapp.policy.bean;

/**
 * One row of the department list.
 */
public class DepartmentBean {
    public String id;
    public String name;
    public float score;
    public int received;
    public int handling;
    public int handled;
}
