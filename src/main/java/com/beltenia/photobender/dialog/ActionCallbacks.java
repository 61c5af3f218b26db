package com.beltenia.photobender.dialog;

/**
 * One callback for each answer: positive or negative.
 */
public interface ActionCallbacks {
    void onPositive();
    void onNegative();
}
