/*
 * Stand-in for MobTech ShareSDK's cn.sharesdk.wechat.utils.WechatHandlerActivity (the ShareSDK WeChat plugin is not
 * served by any registry). WeChat starts the app's wxapi.WXEntryActivity with a request in the intent's extras; this
 * reads the request the way the WeChat OpenSDK lays it out (_wxapi_command_type 3 = get a message from WeChat,
 * 4 = show a message from WeChat; the message in WXMediaMessage's bundle keys), hands it to the matching callback and
 * closes, as the plugin's activity does.
 */
package cn.sharesdk.wechat.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public abstract class WechatHandlerActivity extends Activity {

    static final String KEY_COMMAND_TYPE = "_wxapi_command_type";
    static final int COMMAND_GETMESSAGE_FROM_WX = 3;
    static final int COMMAND_SHOWMESSAGE_FROM_WX = 4;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
        finish();
    }

    private void handleIntent(Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) {
            return;
        }
        int type = extras.getInt(KEY_COMMAND_TYPE, 0);
        if (type == COMMAND_GETMESSAGE_FROM_WX) {
            onGetMessageFromWXReq(WXMediaMessage.fromBundle(extras));
        } else if (type == COMMAND_SHOWMESSAGE_FROM_WX) {
            onShowMessageFromWXReq(WXMediaMessage.fromBundle(extras));
        }
    }

    /** WeChat asks the app for a message (the user chose the app inside WeChat). */
    public abstract void onGetMessageFromWXReq(WXMediaMessage msg);

    /** WeChat hands the app a message to show (the user opened an app message in WeChat). */
    public abstract void onShowMessageFromWXReq(WXMediaMessage msg);
}
