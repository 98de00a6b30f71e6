/*
 * Checks the nickname dialog's send button. A 13-character name is refused with a toast saying
 * nicknames may not exceed 12 characters, and the dialog stays open without calling the listener.
 * A padded name is trimmed, passed to SendNameListener, and the dialog closes.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.android.jsbcmasterapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditTextDialogTest {

    @Test
    public void nicknameOfThirteenIsRefusedAndFiveIsHandedOn() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> names = new ArrayList<>();
        EditTextDialog dialog = new EditTextDialog(activity);
        dialog.setSendNameListener(new EditTextDialog.SendNameListener() {
            @Override
            public void sendName(String name) {
                names.add(name);
            }
        });
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        EditText et = dialog.findViewById(R.id.et_name);

        // Thirteen letters, one over the limit of 12.
        et.setText("abcdefghijklm");
        dialog.findViewById(R.id.tv_send).performClick();
        assertEquals("昵称不得超过12个字符", ShadowToast.getTextOfLatestToast());
        assertTrue(names.isEmpty());
        assertTrue(dialog.isShowing());

        // The surrounding spaces are stripped before the listener sees the name; the five
        // characters left are within the limit.
        et.setText("  小明abc  ");
        dialog.findViewById(R.id.tv_send).performClick();
        assertEquals("小明abc", names.get(0));
        assertFalse(dialog.isShowing());
    }
}
