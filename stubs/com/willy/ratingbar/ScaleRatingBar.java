// Stand-in for com.willy.ratingbar.ScaleRatingBar (SimpleRatingBar, not served by any registry). Callers
// use it in layouts and call setRating(float); the platform RatingBar gives both.
package com.willy.ratingbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;

public class ScaleRatingBar extends RatingBar {
    public ScaleRatingBar(Context context) {
        super(context);
    }

    public ScaleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
