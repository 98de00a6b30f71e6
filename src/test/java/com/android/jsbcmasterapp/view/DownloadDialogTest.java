/*
 * Runs DownloadDialog over MainActivity with a download URL on the StandIn server and follows the
 * update flow. The title shows the version, and the update button downloads the file. The dialog
 * then fills in size and progress and closes, and an alert offers to install. The alert's positive
 * button starts a VIEW intent for the package through a content URI. A second dialog, opened after
 * the server has stopped, must end in a toast.
 */
package com.android.jsbcmasterapp.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.activity.MainActivity;
import com.android.jsbcmasterapp.utils.retrofit.DownloadApiRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

import static com.android.jsbcmasterapp.policy.AskPoliticsFragmentTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadDialogTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    /** A non-forced update over the launcher: the download, then a prompt whose "install" opens the installer. */
    @Test
    public void downloadsShowsProgressAndAsksToInstall() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DownloadDialog dialog = new DownloadDialog(activity, "2.1.0", "修复已知问题",
                "http://" + StandIn.HOST + ":" + port + "/download/jsbc.apk", false);
        dialog.show();
        // Idles the main looper so the text set in posted work is in place before the views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("发现新版本 V2.1.0", ((TextView) dialog.findViewById(R.id.update_tv)).getText().toString());

        dialog.findViewById(R.id.update_btn).performClick();
        // Polls until an AlertDialog exists, that is until the download has finished and the
        // install prompt is shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric records started activities instead of launching them; the next one is the
        // install intent.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file is handed over through a content URI of the app's file provider under the
        // download_ext path, not as a file path.
        assertEquals("content://quadenex.app.jsbc.fileProvider/download_ext/jsbc.apk", install.getData().toString());
        // After completion both sizes read 2.5M, so the downloaded size equals the total and
        // progress is at 100.
        assertEquals("2.5M", ((TextView) dialog.findViewById(R.id.totalsize_tv)).getText().toString());
        assertEquals("2.5M", ((TextView) dialog.findViewById(R.id.downloadsize_tv)).getText().toString());
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.progress)).getProgress());
        // The download dialog has closed itself by the time the prompt is up.
        assertFalse(dialog.isShowing());

        // with the server gone the download fails, and the page says why
        StandIn.stop();
        // Same port, now with nothing listening, so the download cannot connect.
        DownloadDialog again = new DownloadDialog(activity, "2.1.0", "",
                "http://" + StandIn.HOST + ":" + port + "/download/jsbc.apk", false);
        again.show();
        again.findViewById(R.id.update_btn).performClick();
        // Only the toast's presence is checked, not its text.
        await(() -> ShadowToast.getTextOfLatestToast() != null);

        new DownloadApiRequest().cancel(); // a request that never started has nothing to cancel
    }
}
