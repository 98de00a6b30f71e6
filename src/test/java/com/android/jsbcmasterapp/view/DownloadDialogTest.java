package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    @Test
    public void downloadsShowsProgressAndInstalls() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DownloadDialog dialog = new DownloadDialog(activity, "2.1.0", "修复已知问题",
                "http://" + StandIn.HOST + ":" + port + "/download/jsbc.apk", true);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("发现新版本 V2.1.0", ((TextView) dialog.findViewById(R.id.update_tv)).getText().toString());

        dialog.findViewById(R.id.update_btn).performClick();
        Intent install = null;
        for (int i = 0; i < 1000 && install == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://quadenex.app.jsbc.fileProvider/download_ext/jsbc.apk", install.getData().toString());
        assertEquals("2.5M", ((TextView) dialog.findViewById(R.id.totalsize_tv)).getText().toString());
        assertEquals("2.5M", ((TextView) dialog.findViewById(R.id.downloadsize_tv)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        assertFalse(dialog.isShowing());
    }
}
