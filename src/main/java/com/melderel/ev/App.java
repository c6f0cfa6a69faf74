package com.melderel.ev;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;

import com.melderel.ev.utils.Utils;

import java.util.Locale;

/**
 * The Application: gives the app's context to the static helpers and tells the screen, foreground
 * and language state that toasts and the background popup depend on.
 */
public class App extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    public static boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.isKeyguardLocked();
    }

    public static boolean isForground() {
        return Utils.isForground();
    }

    public static boolean isEnVersion() {
        return Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage());
    }
}
