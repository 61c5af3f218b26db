package com.beltenia.photobender.dialog;

/**
 * Told when a dialog is shown and when it is cancelled.
 */
public interface ActionCallbacks {
    void onDialogShown();
    void onDialogCancelled();
}
