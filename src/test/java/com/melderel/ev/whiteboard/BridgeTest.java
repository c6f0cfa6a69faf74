/*
 * Checks both directions between native code and the whiteboard page. JS2NativeUtil calls made
 * from a non-main thread must reach the listener on the main thread, and each Native2JSUtil
 * command must load its own javascript: URL into the view. The view subclass records invalidate
 * calls in the same event list as the listener.
 */
package com.melderel.ev.whiteboard;

import android.os.Looper;

import com.melderel.ev.Wait;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    private final List<String> events = new ArrayList<>();
    private XWalkView view;

    @Before
    public void setUp() {
        view = new XWalkView(RuntimeEnvironment.getApplication()) {
            @Override
            public void invalidate() {
                events.add("invalidate");
            }
        };
        // Resets the bridge's static instance, so getInstance gives this test one built for this
        // view rather than one held from an earlier test.
        ReflectionHelpers.setStaticField(JS2NativeUtil.class, "instance", null);
    }

    @Test
    public void pageCallsReachTheListenerOnTheMainThread() throws Exception {
        JS2NativeUtil bridge = JS2NativeUtil.getInstance(view);
        bridge.setJsCallListener(new IJs2NativeInterface() {
            @Override
            public void showBoard(String from) {
                events.add("show " + from + " " + (Looper.myLooper() == Looper.getMainLooper()));
            }

            @Override
            public void hideBoard() {
                events.add("hide " + (Looper.myLooper() == Looper.getMainLooper()));
            }
        });
        // Calls come from a plain thread; join ensures all three are issued before the main looper
        // runs.
        Thread page = new Thread(new Runnable() {
            @Override
            public void run() {
                bridge.showBoard("page");
                bridge.hideBoard();
                bridge.invalidateWebView();
            }
        });
        page.start();
        page.join();
        // Drops anything recorded on the calling thread, so only what the main looper runs is
        // checked.
        events.clear();
        // At 99 ms, show and hide have run on the main thread but the invalidate has not; one more
        // millisecond runs it, so it is due 100 ms after the call.
        Wait.mainLooperFor(99);
        assertEquals(List.of("show  true", "hide true"), events);
        Wait.mainLooperFor(1);
        assertEquals(List.of("show  true", "hide true", "invalidate"), events);
    }

    @Test
    public void eachCommandLoadsItsJavascriptUrl() {
        // Each command replaces the view's last loaded URL, so each assertion checks only the call
        // just before it.
        Native2JSUtil js = Native2JSUtil.getInstance();
        js.changePencilColor(view, new PenColorMode(255, 128, 0));
        // The colour becomes a JSON-like string with alpha fixed at 1.
        assertEquals("javascript:changeColor('{\"r\":255, \"g\":128, \"b\":0,\"a\":1}')", shadowOf(view).getLastLoadedUrl());
        js.changeLineWidth(view, 6);
        assertEquals("javascript:lineWight(6)", shadowOf(view).getLastLoadedUrl());
        js.setMode2Pencil(view);
        assertEquals("javascript:pencil('pencil')", shadowOf(view).getLastLoadedUrl());
        js.setMode2NitePen(view);
        assertEquals("javascript:pencil('nitePen')", shadowOf(view).getLastLoadedUrl());
        js.setMode2Eraser(view);
        assertEquals("javascript:eraser()", shadowOf(view).getLastLoadedUrl());
        js.cleanWhiteBoard(view);
        assertEquals("javascript:clearProject()", shadowOf(view).getLastLoadedUrl());
        js.startWhiteBoard(view);
        assertEquals("javascript:startBoard()", shadowOf(view).getLastLoadedUrl());
        js.changeBackground(view, "black");
        assertEquals("javascript:changeBackground('black')", shadowOf(view).getLastLoadedUrl());
        // changeBackgroundCmd takes no name and selects the image background.
        js.changeBackgroundCmd(view);
        assertEquals("javascript:changeBackground('img')", shadowOf(view).getLastLoadedUrl());
        js.undoLastOperation(view);
        assertEquals("javascript:undoLastOperation()", shadowOf(view).getLastLoadedUrl());
        js.quit(view);
        assertEquals("javascript:disconnect()", shadowOf(view).getLastLoadedUrl());
        js.setHighDpiFlag(view);
        assertEquals("javascript:isHighDpiDevice('True')", shadowOf(view).getLastLoadedUrl());
    }
}
