/*
 * Checks TextSizeSetDialog's seek bar. With no stored value it opens at 33. Releasing it at 60
 * snaps it to the third step, 66, reports "大" to OnTextSizeChangeListener and stores 66 under
 * textprogress. A newly shown dialog then opens at 66.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.os.Looper;
import android.widget.SeekBar;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TextSizeSetDialogTest {

    @Test
    public void thirdSizeIsStoredAndShownNextTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> sizes = new ArrayList<>();
        TextSizeSetDialog dialog = show(activity);
        dialog.onTextSizeChangeListener = new TextSizeSetDialog.OnTextSizeChangeListener() {
            @Override
            public void onTextSizeChange(String textsize) {
                sizes.add(textsize);
            }
        };
        TextSeekBar bar = dialog.findViewById(R.id.textsize_seekbar);
        // 33 is the start with nothing stored, and also the default passed to obtainIntData below.
        assertEquals(33, bar.getProgress());
        // the user lets go at 60: it snaps to the third step
        SeekBar.OnSeekBarChangeListener l = shadowOf(bar).getOnSeekBarChangeListener();
        // The listener is driven by hand: first the progress change, then the release. 60 lies
        // between 33 and 66 and nearer 66, so it snaps to 66.
        l.onProgressChanged(bar, 60, true);
        l.onStopTrackingTouch(bar);
        // The asserts run after the close button, so they hold whether the value is saved on
        // release or on close.
        dialog.findViewById(R.id.image_cancle).performClick();

        assertEquals("大", sizes.get(0));
        assertEquals(66, Utils.obtainIntData(activity, "textprogress", 33));
        TextSeekBar next = show(activity).findViewById(R.id.textsize_seekbar);
        assertEquals(66, next.getProgress());
    }

    private TextSizeSetDialog show(Activity activity) {
        TextSizeSetDialog dialog = new TextSizeSetDialog(activity);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
