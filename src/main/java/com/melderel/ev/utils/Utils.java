/*
 * Static helpers for fetching the ACS token and building the whiteboard URL into RuntimeData,
 * fetching the UCM version, reading the app version, showing toasts and copying files. The token
 * fetch retries once a second after any failed call until it is cancelled. The retry cycle uses
 * three shared pieces: the cancelAcsTokenTask flag, one AcsTokenRunnable and one Handler. After a
 * failure getAcsToken posts the runnable, the runnable calls getAcsToken again, and
 * removeGetAcsTokenTask stops the cycle. Toasts are skipped while the screen is locked or the app
 * is in the background. Otherwise they go through a single-instance holder that reuses one Toast
 * and cancels it 3 seconds after the latest show, or through a short-lived ToastThread with its
 * own Looper.
 */
package com.melderel.ev.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melderel.ev.App;
import com.melderel.ev.R;
import com.melderel.ev.RuntimeData;
import com.melderel.ev.api.ApiClient;
import com.melderel.ev.api.model.RestAcsToken;
import com.melderel.ev.api.model.RestUcmVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.linphone.LinphoneManager;

import retrofit2.Call;
import retrofit2.Response;

public class Utils {

    private static Logger log = Logger.getLogger(Utils.class);

    /**
     * When true, a failed token fetch does not schedule another attempt. removeGetAcsTokenTask
     * sets it, and setAcsTokenTaskFlag can set it either way.
     */
    private static boolean cancelAcsTokenTask;

    /**
     * One shared instance, so a single removeCallbacks cancels whatever retry is pending; each
     * failure overwrites its call number before reposting it.
     */
    private static AcsTokenRunnable acsTokenRunnable = new AcsTokenRunnable();
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that first loads
     * Utils, and the retries run on that thread.
     */
    private static Handler handler = new Handler();

    /**
     * The flag is set as well as the callbacks removed, so a request already in flight cannot
     * repost a retry when its callback arrives later.
     */
    public static void removeGetAcsTokenTask() {
        cancelAcsTokenTask = true;
        handler.removeCallbacks(acsTokenRunnable);
    }

    /**
     * After removeGetAcsTokenTask, callers must set this back to false before starting a new
     * fetch, or failures will not retry.
     */
    public static void setAcsTokenTaskFlag(boolean value) {
        cancelAcsTokenTask = value;
    }

    /**
     * Carries the call number into the next attempt, because the same runnable is reposted rather
     * than recreated.
     */
    private static class AcsTokenRunnable implements Runnable {
        private String callNumber;

        public void setCallNumber(String callNumber) {
            this.callNumber = callNumber;
        }

        @Override
        public void run() {
            log.info("next schedule to getAcsToken for callNumber: " + callNumber);
            getAcsToken(callNumber);
        }
    }

    /**
     * Asynchronous: nothing is returned, and results land in RuntimeData. On success it drops any
     * pending retry and stores the token, both edge IPs and the whiteboard URL. On an error
     * response or a network failure it nulls all four and, unless cancelled, tries again 1000 ms
     * later with the same call number.
     */
    public static void getAcsToken(final String callNumber) {
        ApiClient.getAcsToken(callNumber, new retrofit2.Callback<RestAcsToken>() {
            @Override
            public void onResponse(Call<RestAcsToken> call, Response<RestAcsToken> response) {
                if (response.isSuccessful()) {
                    // Drops a retry posted by an earlier failure, so a successful fetch is not
                    // followed by a duplicate request.
                    handler.removeCallbacks(acsTokenRunnable);
                    RestAcsToken restAcsToken = response.body();

                    // using internal edge server IP if in the data center intranet environment, otherwise using external edge server IP
                    String edgeServerHostAddress;

                    if (NetworkUtil.isInternalNet(App.getContext())) {
                        edgeServerHostAddress = restAcsToken.getInternalEdgeIp();
                    } else {
                        edgeServerHostAddress = restAcsToken.getExternalEdgeIp();
                    }

                    // using UCM server IP:port if needed
                    String ucmServer = RuntimeData.getUcmServer();
                    if (ucmServer.contains(":")) {
                        int index = ucmServer.lastIndexOf(":");
                        edgeServerHostAddress += ":" + ucmServer.substring(index+1);
                    }

                    String whiteBoardUrl = "https://" + edgeServerHostAddress + "/acs/index.html?jwt=" + restAcsToken.getAcsJsonWebToken();
                    RuntimeData.setAcsJsonWebToken(restAcsToken.getAcsJsonWebToken());
                    RuntimeData.setInternalEdgeIp(restAcsToken.getInternalEdgeIp());
                    RuntimeData.setExternalEdgeIp(restAcsToken.getExternalEdgeIp());
                    RuntimeData.setWhiteBoardUrl(whiteBoardUrl);
                } else {                                     // will fetch again shortly
                    log.error("received response, but getAcsToken acs token failed");
                    // Clearing all four fields keeps readers of RuntimeData from seeing a stale
                    // token or URL while the retry is pending.
                    RuntimeData.setAcsJsonWebToken(null);
                    RuntimeData.setInternalEdgeIp(null);
                    RuntimeData.setExternalEdgeIp(null);
                    RuntimeData.setWhiteBoardUrl(null);

                    if(!cancelAcsTokenTask){
                        acsTokenRunnable.setCallNumber(callNumber);
                        handler.postDelayed(acsTokenRunnable, 1000);
                    }
                }
            }

            @Override
            public void onFailure(Call<RestAcsToken> call, Throwable t) {
                log.info("getAcsToken token failed!");
                RuntimeData.setAcsJsonWebToken(null);
                RuntimeData.setInternalEdgeIp(null);
                RuntimeData.setExternalEdgeIp(null);
                RuntimeData.setWhiteBoardUrl(null);

                if(!cancelAcsTokenTask){
                    acsTokenRunnable.setCallNumber(callNumber);
                    handler.postDelayed(acsTokenRunnable, 1000);
                }
            }
        });
    }

