package com.android.jsbcmasterapp.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.jsbcmasterapp.Res;

/**
 * The shared top bar of BaseFragment pages: three slots (0 left, 1 center, 2 right) filled from the
 * bar layout a subclass names; pages add their own views into the slots.
 */
public class BaseToolBar extends RelativeLayout {
    protected LinearLayout ll_left, ll_center, ll_right;

    public BaseToolBar(Context context, String layoutName) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        LayoutInflater.from(context).inflate(Res.getLayoutID(layoutName), this, true);
        ll_left = (LinearLayout) findViewById(Res.getWidgetID("ll_bar_left"));
        ll_center = (LinearLayout) findViewById(Res.getWidgetID("ll_bar_center"));
        ll_right = (LinearLayout) findViewById(Res.getWidgetID("ll_bar_right"));
    }

    private LinearLayout slot(int slot) {
        return slot == 0 ? ll_left : slot == 1 ? ll_center : ll_right;
    }

    /**
     * Puts a back arrow first in the left slot; a second call only changes its listener.
     */
    public void showBack(View.OnClickListener listener) {
        View back = findViewById(Res.getWidgetID("iv_bar_back"));
        if (back == null) {
            ImageView image = new ImageView(getContext());
            image.setId(Res.getWidgetID("iv_bar_back"));
            image.setImageResource(Res.getMipMapID("icon_back"));
            image.setScaleType(ImageView.ScaleType.CENTER);
            ll_left.addView(image, 0, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
            back = image;
        }
        back.setOnClickListener(listener);
    }

    public void addBarView(int slot, View v) {
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        slot(slot).addView(v);
    }

    /**
     * Like addBarView but the slot keeps only v.
     */
    public void repleaceTopView(int slot, View v) {
        slot(slot).removeAllViews();
        addBarView(slot, v);
    }

    /**
     * true centers the center slot on the whole bar; false lets it fill the room between the side slots.
     */
    public void setStandCenter(boolean standCenter) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ll_center.getLayoutParams();
        if (standCenter) {
            lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.removeRule(RelativeLayout.RIGHT_OF);
            lp.removeRule(RelativeLayout.LEFT_OF);
            lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.removeRule(RelativeLayout.CENTER_IN_PARENT);
            lp.addRule(RelativeLayout.RIGHT_OF, ll_left.getId());
            lp.addRule(RelativeLayout.LEFT_OF, ll_right.getId());
        }
        ll_center.setLayoutParams(lp);
    }
}
