/*
 * Drives the two WeChat callback activities under Robolectric and checks the result of each. The
 * pay entry broadcasts a code and finishes. The entry activity opens the app or toasts a message's
 * extInfo. Requests reach WXEntryActivity as intent extras, which its base class reads by command
 * type. Each check idles the main looper first, so work posted there has run.
 */
package quadenex.app.jsbc.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WXEntriesTest {

    /** WeChat's pay result (as the SDK hands it to onResp) is broadcast under the package that the app's start stored. */
    @Test
    public void payResultIsBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Integer> codes = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The default 99 would mark a broadcast with no code extra.
                codes.add(intent.getIntExtra("code", 99));
            }
        }, new IntentFilter("quadenex.app.jsbc.wxpay"));
        // A fresh activity is built for each result, since each one is expected to finish after
        // onResp.
        for (int errCode : new int[]{0, -1, -2}) {
            WXPayEntryActivity activity = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
            PayResp resp = new PayResp();
            resp.errCode = errCode;
            activity.onResp(resp);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(activity.isFinishing());
        }
        // The test expects errCode 0 to be sent as 1 and -1 as 0, while -2 passes through
        // unchanged, in the order the results were given.
        assertEquals("[1, 0, -2]", codes.toString());
    }

    /** A message from WeChat starts the app's launcher; a shown app message toasts its extInfo. */
    @Test
    public void wechatMessagesOpenAppAndShowExtInfo() {
        Application app = RuntimeEnvironment.getApplication();
        // Command type 3, with no message in the extras, is expected to start the app's launcher
        // activity.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 3)).create();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent(), started.getComponent());

        // Command type 4 with an identifier ending in WXAppExtendObject makes the base class build
        // that object and fill its extInfo from this extras key.
        Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("_wxapi_command_type", 4)
                .putExtra("_wxobject_identifier_", "com.tencent.mm.opensdk.modelmsg.WXAppExtendObject")
                .putExtra("_wxappextendobject_extInfo", "article=42")).create();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("article=42", ShadowToast.getTextOfLatestToast());
    }
}
