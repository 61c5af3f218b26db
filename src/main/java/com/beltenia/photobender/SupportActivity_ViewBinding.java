/*
 * The constructor fills SupportActivity's view fields from source and attaches the send button's
 * listener, and unbind later clears every field and detaches that listener. Construct it only once
 * the activity's layout exists, and unbind it before the activity is released, so that neither the
 * views nor the listener keep referring to the activity.
 */
package com.beltenia.photobender;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

/**
 * Binds the Support screen's fields and routes the send-via button's clicks to onSendViaClicked.
 */
public class SupportActivity_ViewBinding<T extends SupportActivity> implements Unbinder {
    protected T target;
    private View btSendViaView;

    public SupportActivity_ViewBinding(final T target, View source) {
        this.target = target;
        // Each lookup fails with the quoted description when the id is missing from the layout or
        // names a view of another type, so a layout change shows up at bind time.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.kr_toolbar, "field 'toolbar'", Toolbar.class);
        target.etMessage = Utils.findRequiredViewAsType(source, R.id.kr_message, "field 'etMessage'", EditText.class);
        target.tvDeviceInfo = Utils.findRequiredViewAsType(source, R.id.kr_tvExpandDeviceInfo, "field 'tvDeviceInfo'", TextView.class);
        target.cbShowDeviceInfo = Utils.findRequiredViewAsType(source, R.id.kr_cbShowDevInfo, "field 'cbShowDeviceInfo'", CheckBox.class);
        target.cbIncludeInfo = Utils.findRequiredViewAsType(source, R.id.kr_cbIncludeInfoInMessage, "field 'cbIncludeInfo'", CheckBox.class);
        target.txBetaTest = Utils.findRequiredViewAsType(source, R.id.kr_txt_beta_test, "field 'txBetaTest'", TextView.class);
        // The send button is looked up once and cast separately, because the same view feeds both
        // the field and the click listener.
        View view = Utils.findRequiredView(source, R.id.kr_btSendVia, "field 'btSendVia' and method 'onSendViaClicked'");
        target.btSendVia = Utils.castView(view, R.id.kr_btSendVia, "field 'btSendVia'", Button.class);
        // Kept only so that unbind can detach the click listener.
        this.btSendViaView = view;
        // The debouncing listener lets a rapid double tap reach onSendViaClicked only once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onSendViaClicked();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // A second unbind returns here, since the last step clears target.
        if (target == null) return;
        target.toolbar = null;
        target.etMessage = null;
        target.tvDeviceInfo = null;
        target.cbShowDeviceInfo = null;
        target.cbIncludeInfo = null;
        target.txBetaTest = null;
        target.btSendVia = null;
        // Detaching the listener drops the anonymous class's reference to the activity.
        btSendViaView.setOnClickListener(null);
        btSendViaView = null;
        this.target = null;
    }
}
