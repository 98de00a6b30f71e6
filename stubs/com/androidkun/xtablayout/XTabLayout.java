// Stand-in for com.androidkun:XTabLayout (not served by any registry). Callers only hold it as a field
// and look it up by id, so it is a plain horizontal scroller that can hold a row of tabs.
package com.androidkun.xtablayout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class XTabLayout extends HorizontalScrollView {
    public XTabLayout(Context context) {
        super(context);
    }

    public XTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
