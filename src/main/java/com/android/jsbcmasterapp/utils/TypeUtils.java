package com.android.jsbcmasterapp.utils;

import com.android.jsbcmasterapp.model.NewsListBean;

/**
 * Which bean class an article of a list is parsed into, by its articleType.
 */
public class TypeUtils {

    /**
     * Every article type this app lists is read into NewsListBean (its showType then says how it is shown); never
     * null, as Gson's getAdapter needs a class.
     */
    public static Class getBean(int articleType) {
        return NewsListBean.class;
    }
}
