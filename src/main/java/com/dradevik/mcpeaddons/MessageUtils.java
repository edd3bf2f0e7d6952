/*
 * Shows user-facing messages. showDialog posts an alert with one button to the UI thread of the
 * activity passed as context, and showError turns a JSON error into a short toast through
 * showToast.
 */
package com.dradevik.mcpeaddons;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageUtils {

    /**
     * The context must be an Activity, since it is cast to one to reach runOnUiThread; a null
     * context shows nothing. A BadTokenException, thrown when the activity's window is gone, is
     * caught and printed, so the dialog is skipped.
     */
    public static void showDialog(final Context context,final String message) {
        if(context != null) {
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new AlertDialog.Builder(context)
                                .setMessage(message)

                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // The OK button needs no action of its own; an AlertDialog closes
                            // itself on any button press.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                                .show();
                    } catch(WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * A null error shows "Loading...". A JSON object without a "message" string shows "Unknown
     * error."
     */
    public static void showError(Context context, JSONObject error)
    {
        String msg;
        if (error != null)
        {
            Log.e("Error", "Error " + error.toString());
            try {
                // getString throws JSONException when the key is absent, which leads to the
                // fallback text in the catch.
                msg = error.getString("message");
            } catch (JSONException e) {
                e.printStackTrace();
                msg = "Unknown error.";
            }
        }
        else
        {
            msg = "Loading...";
        }
        showToast(context, msg);
    }

    /**
     * Any exception from building or showing the toast is printed and swallowed, so callers never
     * see it throw.
     */
    public static void showToast(Context context,final String message){
        try {
            Toast.makeText(context,message,Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
