/*
 * Checks SecretDialog's consent text and buttons. The content holds exactly two clickable spans,
 * and the second covers the privacy policy title and opens WebJSActivity with the policy page URL.
 * The sure button calls onSure and the exit button calls onExit, and each dismisses its dialog.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.activity.common.WebJSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SecretDialogTest {

    @Test
    public void agreeExitAndLinks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> calls = new ArrayList<>();
        // Records the callbacks in order, so the final list proves each button called its own
        // method once.
        SecretDialog.OnSureClickListener listener = new SecretDialog.OnSureClickListener() {
            @Override
            public void onSure() {
                calls.add("sure");
            }

            @Override
            public void onExit() {
                calls.add("exit");
            }
        };
        SecretDialog dialog = show(activity, listener);
        TextView content = dialog.findViewById(R.id.tv_content);
        Spanned text = (Spanned) content.getText();
        // The links are read from the Spanned text itself; the text that index 1 covers confirms
        // it is the privacy-policy link.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals("《隐私政策》", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Invokes the span as a tap would; Robolectric then records the activity it starts.
        links[1].onClick(content);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebJSActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://127.1.0.1:18080/h5/info/privacy/index.html", started.getStringExtra("url"));

        dialog.findViewById(R.id.tv_sure).performClick();
        assertFalse(dialog.isShowing());
        // A fresh dialog is needed because sure dismissed the first one.
        dialog = show(activity, listener);
        dialog.findViewById(R.id.tv_exit).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("[sure, exit]", calls.toString());
    }

    private SecretDialog show(Activity activity, SecretDialog.OnSureClickListener listener) {
        SecretDialog dialog = new SecretDialog(activity, "");
        // Set before show, so any click after showing reaches the recording listener.
        dialog.onSureClickListener = listener;
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
