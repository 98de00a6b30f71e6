/*
 * Robolectric test that boots the app from its manifest and checks the start-up state the
 * Application leaves behind, then the launcher activity and its scan button's permission flow. The
 * permission request and the scanner launch are checked in that order, because the second click
 * starts the scanner only once the camera is granted.
 */
package com.android.jsbcmasterapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.android.jsbcmasterapp.application.BaseApplication;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.qrscan.zxing.android.CaptureActivity;
import com.android.jsbcmasterapp.utils.ModuleConfig;
import com.android.jsbcmasterapp.utils.Urls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** The app starts from its manifest: MyApplication's start, then the MAIN/LAUNCHER activity and its home page. */
    @Test
    public void launchesFromManifest() throws Exception {
        // Getting the application runs its start-up under Robolectric, so the static fields
        // checked next must already be set at this point.
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        assertTrue(BaseApplication.width > 0);
        assertNotNull(MyApplication.helper);
        assertEquals("http://127.1.0.1:18080/api/", Urls.baseUrl);
        assertTrue(ModuleConfig.modulesMap.containsKey("bonreeapm"));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        // The launcher class is read from the launch intent rather than named, so the test follows
        // whatever activity the manifest marks as the launcher.
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getWindow().getDecorView());
        assertEquals("JSBC", Res.getString("app_name"));

        // the home page's scan button asks for the camera; once granted it opens the scanner for request 4010
        View scan = activity.findViewById(R.id.sacn_img);
        scan.performClick();
        // The first click, made without the camera permission, only asks for it, with request code
        // 4011.
        assertEquals(4011, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        scan.performClick();
        ShadowActivity.IntentForResult scanner = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // Only the low 16 bits of the request code are compared.
        assertEquals(4010, scanner.requestCode & 0xffff);
    }
}
