package com.android.jsbcmasterapp.model;

/**
 * Gson target of an article's extraJson string.
 */
public class ExtraJsonBean {
}
