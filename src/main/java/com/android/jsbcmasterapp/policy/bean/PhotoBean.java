package com.android.jsbcmasterapp.policy.bean;

/**
 * An image of a question; width and height in px (0 when unknown).
 */
public class PhotoBean {
    public String url;
    public int width;
    public int height;
}
