/*
 * Hosts the whiteboard page and its JavaScript bridge, and starts the token request whose answer
 * yields the page's URL. onCreate stores the UCM server before requesting the token, then polls on
 * the main handler until RuntimeData has the URL. onActivityResult passes a picked image on to
 * cropping, then hands the cropped result to BgSetting for upload.
 */
package com.melderel.ev.whiteboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.melderel.ev.R;
import com.melderel.ev.RuntimeData;
import com.melderel.ev.utils.Utils;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.xwalk.core.XWalkView;

/**
 * The launcher: shows the whiteboard page for the call number in the Intent, fetched from the UCM
 * server (host:port) in the Intent, and a button that opens the background popup.
 */
public class WhiteBoardActivity extends Activity implements IJs2NativeInterface {
    public static final String EXTRA_UCM_SERVER = "ucmServer";
    public static final String EXTRA_CALL_NUMBER = "callNumber";

    private static Logger log = Logger.getLogger(WhiteBoardActivity.class);

    private XWalkView mWvWhiteBoard;
    private BgSetting bgSetting;
    /**
     * Created during construction on the main thread, so posted runnables run on the main looper
     * alongside the view.
     */
    private Handler handler = new Handler();

    /**
     * Checks again each second until the token answer has stored the whiteboard URL, then loads it.
     */
    private Runnable loadWhiteBoard = new Runnable() {
        @Override
        public void run() {
            String whiteBoardUrl = RuntimeData.getWhiteBoardUrl();
            if (whiteBoardUrl == null) {
                handler.postDelayed(this, 1000);
            } else {
                mWvWhiteBoard.load(whiteBoardUrl, null);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_white_board);
        mWvWhiteBoard = findViewById(R.id.white_board);
        JS2NativeUtil js2NativeUtil = JS2NativeUtil.getInstance(mWvWhiteBoard);
        js2NativeUtil.setJsCallListener(this);
        mWvWhiteBoard.addJavascriptInterface(js2NativeUtil, "android");

        View bgButton = findViewById(R.id.bg_button);
        bgSetting = new BgSetting(this, mWvWhiteBoard);
        bgSetting.setParentView(bgButton);
        bgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bgSetting.show();
            }
        });

        // Order matters: ApiClient builds its base URL from this server, so it must be set before
        // the request. The URL is cleared first so the poll never loads one left from an earlier
        // run. The flag is cleared so a failed token request may schedule its one-second retry.
        RuntimeData.setUcmServer(getIntent().getStringExtra(EXTRA_UCM_SERVER));
        RuntimeData.setWhiteBoardUrl(null);
        Utils.setAcsTokenTaskFlag(false);
        Utils.getAcsToken(getIntent().getStringExtra(EXTRA_CALL_NUMBER));
        handler.post(loadWhiteBoard);
    }

    @Override
    protected void onDestroy() {
        // Stops a pending token retry and the poll, so neither runs against this destroyed
        // activity's view.
        Utils.removeGetAcsTokenTask();
        handler.removeCallbacks(loadWhiteBoard);
        super.onDestroy();
    }

    @Override
    public void showBoard(String from) {
        mWvWhiteBoard.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideBoard() {
        mWvWhiteBoard.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or empty results are ignored.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        // Two steps: the gallery pick is passed on to cropping, and the crop's result is scaled,
        // uploaded and shown as the board background, as BgSettingTest traces.
        if (requestCode == BgSetting.REQUEST_CODE_FROM_GALLERY) {
            BgSetting.clipPhoto(data.getData());
        } else if (requestCode == BgSetting.REQUEST_CODE_CLIP_DONE) {
            try {
                BgSetting.saveAvatar(data, mWvWhiteBoard);
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }
}
