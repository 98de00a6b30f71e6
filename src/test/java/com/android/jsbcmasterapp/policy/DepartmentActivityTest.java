/*
 * Opens DepartmentActivity for department d1 against a StandIn server. It checks that the list
 * holds the department's 7 questions and that the header shows the name, the counts and the rating
 * from the server's reply.
 */
package com.android.jsbcmasterapp.policy;

import android.content.Intent;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.jcodecraeer.xrecyclerview.XRecyclerView;
import com.willy.ratingbar.ScaleRatingBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DepartmentActivityTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    @Test
    public void departmentShowsRatingCountsAndQuestions() throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        // Must run before the activity is built, since its first request is made during setup.
        ApiRequest.getInstace().init(RuntimeEnvironment.getApplication(), "http://" + StandIn.HOST + ":" + port + "/api/");
        final DepartmentActivity activity = Robolectric.buildActivity(DepartmentActivity.class,
                new Intent().putExtra("id", "d1").putExtra("name", "Transport Bureau")).setup().get();
        final XRecyclerView list = (XRecyclerView) activity.findViewById(R.id.xRecyclerView);
        // 1 + 7: one row besides the 7 questions of d1. The header values below are read only
        // after this wait, once the reply has been bound.
        AskPoliticsFragmentTest.await(() -> list.getAdapter().getItemCount() == 1 + 7);
        assertEquals("Transport Bureau", ((TextView) activity.findViewById(R.id.tv_title)).getText().toString());
        // Received 7 equals the number of questions listed; 2 handled and 5 solved also add up to
        // 7.
        assertEquals("7", ((TextView) activity.findViewById(R.id.tv_received)).getText().toString());
        assertEquals("2", ((TextView) activity.findViewById(R.id.tv_handled)).getText().toString());
        assertEquals("5", ((TextView) activity.findViewById(R.id.tv_solved)).getText().toString());
        // The 0.01 tolerance allows for float rounding in the rating bar's stored value.
        assertEquals(4.5f, ((ScaleRatingBar) activity.findViewById(R.id.ratingBar)).getRating(), 0.01f);
    }
}
