/*
 * Receives calls from the whiteboard page's JavaScript and reposts each one through a Handler
 * bound to the thread that created the singleton. The listener and the view invalidation therefore
 * run there, not on the calling thread. The singleton keeps the XWalkView from the first
 * getInstance call, and later calls ignore their argument. setJsCallListener must be called before
 * the page calls showBoard or hideBoard, because the runnables use the listener without a null
 * check.
 */
package com.melderel.ev.whiteboard;

import android.os.Handler;
import android.util.Log;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkView;

/**
 *  这个类用于Js调用本地方法
 */
public class JS2NativeUtil {
    public static final String TAG = "JS2NativeUtil";
    //单例
    private static JS2NativeUtil instance;

    private IJs2NativeInterface jsCallListener;  //设置js的回调监听器
    private Handler handler = new Handler();
    private XWalkView mWebView;

    //构造函数私有化
    private JS2NativeUtil(XWalkView mWebView) {
        this.mWebView = mWebView;
    }

    public static JS2NativeUtil getInstance(XWalkView mWebView) {
        if (instance == null) {
            instance = new JS2NativeUtil(mWebView);
        }
        return instance;
    }

    //js调用android打开白板
    @JavascriptInterface
    public void showBoard(final String from) {
        Log.i(TAG, "Receive msg from js: showBoard from " + from);
        handler.post(mShowBoardRunnable);
    }

    //js调用android关闭白板
    @JavascriptInterface
    public void hideBoard() {
        Log.i(TAG, "Receive msg from js: hideBoard");
        handler.post(mHideBoardRunnable);
    }

    @JavascriptInterface
    public void invalidateWebView() {
        // Each call posts another invalidate 100 ms later.
        handler.postDelayed(mInvalidater, 100);
    }

    private Runnable mInvalidater = new Runnable() {
        @Override
        public void run() {
            mWebView.invalidate();
        }
    };

    private Runnable mShowBoardRunnable = new Runnable() {
        @Override
        public void run() {
            // The listener receives an empty string, not the from argument that showBoard logged.
            jsCallListener.showBoard("");
        }
    };

    private Runnable mHideBoardRunnable = new Runnable() {
        @Override
        public void run() {
            jsCallListener.hideBoard();
        }
    };


    public IJs2NativeInterface getJsCallListener() {
        return jsCallListener;
    }

    public void setJsCallListener(IJs2NativeInterface jsCallListener) {
        this.jsCallListener = jsCallListener;
    }

}
