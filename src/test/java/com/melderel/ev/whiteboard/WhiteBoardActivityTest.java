/*
 * Runs WhiteBoardActivity under Robolectric against a MockWebServer standing in for the UCM
 * server, whose host and port reach the activity through EXTRA_UCM_SERVER together with
 * EXTRA_CALL_NUMBER. The test expects a token request first, then the whiteboard page loaded from
 * the reply's external edge and token, with the JS2NativeUtil singleton bound as "android" so a
 * page call can hide the board. It then walks the background flow (button, popup upload, image
 * pick, crop) and expects a PUT upload followed by a javascript: call that changes the page
 * background.
 */
package com.melderel.ev.whiteboard;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.melderel.ev.R;
import com.melderel.ev.Wait;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WhiteBoardActivityTest {
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        // Clears JS2NativeUtil's static singleton so no instance left by an earlier test in the
        // same JVM is the one compared below.
        ReflectionHelpers.setStaticField(JS2NativeUtil.class, "instance", null);
        server = new MockWebServer();
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void startLoadsTheWhiteboardAndUploadsAPickedBackground() throws Exception {
        // The only queued reply answers the token call; the expected URL below takes its host from
        // externalEdgeIp and its jwt from acsJsonWebToken, not from internalEdgeIp.
        server.enqueue(new MockResponse().setBody("{\"acsJsonWebToken\":\"jwt1\",\"internalEdgeIp\":\"10.1.2.3\",\"externalEdgeIp\":\"203.0.113.9\"}"));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteBoardActivity.class)
                .putExtra(WhiteBoardActivity.EXTRA_UCM_SERVER, "127.0.0.1:" + server.getPort())
                .putExtra(WhiteBoardActivity.EXTRA_CALL_NUMBER, "1001");
        ActivityController<WhiteBoardActivity> controller = Robolectric.buildActivity(WhiteBoardActivity.class, intent).setup();
        WhiteBoardActivity activity = controller.get();
        XWalkView board = activity.findViewById(R.id.white_board);
        String url = "https://203.0.113.9:" + server.getPort() + "/acs/index.html?jwt=jwt1";
        // The page loads only after the token reply arrives, so the check repeats, running the
        // main looper between tries, until the view's last loaded URL matches.
        Wait.until(() -> {
            Wait.mainLooperFor(1000);
            return url.equals(shadowOf(board).getLastLoadedUrl());
        });
        // takeRequest returns requests in arrival order, so this is the first one and carries the
        // call number from the intent.
        assertEquals("/api/acs/token?callNumber=1001", server.takeRequest().getPath());
        assertSame(JS2NativeUtil.getInstance(null), shadowOf(board).getJavascriptInterface("android"));
        JS2NativeUtil.getInstance(null).hideBoard();
        // hideBoard's change reaches the view only once pending main-thread work has run.
        Wait.mainLooperFor(0);
        assertEquals(View.INVISIBLE, board.getVisibility());

        activity.findViewById(R.id.bg_button).performClick();
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.upload_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The same 640x480 file is returned both as the picked image and as the crop result.
        Uri picked = Uri.fromFile(BgSettingTest.imageFile(activity.getCacheDir(), 640, 480));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        // Queued before the crop result is delivered, because that result triggers the upload;
        // takeRequest then blocks until the PUT arrives.
        server.enqueue(new MockResponse());
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals("PUT", server.takeRequest().getMethod());
        Wait.until(() -> "javascript:changeBackground('img')".equals(shadowOf(board).getLastLoadedUrl()));
        controller.destroy();
    }
}
