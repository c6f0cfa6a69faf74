/*
 * Runs Utils against a MockWebServer set as the UCM server, with Robolectric shadows for Wi-Fi,
 * keyguard, process importance and toasts. The tests cover how the whiteboard URL is built from
 * the token answer, the one-second retry and its cancel flag, the version request, toast filtering
 * and file copying. Wait drives the main looper while OkHttp answers arrive from other threads.
 */
package com.melderel.ev.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.melderel.ev.R;
import com.melderel.ev.RuntimeData;
import com.melderel.ev.Wait;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.LinphoneManager;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Token body with distinct internal and external edge addresses, so each test can tell which
     * one the URL was built from.
     */
    private static final String TOKEN = "{\"acsJsonWebToken\":\"jwt1\",\"internalEdgeIp\":\"10.1.2.3\",\"externalEdgeIp\":\"203.0.113.9\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;

    @Before
    public void setUp() throws Exception {
        server = new MockWebServer();
        server.start();
        // Every request goes to the mock server; a test that needs a portless server name changes
        // this.
        RuntimeData.setUcmServer("127.0.0.1:" + server.getPort());
        RuntimeData.setWhiteBoardUrl(null);
        // Cleared before each test so a failed token request may schedule its retry, as the retry
        // tests need.
        Utils.setAcsTokenTaskFlag(false);
    }

    @After
    public void tearDown() throws Exception {
        // Cancels any retry left pending and undoes the internal-net test's proxy settings, so
        // neither leaks into the next test.
        Utils.removeGetAcsTokenTask();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Test
    public void tokenOnExternalNetUsesExternalEdgeAndUcmPort() throws Exception {
        server.enqueue(new MockResponse().setBody(TOKEN));
        Utils.getAcsToken("1001");
        Wait.until(() -> RuntimeData.getWhiteBoardUrl() != null);
        assertEquals("https://203.0.113.9:" + server.getPort() + "/acs/index.html?jwt=jwt1", RuntimeData.getWhiteBoardUrl());
        assertEquals("jwt1", RuntimeData.getAcsJsonWebToken());
        assertEquals("10.1.2.3", RuntimeData.getInternalEdgeIp());
        assertEquals("203.0.113.9", RuntimeData.getExternalEdgeIp());
        assertEquals("/api/acs/token?callNumber=1001", server.takeRequest().getPath());
    }

    @Test
    public void tokenOnInternalNetUsesInternalEdgeAndNoPortWithoutOne() throws Exception {
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        // A site-local Wi-Fi address makes the device count as inside the data center.
        shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.20"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        // A UCM server named without a port; the JVM's proxy settings bring its requests here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        // Because the server name has no port, the built URL carries none: just the internal edge
        // followed by /acs/index.html?jwt=jwt1.
        RuntimeData.setUcmServer("ucm.invalid");
        server.enqueue(new MockResponse().setBody(TOKEN));
        Utils.getAcsToken("1002");
        Wait.until(() -> RuntimeData.getWhiteBoardUrl() != null);
        assertEquals("https://10.1.2.3/acs/index.html?jwt=jwt1", RuntimeData.getWhiteBoardUrl());
    }

    @Test
    public void tokenErrorClearsValuesAndRetriesAfterOneSecond() throws Exception {
        // Stale values that the failed response must clear.
        RuntimeData.setAcsJsonWebToken("old");
        RuntimeData.setInternalEdgeIp("old");
        RuntimeData.setExternalEdgeIp("old");
        RuntimeData.setWhiteBoardUrl("old");
        server.enqueue(new MockResponse().setResponseCode(500));
        server.enqueue(new MockResponse().setBody(TOKEN));
        Utils.getAcsToken("1003");
        // The error schedules one retry due 1000 ms later, and by then all four values are already
        // null.
        assertEquals(1000, Wait.untilScheduled());
        assertNull(RuntimeData.getAcsJsonWebToken());
        assertNull(RuntimeData.getInternalEdgeIp());
        assertNull(RuntimeData.getExternalEdgeIp());
        assertNull(RuntimeData.getWhiteBoardUrl());
        // Advancing the looper one second fires the retry, which receives the queued token, so the
        // server sees two requests.
        Wait.mainLooperFor(1000);
        Wait.until(() -> RuntimeData.getWhiteBoardUrl() != null);
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void noRetryAfterRemoveGetAcsTokenTaskUntilFlagCleared() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        Utils.getAcsToken("1004");
        Wait.untilScheduled();
        // After removal, the pending retry never fires, even with five seconds of looper time:
        // still one request.
        Utils.removeGetAcsTokenTask();
        Wait.mainLooperFor(5000);
        assertEquals(1, server.getRequestCount());

        // A failure that arrives after the removal schedules nothing either.
        RuntimeData.setWhiteBoardUrl("old");
        // With the server down, the request fails at connection. The values are still cleared, but
        // because removal set the flag, nothing is scheduled; the 200 ms sleep gives any late post
        // time to appear.
        server.shutdown();
        Utils.getAcsToken("1004");
        Wait.until(() -> RuntimeData.getWhiteBoardUrl() == null);
        Thread.sleep(200);
        assertTrue(shadowOf(android.os.Looper.getMainLooper()).getNextScheduledTaskTime().isZero());

        // Clearing the flag is what lets failures schedule retries again.
        Utils.setAcsTokenTaskFlag(false);
        Utils.getAcsToken("1004");
        assertEquals(1000, Wait.untilScheduled());
    }

    @Test
    public void ucmVersionIsStoredAndEmptyOnError() throws Exception {
        server.enqueue(new MockResponse().setBody("{\"version\":\"1.0.12\"}"));
        Utils.getUcmVersion();
        Wait.until(() -> "1.0.12".equals(RuntimeData.getUcmVersion()));
        assertEquals("/api/version", server.takeRequest().getPath());

        // An error response stores an empty version instead of keeping the old one.
        server.enqueue(new MockResponse().setResponseCode(404));
        Utils.getUcmVersion();
        Wait.until(() -> "".equals(RuntimeData.getUcmVersion()));
    }

    @Test
    public void versionIsTheManifestVersionName() {
        // Read from the test manifest's version name.
        assertEquals("1.0", Utils.getVersion());
    }

    @Test
    public void eachToastFormShowsItsText() throws Exception {
        Utils.showToast(app, R.string.white);
        assertEquals("White", ShadowToast.getTextOfLatestToast());
        Utils.showToast(app, "plain");
        assertEquals("plain", ShadowToast.getTextOfLatestToast());
        Utils.showToastWithCustomLayout(app, "custom");
        TextView message = ShadowToast.getLatestToast().getView().findViewById(R.id.message);
        assertEquals("custom", message.getText().toString());
        // The thread variants post the toast back, so the test waits while running the main
        // looper.
        Utils.showToastInNewThread(app, R.string.black);
        Wait.until(() -> "Black".equals(ShadowToast.getTextOfLatestToast()));
        Utils.showToastInNewThread(app, "threaded");
        Wait.until(() -> "threaded".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void toastsAreDroppedWhenLockedInBackgroundOrDuringACall() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setKeyguardLocked(true);
        Utils.showToast(app, "locked");
        Utils.showToastInNewThread(app, "locked");
        shadowOf(keyguard).setKeyguardLocked(false);

        LinphoneManager.getLc().setCallsNb(1);
        try {
            Utils.showToast(app, R.string.white);
            // Zero toasts here confirms that the locked showToast and the in-call resource-id
            // toast were both dropped.
            assertEquals(0, ShadowToast.shownToastCount());
            Utils.showToast(app, "in call");
            assertEquals("in call", ShadowToast.getTextOfLatestToast());
        } finally {
            LinphoneManager.getLc().setCallsNb(0);
        }

        // In the background neither form shows, so the only toast counted is the in-call string
        // one.
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        Utils.showToast(app, "background");
        Utils.showToastWithCustomLayout(app, "background");
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void foregroundOnlyWhileTheProcessIsForeground() {
        // By default the process counts as foreground; a cached importance makes it background.
        assertTrue(Utils.isForground());
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        assertFalse(Utils.isForground());
    }

    @Test
    public void copyFileCopiesAndFailsOnMissingSource() throws Exception {
        File src = new File(app.getCacheDir(), "src.bin");
        File dst = new File(app.getCacheDir(), "dst.bin");
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        // The longer existing target proves the copy truncates: five bytes become exactly the
        // three copied.
        Files.write(dst.toPath(), new byte[] {9, 9, 9, 9, 9});
        assertTrue(Utils.copyFile(src, dst));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));
        // A missing source returns false instead of throwing.
        assertFalse(Utils.copyFile(new File(app.getCacheDir(), "none"), dst));
    }

    /**
     * Replaces the process list with one entry for this package at the given importance, which the
     * foreground check then reads.
     */
    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = app.getPackageName();
        info.importance = importance;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(info));
    }
}