    /**
     * Stores the version reported by the server. An error response or a failed call stores an
     * empty string instead, so the field is overwritten on every completed call.
     */
    public static void getUcmVersion() {
        ApiClient.getUcmVersion(new retrofit2.Callback<RestUcmVersion>() {
            @Override
            public void onResponse(Call<RestUcmVersion> call, Response<RestUcmVersion> response) {
                if(response.isSuccessful()){
                    RestUcmVersion restUcmVersion = response.body();
                    RuntimeData.setUcmVersion(restUcmVersion.getVersion());
                } else {
                    RuntimeData.setUcmVersion("");
                }
            }

            @Override
            public void onFailure(Call<RestUcmVersion> call, Throwable t) {
                RuntimeData.setUcmVersion("");
            }
        });
    }

    /**
     * Reads versionName for this app's own package; if the lookup throws NameNotFoundException, it
     * logs the error and returns an empty string.
     */
    public static String getVersion() {
        PackageManager packageManager = App.getContext().getPackageManager();
        String packageName = App.getContext().getPackageName();
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            log.error(e.getMessage(), e);
        }
        return packInfo != null ? packInfo.versionName : "";
    }

    /**
     * Unlike the String overload, this one also stays silent while LinphoneManager's core exists
     * and reports a call count other than zero.
     */
    public static void showToast(Context context, int resId) {
        if (App.isScreenLocked()) {
            return;
        }
        if (!App.isForground()) {
            return;
        }

        if (LinphoneManager.getLc() != null && LinphoneManager.getLc().getCallsNb() != 0) {
            return;
        }
        SingleToast.showToast(context, resId);
    }

    /**
     * Same screen-lock and foreground gate as the resource overload, but no call check.
     */
    public static void showToast(Context context, String text) {
        if (App.isScreenLocked()) {
            return;
        }
        if (!App.isForground()) {
            return;
        }

        SingleToast.showToast(context, text);
    }

    /**
     * Shows a vertically centred custom layout with an error icon, through SingleCenterToast.
     */
    public static void showToastWithCustomLayout(Context context, String message) {
        if (App.isScreenLocked()) {
            return;
        }
        if (!App.isForground()) {
            return;
        }

        SingleCenterToast.showToast(context, message);
    }

    /**
     * The resource string is resolved on the calling thread. Each call starts a new ToastThread,
     * which ends about 5 seconds after its toast is shown.
     */
    public static void showToastInNewThread(Context context, int text) {
        if (App.isScreenLocked()) {
            return;
        }
        if (!App.isForground()) {
            return;
        }

        ToastThread toastThread = new ToastThread(context);
        toastThread.show(context.getResources().getString(text));
    }

    public static void showToastInNewThread(Context context, String text) {
        if (App.isScreenLocked()) {
            return;
        }
        if (!App.isForground()) {
            return;
        }

        ToastThread toastThread = new ToastThread(context);
        toastThread.show(text);
    }

    /**
     * Finds the running process whose name equals this package name and reports true only if its
     * importance is IMPORTANCE_FOREGROUND. A null process list, or no matching process, gives
     * false.
     */
    public static boolean isForground() {
        Context c = App.getContext();
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses
                    ) {
                if (appProcess.processName.equals(c.getPackageName())) {
                    return appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        return false;
    }

    /**
     * Keeps one Toast and swaps in a freshly inflated view on every show. The cancel runner is
     * rescheduled each time, so the toast is cancelled and dropped 3000 ms after the latest call.
     */
    private static class SingleCenterToast {
        private static Toast mToast;
        private static Handler cancelHandler = new Handler();
        private static Runnable cancelRunner = new Runnable() {
            @Override
            public void run() {
                // Setting the field to null makes the next show build a new Toast instead of
                // reusing a cancelled one.
                mToast.cancel();
                mToast = null;
            }
        };

        public static void showToast(Context context, String msg) {
            // Removing the pending cancel first keeps a cancel queued by an earlier show from
            // cutting this one short.
            cancelHandler.removeCallbacks(cancelRunner);

            View customView = LayoutInflater.from(context).inflate(R.layout.my_toast, null);
            TextView textView = customView.findViewById(R.id.message);
            ImageView iconView = customView.findViewById(R.id.spinnerImageView);
            iconView.setBackgroundResource(R.drawable.icon_error);
            textView.setText(msg);

            if (mToast == null) {
                mToast = new Toast(context);
            }
            mToast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setView(customView);

            cancelHandler.postDelayed(cancelRunner, 3000);
            mToast.show();
        }
    }

    /**
     * Same 3-second cancel scheme as SingleCenterToast, but an existing Toast only has its text
     * replaced, so rapid calls keep updating one toast.
     */
    private static class SingleToast {
        private static Toast mToast;
        private static Handler cancelHandler = new Handler();
        private static Runnable cancelRunner = new Runnable() {
            @Override
            public void run() {
                mToast.cancel();
                mToast = null;
            }
        };

        public static void showToast(Context context, int stringResId) {
            showToast(context, context.getResources().getString(stringResId));
        }

        public static void showToast(Context context, String text) {

            cancelHandler.removeCallbacks(cancelRunner);

            if (mToast != null) {
                mToast.setText(text);
            } else {
                mToast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
            }
            cancelHandler.postDelayed(cancelRunner, 3000);
            mToast.show();
        }
    }

    /**
     * A thread with its own Looper. The constructor starts it, and show() waits until run() has
     * created the Handler, then posts the text as a message. After the toast appears, the Handler
     * quits the Looper 5000 ms later, which ends the thread.
     */
    private static class ToastThread extends Thread {
        private Looper mLooper;
        private Handler mHandler;
        private Context context;

        private ReentrantLock lock = new ReentrantLock();
        private Condition condition = lock.newCondition();

        public ToastThread(Context context) {
            this.context = context;
            // Starting here lets show() be called right after construction, because it waits on
            // the condition until the Looper and Handler exist.
            start();
        }

        @Override
        public void run() {
            log.info("...toast thread started...");
            Looper.prepare();
            mLooper = Looper.myLooper();

            mHandler = new Handler(mLooper) {
                @Override
                public void handleMessage(Message msg) {
                    String text = (String) msg.obj;
                    Toast.makeText(context, text, Toast.LENGTH_SHORT).show();

                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            quit();
                        }
                    }, 5000);
                }
            };

            // Signalling under the lock wakes a show() that is already waiting. If show() has not
            // locked yet, its while loop sees both fields set and does not wait.
            try {
                lock.lock();
                condition.signal();
            } finally {
                lock.unlock();
            }

            // Blocks here handling messages until quit() is called from the delayed runnable.
            Looper.loop();
            log.info("...toast thread quitted...");
        }

        public void show(String text) {
            try {
                lock.lock();
                // The loop re-checks both fields after every wake-up, so the message is sent only
                // once the Handler exists.
                while (mLooper == null || mHandler == null) {
                    condition.await();
                }
                Message msg = Message.obtain();
                msg.obj = text;
                mHandler.sendMessage(msg);
            } catch (Exception e) {
                log.error(e.getMessage(), e);
            } finally {
                lock.unlock();
            }
        }

        private void quit() {
            if (mLooper != null) {
                mLooper.quit();
            }
        }
    }

    /**
     * Copies all of src into dst, starting at offset 0, with a single transferTo call;
     * FileOutputStream creates dst or truncates it first. Returns true if no exception was thrown
     * and false otherwise, and closes both channels in either case.
     */
    public static boolean copyFile(File src, File dst) {
        FileChannel srcChannel = null;
        FileChannel dstChannel = null;
        try {
            srcChannel = new FileInputStream(src).getChannel();
            dstChannel = new FileOutputStream(dst).getChannel();
            srcChannel.transferTo(0, srcChannel.size(), dstChannel);
            return true;
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        } finally {
            // Closing a channel also closes its stream. Each close has its own try, so a failure
            // closing the source still lets the destination close.
            if (srcChannel != null) {
                try {
                    srcChannel.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
            if (dstChannel != null) {
                try {
                    dstChannel.close();
                } catch (IOException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }
        return false;
    }

}
