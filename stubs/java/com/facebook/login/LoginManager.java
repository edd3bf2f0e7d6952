// Stand-in for the Facebook SDK's LoginManager: there is no Facebook app to sign in with, so every
// login asked for is cancelled; the registered callback's onCancel runs later on the main looper.
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

public final class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void reauthorizeDataAccess(Activity activity) {
        FacebookCallback<LoginResult> cancelled = callback;
        if (cancelled != null) {
            new Handler(Looper.getMainLooper()).post(cancelled::onCancel);
        }
    }

    /** Nobody is signed in, so there is nobody to sign out. */
    public void logOut() {
    }
}
