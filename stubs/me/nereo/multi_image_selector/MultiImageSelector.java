// Stand-in for the image picker MultiImageSelector (me.nereo.multi_image_selector, not served),
// written from its callers: create(context), count(n), multi(), origin(paths), start(activity,
// requestCode). It opens MultiImageSelectorActivity, which returns the chosen files' paths as an
// ArrayList<String> under the extra "select_result" (EXTRA_RESULT).
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

public class MultiImageSelector {
    public static final String EXTRA_RESULT = "select_result";
    static final String EXTRA_COUNT = "max_count";
    static final String EXTRA_MULTI = "multi";
    static final String EXTRA_ORIGIN = "origin";

    private int count = 9;
    private boolean multi = true;
    private ArrayList<String> origin;

    private MultiImageSelector(Context context) {
    }

    public static MultiImageSelector create(Context context) {
        return new MultiImageSelector(context);
    }

    /** At most count images. */
    public MultiImageSelector count(int count) {
        this.count = count;
        return this;
    }

    /** Several images (the default). */
    public MultiImageSelector multi() {
        multi = true;
        return this;
    }

    /** Images shown as already chosen. */
    public MultiImageSelector origin(ArrayList<String> origin) {
        this.origin = origin;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MultiImageSelectorActivity.class)
                .putExtra(EXTRA_COUNT, count)
                .putExtra(EXTRA_MULTI, multi);
        if (origin != null) intent.putStringArrayListExtra(EXTRA_ORIGIN, new ArrayList<>(origin));
        activity.startActivityForResult(intent, requestCode);
    }
}
