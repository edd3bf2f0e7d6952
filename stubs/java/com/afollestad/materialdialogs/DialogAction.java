// Stands in for material-dialogs 0.9's DialogAction: which button of a MaterialDialog the user pressed.
package com.afollestad.materialdialogs;

public enum DialogAction {
    POSITIVE,
    NEGATIVE
}
