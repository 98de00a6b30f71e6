/*
 * Receives WeChat Pay results and rebroadcasts them inside the app. onCreate and onNewIntent pass
 * the incoming intent to the WeChat API, which calls back onResp. A pay response becomes a local
 * broadcast whose action is built from the stored package name, and then the activity closes. The
 * lifecycle methods report to ActivityInfo for tracing.
 */
package quadenex.app.jsbc.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.android.jsbcmasterapp.utils.Utils;
import com.welvilio.agent.android.harvest.ActivityInfo;
import com.welvilio.agent.android.instrumentation.Instrumented;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

@Instrumented
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

private IWXAPI api;
	public String wx_pay_result;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityInfo.startTraceActivity(getClass().getName());
		super.onCreate(savedInstanceState);
		// The WeChat app id is read from stored data under the wxkey entry.
		api = WXAPIFactory.createWXAPI(this, Utils.obtainData(WXPayEntryActivity.this, "wxkey", null));
		// Listeners must register with LocalBroadcastManager for this exact action, e.g. a stored
		// package com.x gives com.x.wxpay.
		wx_pay_result = Utils.obtainData(this,"app_package",null) + ".wxpay";
		api.handleIntent(getIntent(), this);
		ActivityInfo.endTraceActivity(getClass().getName());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stores the new intent so getIntent matches what is handled, since the activity may be
		// reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq baseReq) {

	}

	@Override
	public void onResp(BaseResp baseResp) {
		// 5 为支付结果回调；code: 1 成功，0 错误，-2 取消
		if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			switch (baseResp.errCode) {
				case BaseResp.ErrCode.ERR_OK: {
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(wx_pay_result).putExtra("code", 1));
					break;
				}
				case BaseResp.ErrCode.ERR_COMM: {
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(wx_pay_result).putExtra("code", 0));
					break;
				}
				// Any other error code, cancel included, reports -2.
				default: {
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent(wx_pay_result).putExtra("code", -2));
				}
			}
			// Closes only after pay responses; other response types leave the activity open.
			finish();
		}
	}

	@Override
	public void finish() {
		super.finish();
		ActivityInfo.finishActivity(getClass().getName());
	}

	@Override
	public void onPause() {
		ActivityInfo.pauseActivity(getClass().getName());
		super.onPause();
	}

	@Override
	public void onResume() {
		// The class name is hard-coded here, so renaming the class or package means updating both
		// strings.
		ActivityInfo.resumeActivity("quadenex.app.jsbc" +
				".wxapi.WXPayEntryActivity", "android.app.Activity");
		super.onResume();
		ActivityInfo.endResumeTrace("quadenex.app.jsbc" +
				".wxapi.WXPayEntryActivity");
	}

	@Override
	public void onStart() {
		ActivityInfo.onStartTrace(getClass().getSimpleName());
		super.onStart();
		ActivityInfo.endStartTrace(getClass().getSimpleName());
	}

	@Override
	public void onStop() {
		super.onStop();
		ActivityInfo.stopActivity();
	}
}
