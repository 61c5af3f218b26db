/*
 * Plain ImageButton subclass with no added behaviour; its three constructors pass straight
 * through, so it can be built in code or inflated from layout XML, with or without a default
 * style.
 */
package com.beltenia.photobender.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The button (kr_btCfg) that opens the tool configuration pane.
 */
public class CfgImageButton extends ImageButton {
    public CfgImageButton(Context context) {
        super(context);
    }

    public CfgImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CfgImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
