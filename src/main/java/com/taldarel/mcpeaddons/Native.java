/*
 * Exposes token, license and signature routines implemented in the native library NativeLib
 * through one lazily created shared instance, which callers obtain from getInstance before calling
 * createToken or the native methods directly.
 */
package com.taldarel.mcpeaddons;

import android.content.Context;
import android.os.StrictMode;

public class Native {

    static {
        System.loadLibrary("NativeLib");
    }

    private static Native instance;

    public native String CreateTokenFromNative(String[] strArr);

    public native String LicenseFromNative();

    public native String GetSignature(Context context);

    public static synchronized Native getInstance() {
        Native nativeR;
        synchronized (Native.class) {
            synchronized (Native.class) {
                if (instance == null) {
                    instance = new Native();
                }
                // This runs on every call, not only the first, so each calling thread is given a
                // permit-all StrictMode policy.
                StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
                nativeR = instance;
            }
        }
        return nativeR;
    }


    public String createToken(String[] parts) {
        return CreateTokenFromNative(parts);
    }
}
