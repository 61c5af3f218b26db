/*
 * Builds a button label from a title and an optional caption, with the caption on its own line at
 * three quarters of the title's text size.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Button showing a title with a smaller caption line below it.
 */
public class ButtonWithCaption extends Button {

    public ButtonWithCaption(Context context) {
        super(context);
    }

    public ButtonWithCaption(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTexts(String title, String caption) {
        SpannableStringBuilder text = new SpannableStringBuilder(title);
        // the custom entry of the save list has a title only
        if (caption != null) {
            // The span covers only the appended caption, not the newline or the title, and
            // exclusive-exclusive keeps text inserted at either edge from taking the smaller size.
            text.append('\n').append(caption, new RelativeSizeSpan(0.75f), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        setText(text);
    }
}
