/*
 * Tests the home screen of AskPoliticsFragment against a StandIn server. It covers paging of the
 * latest list, the department tab, recovery through the offline page after the server goes away,
 * and the sign-in prompt on the mine tab. Its await is shared by the other tests in the package;
 * it idles the main looper without moving the clock.
 */
package com.android.jsbcmasterapp.policy;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskPoliticsFragmentTest {

    @After
    public void stop() {
        // Stops the server even when the test failed midway, including after the stop and restart
        // inside the test.
        StandIn.stop();
    }

    /**
     * Up to 500 rounds, each a 10 ms sleep for network threads followed by a looper idle, about 5
     * s in all. Unlike the detail tests' await, it runs only tasks already due and does not
     * advance the clock.
     */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    @Test
    public void homeListPagesAndDepartments() throws Exception {
        // Started inside the test rather than in a @Before, since the test stops it and restarts
        // it on the same port.
        int port = StandIn.start(0).getAddress().getPort();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ApiRequest.getInstace().init(activity.getApplication(), "http://" + StandIn.HOST + ":" + port + "/api/");
        final AskPoliticsFragment home = new AskPoliticsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();

        final XRecyclerView list = (XRecyclerView) home.latestFragment.getView().findViewById(R.id.xRecyclerView);
        // The first load gives 10 rows and loadMore adds one more page, for 20.
        await(() -> list.getAdapter().getItemCount() == 10);
        list.loadMore();
        await(() -> list.getAdapter().getItemCount() == 20);
        assertEquals(View.VISIBLE, home.getView().findViewById(R.id.linear_bar).getVisibility());

        home.getView().findViewById(R.id.tv_department).performClick();
        // departmentFragment is created on the first tab click, so both its existence and its 4
        // entries are awaited.
        await(() -> home.departmentFragment != null && home.departmentFragment.list.size() == 4);
        assertEquals("Transport Bureau", home.departmentFragment.list.get(0).name);

        // stand-in stopped: a pull down that starts on a row refreshes, and shows the offline page; its reload loads
        home.getView().findViewById(R.id.tv_latest).performClick();
        // Idling lets the switch back to the latest tab settle before the server goes away.
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.stop();
        // The drag starts 5 px into the first row and moves 30 px every 10 ms, 300 px over 110 ms
        // in all. That is enough for XRecyclerView to treat it as a pull to refresh.
        float x = list.getWidth() / 2f, y = list.getChildAt(0).getTop() + 5;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + i * 30, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + 300, 0));
        final View noNet = home.latestFragment.getView().findViewById(R.id.ll_no_net);
        await(() -> noNet.getVisibility() == View.VISIBLE);
        // The failed refresh leaves the list empty.
        assertEquals(0, list.getAdapter().getItemCount());
        // Restarting on the same port keeps the base URL given to ApiRequest valid for the reload.
        StandIn.start(port);
        noNet.findViewById(R.id.tv_reload).performClick();
        await(() -> list.getAdapter().getItemCount() == 10 && noNet.getVisibility() == View.GONE);

        // "mine" asks to sign in; its button opens the sign-in page
        home.getView().findViewById(R.id.tv_mine).performClick();
        // Lets the tab switch create mineFragment's view before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        View mine = home.mineFragment.getView();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.rl_unlogin).getVisibility());
        mine.findViewById(R.id.tv_login).performClick();
        assertEquals("com.android.jsbcmasterapp.user.activity.LoginActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
