/*
 * Covers SubmitQuestionActivity from sign-in to a stored question. openForm signs in, points the
 * API and the image upload URL at a StandIn server, and opens the form from AskPoliticsFragment's
 * ask button. fill types the text and picks two generated JPEGs through
 * MultiImageSelectorActivity, fed by a replaced media-store provider. asksWithTwoImages checks
 * that an empty title is refused and that the stored question has the right fields and photos and
 * heads the mine list. failedUploadIsReported sends uploads to an unreachable port and checks that
 * nothing is stored. The fragment is kept in home so its mine tab can be opened after submitting.
 */
package com.android.jsbcmasterapp.policy;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.jsbcmasterapp.R;
import com.android.jsbcmasterapp.user.activity.LoginActivity;
import com.android.jsbcmasterapp.utils.Urls;
import com.android.jsbcmasterapp.utils.retrofit.ApiRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;
import standin.ApiServer;
import standin.QiniuServer;
import standin.StandIn;

import static com.android.jsbcmasterapp.policy.AskPoliticsFragmentTest.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the start's graphics mode (NATIVE), where the picker's thumbnails are real decodes. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitQuestionActivityTest {

    @After
    public void stop() {
        StandIn.stop();
    }

    /**
     * Set by openForm; asksWithTwoImages opens its mine tab after submitting.
     */
    private AskPoliticsFragment home;

    /** Signed in through the sign-in page, the home page's ask button opens the form. */
    private SubmitQuestionActivity openForm(int storagePort) throws Exception {
        int port = StandIn.start(0).getAddress().getPort();
        ApiRequest.getInstace().init(RuntimeEnvironment.getApplication(), "http://" + StandIn.HOST + ":" + port + "/api/");
        // storagePort 0 sends uploads to the same server under /qiniu/up. Any other value names a
        // port the caller expects to be closed, and failedUploadIsReported passes 1.
        Urls.serverMap.put("qiniu", "http://" + StandIn.HOST + ":" + (storagePort == 0 ? port : storagePort) + "/qiniu/up");
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.et_phone.setText("13800000001");
        login.et_password.setText("123456");
        login.btn_login.performClick();
        // Finishing marks the sign-in as done, so the submitted question carries this phone.
        await(login::isFinishing);

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        home = new AskPoliticsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, home).commitNow();
        home.getView().findViewById(R.id.tv_ask).performClick();
        // The ask button only records the Intent; the form is built from it next.
        Intent open = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(SubmitQuestionActivity.class, open).setup().get();
    }

    /** Fills the form and picks two of the device's images (the media store's) in the picker. */
    private static void fill(SubmitQuestionActivity ask) throws Exception {
        ((EditText) ask.findViewById(R.id.et_title)).setText("Potholes on Jiefang Road");
        ((EditText) ask.findViewById(R.id.et_content)).setText("Two deep potholes near the school gate.");
        // Granted before the picker opens, since the picker reads the device's images through the
        // media store.
        shadowOf(ask.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        RecyclerView grid = (RecyclerView) ask.findViewById(R.id.images_recycle);
        // Position 0 of the form's image grid is the add tile; clicking it starts the picker for a
        // result.
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(ask).getNextStartedActivityForResult();
        assertEquals(MultiImageSelectorActivity.class.getName(), pick.intent.getComponent().getClassName());
        // Every media-store query returns this cursor, which has a single DATA column of file
        // paths.
        MatrixCursor media = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
        for (int i = 0; i < 2; i++) {
            // Each image is 2400 x 1800, wider than the 1280 limit checked later, so the upload
            // path must scale it down. The fill widths of 1200 and 1800 make the two files differ.
            BufferedImage image = new BufferedImage(2400, 1800, BufferedImage.TYPE_INT_RGB);
            image.getGraphics().setColor(i == 0 ? Color.ORANGE : Color.BLUE);
            image.getGraphics().fillRect(0, 0, 1200 + i * 600, 900);
            File file = new File(ask.getCacheDir(), "photo" + i + ".jpg");
            ImageIO.write(image, "jpg", file);
            media.addRow(new Object[]{file.getAbsolutePath()});
        }
        // Installs the provider for the media-store authority, so the picker's query receives the
        // cursor above.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return media; }
            public String getType(Uri uri) { return null; }
            public Uri insert(Uri uri, ContentValues values) { return null; }
            public int delete(Uri uri, String where, String[] args) { return 0; }
            public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        MultiImageSelectorActivity picker = Robolectric.buildActivity(MultiImageSelectorActivity.class, pick.intent).setup().get();
        // Idling lets the picker load the cursor and lay out its grid before its cells are
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < 2; i++) picker.grid.performItemClick(picker.grid.getChildAt(i), i, i);
        picker.btn_done.performClick();
        // Hands the picker's result code and data back to the form, as if the picker had returned.
        shadowOf(ask).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The two picked images plus the add tile.
        assertEquals(3, grid.getAdapter().getItemCount());
    }

    @Test
    public void asksWithTwoImages() throws Exception {
        final SubmitQuestionActivity ask = openForm(0);
        ask.findViewById(R.id.tv_submit).performClick();
        // With the form still empty, submitting must show the title prompt toast and keep the page
        // open.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        assertFalse(ask.isFinishing());

        fill(ask);
        ask.findViewById(R.id.tv_submit).performClick();
        await(ask::isFinishing);
        // The newest question is the last entry in ApiServer.questions.
        JsonObject question = ApiServer.questions.get(ApiServer.questions.size() - 1);
        assertEquals("Potholes on Jiefang Road", question.get("title").getAsString());
        assertEquals("13800000001", question.get("phone").getAsString());
        JsonArray photos = question.getAsJsonArray("photos");
        assertEquals(2, photos.size());
        for (int i = 0; i < 2; i++) {
            JsonObject photo = photos.get(i).getAsJsonObject();
            // QiniuServer.file looks up what was uploaded under that URL; null means the photo URL
            // was not produced by an upload.
            QiniuServer.Stored stored = QiniuServer.file(photo.get("url").getAsString());
            assertNotNull(stored);
            // A width in (0, 1280] shows that the 2400 px source was scaled down before upload.
            assertTrue(photo.get("width").getAsInt() > 0 && photo.get("width").getAsInt() <= 1280);
            try (InputStream in = new URL(photo.get("url").getAsString()).openStream()) {
                // Downloading the photo URL must return exactly the bytes that were stored.
                assertArrayEquals(stored.bytes, readAll(in));
            }
        }

        // "my questions" shows it first
        home.getView().findViewById(R.id.tv_mine).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        final RecyclerView mine = (RecyclerView) home.mineFragment.getView().findViewById(R.id.xRecyclerView);
        // Both the count and a laid-out first holder are awaited, since
        // findViewHolderForAdapterPosition returns null until layout.
        await(() -> mine.getAdapter().getItemCount() > 0 && mine.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Potholes on Jiefang Road", ((TextView) mine.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tv_question_title)).getText().toString());
    }

    /** The storage unreachable: the page says the images were not uploaded and stays; nothing is sent. */
    @Test
    public void failedUploadIsReported() throws Exception {
        // Port 1 is where the uploads are sent, so the upload fails while the API still works.
        SubmitQuestionActivity ask = openForm(1);
        // Counted before filling, so any question added by this submit would show up.
        int before = ApiServer.questions.size();
        fill(ask);
        ask.findViewById(R.id.tv_submit).performClick();
        await(() -> "The images could not be uploaded".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ask.isFinishing());
        assertEquals(before, ApiServer.questions.size());
    }

    /**
     * Copies the stream in 8 KiB chunks until read returns -1. A return of 0 would also stop it,
     * but read gives 0 only for an empty buffer.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
