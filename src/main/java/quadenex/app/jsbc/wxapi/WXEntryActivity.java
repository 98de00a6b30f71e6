/*
 * Receives WeChat requests through the SDK handler: a get-message request relaunches the app
 * through its own launch intent, and a show-message request toasts the extInfo.
 */
package quadenex.app.jsbc.wxapi;

import cn.sharesdk.wechat.utils.WXAppExtendObject;
import cn.sharesdk.wechat.utils.WXMediaMessage;
import cn.sharesdk.wechat.utils.WechatHandlerActivity;

import com.android.jsbcmasterapp.utils.ToastUtils;

public class WXEntryActivity extends WechatHandlerActivity {

    @Override
    public void onGetMessageFromWXReq(WXMediaMessage wxMediaMessage) {
        startActivity(getPackageManager().getLaunchIntentForPackage(getPackageName()));

    }

    @Override
    public void onShowMessageFromWXReq(WXMediaMessage msg) {
        //从第三方微信消息打开app
        if (msg != null && msg.mediaObject != null
                && (msg.mediaObject instanceof WXAppExtendObject)) {
            // Only app-extend payloads are shown; a null message or any other media object is
            // ignored.
            WXAppExtendObject obj = (WXAppExtendObject) msg.mediaObject;
            ToastUtils.showShort(this, obj.extInfo);
        }
    }
}
