package com.android.jsbcmasterapp.utils.retrofit;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.android.jsbcmasterapp.Res;

/**
 * Activity base that DownloadApiRequest talks to: a toast and the install prompt for a downloaded
 * APK. Both may be called from any thread; they run on the main thread.
 */
public class BaseActivity extends FragmentActivity {

    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Asks whether to install the APK at path; "install" runs onInstall.
     */
    public void showInstallDialog(String path, final Runnable onInstall) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                new AlertDialog.Builder(BaseActivity.this)
                        .setTitle(Res.getStringID("dialogs_install_title"))
                        .setMessage(Res.getStringID("dialogs_install_message"))
                        .setCancelable(false)
                        .setPositiveButton(Res.getStringID("dialogs_install"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                onInstall.run();
                            }
                        })
                        .setNegativeButton(Res.getStringID("cancel"), null)
                        .show();
            }
        });
    }
}
