// Stands in for material-dialogs 0.9's MaterialDialog (with its Builder, callbacks and DialogException),
// shown through android.app.AlertDialog.
package com.afollestad.materialdialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

/**
 * Unlike the library's MaterialDialog, which is itself a Dialog with its own layout, this stub
 * wraps a platform AlertDialog, so the title, list and buttons look like the platform's and only
 * isShowing and dismiss are offered on the dialog.
 */
public class MaterialDialog {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    /** Thrown by show() when the dialog's window cannot be added, e.g. its activity is gone. */
    public static class DialogException extends WindowManager.BadTokenException {
        public DialogException(String message) {
            super(message);
        }
    }

    private final AlertDialog dialog;

    private MaterialDialog(final Builder builder) {
        AlertDialog.Builder alert = new AlertDialog.Builder(builder.context).setTitle(builder.title);
        if (builder.items != null) {
            alert.setItems(builder.items, (d, which) -> {
                if (builder.itemsCallback != null) {
                    ListView list = ((AlertDialog) d).getListView();
                    // The pressed row is looked up among the ListView's children, which hold only
                    // the rows on screen: with row 3 first visible, item 5 is child 2.
                    View itemView = list.getChildAt(which - list.getFirstVisiblePosition());
                    builder.itemsCallback.onSelection(this, itemView, which, builder.items[which]);
                }
            });
        }
        if (builder.positiveText != null) {
            alert.setPositiveButton(builder.positiveText, (d, which) -> {
                if (builder.onPositive != null) {
                    builder.onPositive.onClick(this, DialogAction.POSITIVE);
                }
            });
        }
        if (builder.negativeText != null) {
            alert.setNegativeButton(builder.negativeText, (d, which) -> {
                if (builder.onNegative != null) {
                    builder.onNegative.onClick(this, DialogAction.NEGATIVE);
                }
            });
        }
        dialog = alert.create();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private CharSequence[] items;
        private ListCallback itemsCallback;
        private CharSequence positiveText;
        private CharSequence negativeText;
        private int positiveColorRes;
        private int negativeColorRes;
        private SingleButtonCallback onPositive;
        private SingleButtonCallback onNegative;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder items(CharSequence... items) {
            this.items = items;
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            itemsCallback = callback;
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder positiveColorRes(int colorRes) {
            positiveColorRes = colorRes;
            return this;
        }

        public Builder negativeColorRes(int colorRes) {
            negativeColorRes = colorRes;
            return this;
        }

        public Builder onPositive(SingleButtonCallback callback) {
            onPositive = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            onNegative = callback;
            return this;
        }

        public MaterialDialog show() {
            MaterialDialog result = new MaterialDialog(this);
            try {
                result.dialog.show();
            } catch (WindowManager.BadTokenException e) {
                throw new DialogException("Cannot show the dialog: " + e.getMessage());
            }
            // The buttons exist once the dialog is shown.
            if (positiveColorRes != 0) {
                result.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, positiveColorRes));
            }
            if (negativeColorRes != 0) {
                result.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, negativeColorRes));
            }
            return result;
        }
    }
}
