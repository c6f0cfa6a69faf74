package com.melderel.ev.whiteboard;

import android.content.Intent;
import android.widget.Button;

import com.melderel.ev.R;
import com.melderel.ev.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric against the UCM server in -Ducm (host:port) for the call number
 * in -Dcall, and prints what the screen shows. Not part of the test run; the README has the command.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteBoardActivity.class)
                .putExtra(WhiteBoardActivity.EXTRA_UCM_SERVER, System.getProperty("ucm"))
                .putExtra(WhiteBoardActivity.EXTRA_CALL_NUMBER, System.getProperty("call"));
        WhiteBoardActivity activity = Robolectric.buildActivity(WhiteBoardActivity.class, intent).setup().get();
        XWalkView board = activity.findViewById(R.id.white_board);
        for (int i = 0; i < 100 && shadowOf(board).getLastLoadedUrl() == null; i++) {
            Thread.sleep(100);
            Wait.mainLooperFor(100);
        }
        System.out.println("whiteboard view loads: " + shadowOf(board).getLastLoadedUrl());
        System.out.println("button: " + ((Button) activity.findViewById(R.id.bg_button)).getText());
    }
}
