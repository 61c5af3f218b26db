/*
 * Turns the text, focus and editor-action callbacks of an EditText into one listener with two
 * events. Every text change reaches onTextEdited unless the silent flag is raised by
 * setTextSilently. Losing focus or any editor action reaches onEditFinished. Nothing is reported
 * while no listener is set, and a listener set later receives only later events.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

/**
 * EditText that reports each edit made by the user and the end of an edit session (focus lost or
 * the keyboard's action). Text set through setTextSilently is not reported.
 */
public class CustomEditText extends EditText {

    public interface EditSessionListener {
        void onTextEdited(EditText editText);

        void onEditFinished(EditText editText);
    }

    private EditSessionListener listener;
    /**
     * True only for the length of setTextSilently's setText call; the watcher reads it
     * synchronously, so text set by code in that call is not counted as a user edit.
     */
    private boolean silent;

    public CustomEditText(Context context) {
        super(context);
        init();
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                if (!silent && listener != null) listener.onTextEdited(CustomEditText.this);
            }
        });
        setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(android.view.View v, boolean hasFocus) {
                if (!hasFocus && listener != null) listener.onEditFinished(CustomEditText.this);
            }
        });
        setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (listener != null) listener.onEditFinished(CustomEditText.this);
                // Returning false leaves the action unconsumed, so the platform's default handling
                // of it still runs after the listener has been told.
                return false;
            }
        });
    }

    public void setEditSessionListener(EditSessionListener listener) {
        this.listener = listener;
    }

    public void setTextSilently(String text) {
        // The flag has to be raised before setText and lowered after it, because afterTextChanged
        // runs inside setText and reads the flag there.
        silent = true;
        setText(text);
        silent = false;
    }
}
