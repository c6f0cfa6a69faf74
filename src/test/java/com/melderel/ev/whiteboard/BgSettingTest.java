/*
 * Exercises BgSetting's popup, its gallery and crop intents, the scaling of picked images, and the
 * upload that names each JPEG by its MD5 and then switches the board to the image background. A
 * bare Activity hosts an XWalkView whose last loaded URL shows which page command ran. A
 * MockWebServer set as the UCM server receives the uploads.
 */
package com.melderel.ev.whiteboard;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.melderel.ev.R;
import com.melderel.ev.RuntimeData;
import com.melderel.ev.Wait;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BgSettingTest {
    private Activity activity;
    private XWalkView view;
    private BgSetting bgSetting;
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new XWalkView(activity);
        activity.setContentView(view);
        bgSetting = new BgSetting(activity, view);
        // The popup is anchored to the board view itself, since this bare activity has no button.
        bgSetting.setParentView(view);
        server = new MockWebServer();
        server.start();
        RuntimeData.setUcmServer("127.0.0.1:" + server.getPort());
        // Uploads send this token as their jwt query parameter, which the upload path check relies
        // on.
        RuntimeData.setAcsJsonWebToken("jwt1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void popupButtonsChangeTheBackgroundOrOpenTheGallery() {
        bgSetting.show();
        assertTrue(bgSetting.isShowing());
        View popup = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        // Colour buttons send their command and leave the popup open; upload opens the image
        // picker with the gallery request code and closes it.
        popup.findViewById(R.id.white_button).performClick();
        assertEquals("javascript:changeBackground('white')", shadowOf(view).getLastLoadedUrl());
        popup.findViewById(R.id.black_button).performClick();
        assertEquals("javascript:changeBackground('black')", shadowOf(view).getLastLoadedUrl());
        assertTrue(bgSetting.isShowing());

        popup.findViewById(R.id.upload_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(BgSetting.REQUEST_CODE_FROM_GALLERY, pick.requestCode);
        assertFalse(bgSetting.isShowing());

        bgSetting.show();
        bgSetting.dismiss();
        assertFalse(bgSetting.isShowing());
    }

    @Test
    public void croppedImageIsScaledUploadedAndShown() throws Exception {
        // A 1920x1080 PNG file on disk serves as the picked image.
        Uri picked = Uri.fromFile(imageFile(activity.getCacheDir(), 1920, 1080));
        BgSetting.clipPhoto(picked);
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(picked, crop.intent.getData());
        assertTrue(crop.intent.getBooleanExtra("return-data", false));
        assertEquals(BgSetting.REQUEST_CODE_CLIP_DONE, crop.requestCode);

        server.enqueue(new MockResponse());
        // takeRequest blocks until the upload arrives. Its name is recomputed as the zero-padded
        // 32-digit hex MD5 of exactly the bytes sent.
        BgSetting.saveAvatar(new Intent().setData(picked), view);
        RecordedRequest upload = server.takeRequest();
        byte[] jpeg = upload.getBody().readByteArray();
        String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(jpeg)));
        assertEquals("/api/background/" + md5 + "?jwt=jwt1", upload.getPath());
        // The background change reaches the view later, so the test waits while driving the main
        // looper.
        Wait.until(() -> "javascript:changeBackground('img')".equals(shadowOf(view).getLastLoadedUrl()));
    }

    @Test
    public void failedUploadStillSwitchesTheBoardToTheImage() throws Exception {
        // A 500 answer is not retried, and the board still switches to the image.
        server.enqueue(new MockResponse().setResponseCode(500));
        BgSetting.saveAvatar(new Intent().setData(Uri.fromFile(imageFile(activity.getCacheDir(), 200, 100))), view);
        Wait.until(() -> "javascript:changeBackground('img')".equals(shadowOf(view).getLastLoadedUrl()));
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void onlyTheLongerSideOverTheLimitScalesTheImage() throws Exception {
        // Traced sizes: landscape 1920x1080 comes back at a quarter per side (480x270), while
        // portrait 1080x1920 and square 1000x1000 come back at half per side (540x960 and
        // 500x500).
        assertSize(480, 270, BgSetting.compressImageFile(Uri.fromFile(imageFile(activity.getCacheDir(), 1920, 1080))));
        assertSize(540, 960, BgSetting.compressImageFile(Uri.fromFile(imageFile(activity.getCacheDir(), 1080, 1920))));
        assertSize(500, 500, BgSetting.compressImageFile(Uri.fromFile(imageFile(activity.getCacheDir(), 1000, 1000))));
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        // Compares both sides as one string, so a failure shows the whole size.
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    /**
     * Writes a solid-colour PNG of the given size into the directory and returns it for use as a
     * file Uri. Files are named by size, so equal sizes reuse one file.
     */
    static File imageFile(File dir, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(30, 90, 168));
        File file = new File(dir, width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
