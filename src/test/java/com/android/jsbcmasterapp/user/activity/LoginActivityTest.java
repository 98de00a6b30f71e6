/*
 * Drives LoginActivity against the StandIn server. Typing a phone number and password and clicking
 * login must finish the activity with RESULT_OK, mark the user as logged in and fill
 * MyApplication.userInfoBean. It then checks that the stored login lets HomBiz.allPoliticsQuestion
 * fetch that user's questions.
 */
package com.android.jsbcmasterapp.user.activity;

import android.app.Activity;

import com.android.jsbcmasterapp.application.MyApplication;
import com.android.jsbcmasterapp.model.NewsListBean;
import com.android.jsbcmasterapp.model.home.HomBiz;
import com.android.jsbcmasterapp.policy.AskPoliticsFragmentTest;
import com.android.jsbcmasterapp.utils.Configs;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    @Test
    public void signInStoresTokenAndOpensMyQuestions() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        final LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Needs the activity's Application, so it runs after the activity is built.
        ApiRequest.getInstace().init(activity.getApplication(), "http://" + StandIn.HOST + ":" + port + "/api/");
        assertFalse(Configs.isLogin(activity));
        activity.et_phone.setText("13800000002");
        activity.et_password.setText("123456");
        activity.btn_login.performClick();
        // Waits, with the polling helper of AskPoliticsFragmentTest, until the activity is
        // finishing, the sign that the login reply was handled.
        AskPoliticsFragmentTest.await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(Configs.isLogin(activity));
        assertEquals("Wang Fang", MyApplication.userInfoBean.userName);

        final List<NewsListBean> mine = new ArrayList<>();
        // The callback appends every batch it gets, and the wait below ends on the first non-empty
        // one. ApiRequestTest gets 9 items for the same arguments 2, 0, 10.
        HomBiz.getInstance().allPoliticsQuestion(activity, 2, 0, 10, (code, msg, data) -> mine.addAll(data));
        AskPoliticsFragmentTest.await(() -> !mine.isEmpty());
        assertEquals("Street lights out on Zhongshan Road", mine.get(0).title);
        assertEquals(9, mine.size());
    }
}
