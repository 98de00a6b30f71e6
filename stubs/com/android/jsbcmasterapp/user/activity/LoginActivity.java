// Stand-in for the app's sign-in screen (started by class name from the lists and dialogs): a plain
// phone + password form against the stand-in API server. On success it stores the token (read by
// ApiRequest and Configs.isLogin) and the user's info, sends BaseFragment.USER_LOGIN_ACTION and
// returns RESULT_OK.
package com.android.jsbcmasterapp.user.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.jsbcmasterapp.Res;
import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.base.BaseFragment;
import com.android.jsbcmasterapp.model.me.UserInfoBean;
import com.android.jsbcmasterapp.utils.ToastUtils;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.Utils;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;

import org.json.JSONObject;

public class LoginActivity extends Activity {
    public EditText et_phone, et_password;
    public Button btn_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Utils.dip2px(this, 24);
        layout.setPadding(pad, pad, pad, pad);
        et_phone = new EditText(this);
        et_phone.setHint(Res.getStringID("policy_phone"));
        et_phone.setInputType(InputType.TYPE_CLASS_PHONE);
        et_password = new EditText(this);
        et_password.setHint(Res.getStringID("policy_password"));
        et_password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        btn_login = new Button(this);
        btn_login.setText(Res.getStringID("policy_login"));
        layout.addView(et_phone);
        layout.addView(et_password);
        layout.addView(btn_login);
        setContentView(layout);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                login(et_phone.getText().toString().trim(), et_password.getText().toString());
            }
        });
    }

    void login(String phone, String password) {
        JSONObject params = new JSONObject();
        try {
            params.put("phone", phone);
            params.put("password", password);
        } catch (Exception e) {
            return;
        }
        btn_login.setEnabled(false);
        ApiRequest.getInstace().postJsonCall(this, Urls.USER_LOGIN, params, false, new ApiRequest.OnResponeListener() {
            @Override
            public void onSuccess(final int status, final String response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        result(status, response);
                    }
                });
            }

            @Override
            public void onFailure(int status, String errorMsg) {
                onSuccess(status, null);
            }
        });
    }

    private void result(int status, String response) {
        btn_login.setEnabled(true);
        String message = getString(Res.getStringID("policy_login_failed"));
        try {
            JSONObject body = status == 0 && response != null ? new JSONObject(response) : null;
            if (body != null && body.optInt("code") == 200) {
                JSONObject data = body.getJSONObject("data");
                Utils.saveData(this, "token", data.getString("token"));
                Utils.saveData(this, "user_photo", data.optString("userPhoto", ""));
                Utils.saveData(this, "userName", data.optString("userName", ""));
                Utils.saveData(this, "phone", data.optString("phone", ""));
                MyApplication.userInfoBean = UserInfoBean.restore(this);
                LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BaseFragment.USER_LOGIN_ACTION));
                setResult(RESULT_OK);
                finish();
                return;
            }
            if (body != null && !body.isNull("message")) {
                message = body.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        ToastUtils.showToast(this, message);
    }
}
