/*
 * Tests AskPoliticsDetailActivity under Robolectric against a local server from StandIn, whose
 * port is passed to ApiRequest before each test; the server is stopped after each test. Each test
 * opens a question either through an Intent carrying globalId and status or through a row of
 * AskPoliticsFragment's list. It then polls with await until the network replies have reached the
 * views, and checks titles, photos, likes, ratings, comments and replies. Tests that need an
 * account call signIn first, so that the detail page sees the sign-in done by LoginActivity.
 * Checks on ApiServer and QuestionServer read the server-side lists that the app's requests
 * changed.
 */
package com.android.jsbcmasterapp.policy;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.activity.common.CommentListActivity;
import com.android.jsbcmasterapp.user.activity.LoginActivity;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.android.jsbcmasterapp.view.CommentDialog;
import com.android.jsbcmasterapp.view.ReplyDialog;
import com.google.gson.JsonElement;
import com.jcodecraeer.xrecyclerview.XRecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.ApiServer;
import standin.QuestionServer;
import standin.StandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AskPoliticsDetailTest {

    /**
     * Port this run's server is bound to; every request URL is built from it, and
     * rowFromHomeOpensQuestionWithItsFields rewrites photo URLs from StandIn.PORT to it.
     */
    private int port;

    /**
     * Runs before every test: it pauses the choreographer, starts a server and points ApiRequest's
     * base URL at that server's /api/ path, so every request a test makes reaches it.
     */
    @Before
    public void start() throws Exception {
        // frames every 16 ms of the looper's clock, so the agent's frame watch cannot keep the looper busy
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // StandIn.start(0) returns the server, and its bound address gives the port used in the
        // base URL below.
        port = StandIn.start(0).getAddress().getPort();
        // The base URL must end in /api/ with the port just read; a test that started its own
        // server on another port would have to call init again.
        ApiRequest.getInstace().init(RuntimeEnvironment.getApplication(), "http://" + StandIn.HOST + ":" + port + "/api/");
    }

    @After
    public void stop() {
        // Runs after every test, including a failing one, so the next test's start does not meet
        // the previous server.
        StandIn.stop();
    }

    /**
     * Polls done up to 500 times, about 5 s of sleeping in all. Each round sleeps 10 ms of real
     * time so network threads can answer, then advances the main looper's clock by 16 ms so that
     * posted callbacks, delayed posts and frames run. The final assertTrue fails the test if done
     * is still false after the last round.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            // idleFor moves the clock rather than just running due tasks; with the choreographer
            // paused, moving the clock is what delivers frames and delayed posts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
        assertTrue(done.call());
    }

    /**
     * Signs in through the real LoginActivity with the given phone and a fixed password. Finishing
     * the page is taken as the sign-in having succeeded; if it never finishes, await fails the
     * test.
     */
    static void signIn(String phone) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.et_phone.setText(phone);
        login.et_password.setText("123456");
        login.btn_login.performClick();
        await(login::isFinishing);
    }

    /** Opens question globalId the way a list row does, and waits for its detail. */
    static AskPoliticsDetailActivity open(String globalId, int status) throws Exception {
        // status travels as an extra beside globalId; the tests pass 1 or 6, and leaving the page
        // behaves differently for status 1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AskPoliticsDetailActivity.class)
                .putExtra("globalId", globalId).putExtra("status", status);
        AskPoliticsDetailActivity activity = Robolectric.buildActivity(AskPoliticsDetailActivity.class, intent).setup().get();
        // The title is filled only once the detail reply has been bound, so a non-empty title
        // marks the page as loaded.
        await(() -> text(activity, R.id.tv_title).length() > 0);
        return activity;
    }

    /**
     * Reads a TextView's text. It throws ClassCastException if id names another view type and
     * NullPointerException if the layout lacks the id.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Follows the user's path: the home fragment's latest list loads from the server, the first
     * row is bound by hand and clicked, and the Intent it starts opens the detail page.
     */
    @Test
    public void rowFromHomeOpensQuestionWithItsFields() throws Exception {
        // the data's photo addresses name the stand-in's usual port, this run's stand-in has its own
        for (JsonElement photo : ApiServer.questions.get(0).getAsJsonArray("photos")) {
            String url = photo.getAsJsonObject().get("url").getAsString();
            // Only the ":PORT/" part is replaced, so a URL naming any other port is left
            // unchanged.
            photo.getAsJsonObject().addProperty("url", url.replace(":" + StandIn.PORT + "/", ":" + port + "/"));
        }
        FragmentActivity home = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        AskPoliticsFragment fragment = new AskPoliticsFragment();
        // commitNow attaches the fragment at once, so latestFragment has a view for the next line.
        home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        XRecyclerView list = (XRecyclerView) fragment.latestFragment.getView().findViewById(R.id.xRecyclerView);
        await(() -> list.getAdapter().getItemCount() > 0);
        // The adapter's own createViewHolder and bindViewHolder give a bound row without waiting
        // for the RecyclerView to lay out.
        RecyclerView.ViewHolder row = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(0));
        list.getAdapter().bindViewHolder(row, 0);
        row.itemView.performClick();
        // The click only records the started Intent in Robolectric. Building the activity from
        // that Intent checks that the row passes the extras the detail page reads.
        Intent intent = shadowOf(home).getNextStartedActivity();
        AskPoliticsDetailActivity activity = Robolectric.buildActivity(AskPoliticsDetailActivity.class, intent).setup().get();
        await(() -> text(activity, R.id.tv_title).length() > 0);

        assertEquals("Bus route 12 stops too early", text(activity, R.id.tv_title));
        assertEquals("Li Ming", text(activity, R.id.tv_userName));
        assertEquals("2025-12-06 13:46", text(activity, R.id.tv_time));
        assertEquals("Traffic", text(activity, R.id.tv_category));
        assertEquals("Suggestion", text(activity, R.id.tv_type));
        assertTrue(text(activity, R.id.tv_content).startsWith("Residents ask: bus route 12"));
        // its two photos, served by the storage
        android.view.ViewGroup images = (android.view.ViewGroup) activity.findViewById(R.id.ll_images);
        // One child per entry in the first question's photos array.
        assertEquals(2, images.getChildCount());
        // The drawables appear only after both images have been fetched from the rewritten URLs,
        // which is why the port rewrite above is needed.
        await(() -> ((ImageView) images.getChildAt(0).findViewById(R.id.iv_image)).getDrawable() != null
                && ((ImageView) images.getChildAt(1).findViewById(R.id.iv_image)).getDrawable() != null);
        // Both this item count and the count text below come from the server's reply for this
        // question.
        assertEquals(3, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("3", text(activity, R.id.prisednum_tv));
    }

    /**
     * Leaving question 1002, opened with status 1, must finish the page and send a local broadcast
     * whose first action extra is 109.
     */
    @Test
    public void leavingQuestionOfStatusOneRefreshesLists() throws Exception {
        List<Integer> actions = new ArrayList<>();
        // The receiver is registered before the page opens, so no broadcast sent along the way is
        // missed; a missing action extra is recorded as 0.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getIntExtra("action", 0));
            }
        }, new IntentFilter("com.android.jsbcmasterapp.localbroadcast_action"));
        AskPoliticsDetailActivity activity = open("1002", 1);
        activity.onBackPressed();
        // LocalBroadcastManager delivers sendBroadcast through a main-thread handler, so await's
        // looper idling is what runs onReceive.
        await(() -> !actions.isEmpty());
        assertTrue(activity.isFinishing());
        assertEquals(109, (int) actions.get(0));
    }

    /**
     * Signs in with the phone of the account the test treats as the question's owner, then rates
     * question 1001 with 4. A freshly opened page must then show the stored 4 as an indicator-only
     * bar, show the score text and hide the submit button, which proves the rating was stored on
     * the server rather than only drawn.
     */
    @Test
    public void ownerRatesAndRatingStays() throws Exception {
        signIn("13800000001");
        AskPoliticsDetailActivity activity = open("1001", 6);
        View submit = activity.findViewById(R.id.tv_submit);
        assertEquals(View.VISIBLE, submit.getVisibility());
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(4);
        submit.performClick();
        // The button hides only after the server has accepted the rating.
        await(() -> submit.getVisibility() == View.GONE);

        AskPoliticsDetailActivity again = open("1001", 6);
        // The score text is set from the stored rating; the checks that follow show the bar locked
        // once a rating exists.
        await(() -> "满意".equals(text(again, R.id.tv_score)));
        assertEquals(4f, ((RatingBar) again.findViewById(R.id.ratingBar)).getRating(), 0.01f);
        assertTrue(((RatingBar) again.findViewById(R.id.ratingBar)).isIndicator());
        assertEquals(View.GONE, again.findViewById(R.id.tv_submit).getVisibility());
    }

    /**
     * Question 1003 starts with no likes, so its count view is hidden. One click must show 1, and
     * a newly opened page must also show 1, which proves the like was stored.
     */
    @Test
    public void likeRaisesCountByOne() throws Exception {
        AskPoliticsDetailActivity activity = open("1003", 6);
        View count = activity.findViewById(R.id.prisednum_tv);
        assertEquals(View.GONE, count.getVisibility());
        activity.findViewById(R.id.prisedbtn).performClick();
        await(() -> "1".equals(text(activity, R.id.prisednum_tv)) && count.getVisibility() == View.VISIBLE);
        assertEquals("1", text(open("1003", 6), R.id.prisednum_tv));
    }

    /**
     * The detail page shows 3 of the question's comments, while CommentListActivity shows all 5.
     * Replying while signed out starts LoginActivity; after signIn the same tap opens ReplyDialog.
     * The sent reply must appear first in the detail list and raise the full list to 6.
     */
    @Test
    public void commentsMoreAndReplyAddsComment() throws Exception {
        AskPoliticsDetailActivity activity = open("1001", 6);
        ListView comments = (ListView) activity.findViewById(R.id.list_comment);
        await(() -> comments.getAdapter() != null);
        assertEquals(3, comments.getAdapter().getCount());
        // replying asks to sign in first
        activity.findViewById(R.id.reply_edittext).performClick();
        // Only the class of the started Intent is checked; the sign-in page itself is not run
        // here.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        activity.findViewById(R.id.morereply_tv).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        // Built from the Intent that the "more" tap started, so it queries the same question.
        CommentListActivity all = Robolectric.buildActivity(CommentListActivity.class, more).setup().get();
        ListView allList = (ListView) all.findViewById(R.id.list_comment);
        await(() -> allList.getAdapter().getCount() == 5);

        signIn("13800000003");
        activity.findViewById(R.id.reply_edittext).performClick();
        // getLatestDialog returns the dialog the tap just showed; the cast fails if any other
        // dialog type opened.
        ReplyDialog reply = (ReplyDialog) ShadowDialog.getLatestDialog();
        reply.et_reply.setText("Night buses would help too.");
        reply.findViewById(R.id.tv_send).performClick();
        // Both the dialog closing and the new text at row 0 are awaited, since the list reloads
        // only after the server replies.
        await(() -> !reply.isShowing() && ((TextView) comments.getAdapter().getView(0, null, comments)
                .findViewById(R.id.tv_content)).getText().toString().equals("Night buses would help too."));
        // A new list built from the same Intent reads the server again, so the count of 6 includes
        // the stored reply.
        CommentListActivity allAgain = Robolectric.buildActivity(CommentListActivity.class, more).setup().get();
        await(() -> ((ListView) allAgain.findViewById(R.id.list_comment)).getAdapter().getCount() == 6);
    }

    /**
     * Signs in as the author of the first comment on question 1001. Another user's comment sheet
     * offers like, reply and report but no delete; her own sheet offers delete, and deleting
     * removes the comment and its replies on the server.
     */
    @Test
    public void commentSheetShowsRepliesAndAuthorDeletes() throws Exception {
        signIn("13800000002");
        AskPoliticsDetailActivity activity = open("1001", 6);
        ListView comments = (ListView) activity.findViewById(R.id.list_comment);
        await(() -> comments.getAdapter() != null);

        // someone else's comment: like, reply, report, no delete
        comments.getAdapter().getView(1, null, comments).performClick();
        // Clicking row 1 opens a comment sheet, held here as a plain Dialog; its fields are filled
        // once its data arrives.
        Dialog other = ShadowDialog.getLatestDialog();
        // Waiting on the nickname marks the sheet as loaded before its buttons are checked.
        await(() -> ((TextView) other.findViewById(R.id.nickname)).getText().toString().equals("Li Ming"));
        assertEquals(View.VISIBLE, other.findViewById(R.id.tv_report).getVisibility());
        assertEquals(View.GONE, other.findViewById(R.id.tv_delete).getVisibility());
        other.findViewById(R.id.ll_dianzan).performClick();
        // The like count moves from empty or zero to 1 only after the server replies.
        await(() -> ((TextView) other.findViewById(R.id.tv_prise)).getText().toString().equals("1"));
        other.findViewById(R.id.reply_edittext).performClick();
        ReplyDialog reply = (ReplyDialog) ShadowDialog.getLatestDialog();
        reply.et_reply.setText("Weekends too, I hope.");
        reply.findViewById(R.id.tv_send).performClick();
        ListView otherReplies = (ListView) other.findViewById(R.id.listview_comment_dialog);
        // 1 + 1: one row besides the replies, plus the single reply this comment now has.
        await(() -> otherReplies.getAdapter().getCount() == 1 + 1);
        other.findViewById(R.id.tv_report).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((android.view.ViewGroup) report.findViewById(R.id.ll_reasons)).getChildAt(0).performClick();
        await(() -> !report.isShowing());
        // QuestionServer.reports holds the request bodies; the comment reported from row 1 has id
        // c4.
        assertEquals("c4", QuestionServer.reports.get(0).get("commentId").getAsString());
        other.dismiss();

        // her own comment with its two replies; she deletes it
        comments.getAdapter().getView(0, null, comments).performClick();
        CommentDialog sheet = (CommentDialog) ShadowDialog.getLatestDialog();
        ListView replies = (ListView) sheet.findViewById(R.id.listview_comment_dialog);
        // 1 + 2: one row besides the two replies stored under this comment.
        await(() -> replies.getAdapter() != null && replies.getAdapter().getCount() == 1 + 2);
        assertEquals("Good news for the night shift workers.", ((TextView) sheet.findViewById(R.id.tv_content)).getText().toString());
        // Delete is shown only on the signed-in user's own comment, as the GONE check on the other
        // sheet shows.
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.tv_delete).getVisibility());
        sheet.findViewById(R.id.tv_delete).performClick();
        await(() -> !sheet.isShowing());
        // After the delete, the next comment moves up to row 0.
        assertEquals("Will weekends be covered too?", ((TextView) comments.getAdapter().getView(0, null, comments)
                .findViewById(R.id.tv_content)).getText().toString());
        // Comments whose parentId is empty count as top level, and 4 of them remain.
        assertEquals(4, QuestionServer.comments.stream().filter(c -> c.get("parentId").getAsString().isEmpty()).count());
        // No stored comment may still have parentId c5, so the delete must also remove the replies
        // under c5.
        assertFalse(QuestionServer.comments.stream().anyMatch(c -> c.get("parentId").getAsString().equals("c5")));
    }

    /**
     * The category label starts QuestionDetailActivity. That page takes the category name as its
     * title and lists the 7 questions the server holds for it.
     */
    @Test
    public void categoryLabelOpensQuestionsOfThatCategory() throws Exception {
        AskPoliticsDetailActivity activity = open("1001", 6);
        activity.findViewById(R.id.tv_category).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(QuestionDetailActivity.class.getName(), intent.getComponent().getClassName());
        QuestionDetailActivity list = Robolectric.buildActivity(QuestionDetailActivity.class, intent).setup().get();
        assertEquals("Traffic", text(list, R.id.tv_title));
        XRecyclerView questions = (XRecyclerView) list.findViewById(R.id.xRecyclerView);
        await(() -> questions.getAdapter().getItemCount() == 7);
    }
}
