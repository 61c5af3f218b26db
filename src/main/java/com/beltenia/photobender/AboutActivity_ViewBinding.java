/*
 * Connects AboutActivity's fields and click methods to its layout. The constructor looks up each
 * required view in source, assigns the fields, and attaches debouncing listeners that call the
 * activity's handlers. It keeps each clickable view, so unbind can remove those listeners before
 * clearing the fields and the target. A second unbind does nothing, because target is already
 * null.
 */
package com.beltenia.photobender;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class AboutActivity_ViewBinding<T extends AboutActivity> implements Unbinder {
    /**
     * Set to null by unbind, which marks this binding as released.
     */
    protected T target;
    /**
     * The clickable views are held only so unbind can detach their listeners.
     */
    private View btUpdateView;
    private View shareAppView;
    private View sayThanksView;
    private View supportView;

    public AboutActivity_ViewBinding(T target, View source) {
        this.target = target;
        // A required lookup fails, naming the described field, when the id is missing from source.
        target.toolbar = Utils.findRequiredViewAsType(source, R.id.kr_toolbar, "field 'toolbar'", Toolbar.class);
        target.txAppVersion = Utils.findRequiredViewAsType(source, R.id.kr_about_app_version, "field 'txAppVersion'", TextView.class);
        target.cardSayThanks = Utils.findRequiredView(source, R.id.kr_about_card_say_thanks, "field 'cardSayThanks'");
        // A single lookup serves as both the btUpdate field and the onUpdate click target.
        // Utils.castView then gives it the Button type.
        View view = Utils.findRequiredView(source, R.id.kr_support_update, "field 'btUpdate' and method 'onUpdate'");
        target.btUpdate = Utils.castView(view, R.id.kr_support_update, "field 'btUpdate'", Button.class);
        this.btUpdateView = view;
        // DebouncingOnClickListener suppresses rapid repeated clicks before forwarding to the
        // activity.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onUpdate();
            }
        });
        // Share, say-thanks and support bind only methods, so their views go into no activity
        // field.
        view = Utils.findRequiredView(source, R.id.kr_about_share_app, "method 'onShareApp'");
        this.shareAppView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onShareApp();
            }
        });
        view = Utils.findRequiredView(source, R.id.kr_about_say_thanks, "method 'onSayThanks'");
        this.sayThanksView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onSayThanks();
            }
        });
        view = Utils.findRequiredView(source, R.id.kr_about_support, "method 'onSupport'");
        this.supportView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public final void doClick(View view) {
                target.onSupport();
            }
        });
    }

    @Override
    public void unbind() {
        T target = this.target;
        // Guards against a second unbind, when the fields below have already been cleared.
        if (target == null) return;
        target.toolbar = null;
        target.txAppVersion = null;
        target.cardSayThanks = null;
        target.btUpdate = null;
        // Removing each listener stops the view from keeping a reference to the activity through
        // its anonymous listener.
        btUpdateView.setOnClickListener(null);
        btUpdateView = null;
        shareAppView.setOnClickListener(null);
        shareAppView = null;
        sayThanksView.setOnClickListener(null);
        sayThanksView = null;
        supportView.setOnClickListener(null);
        supportView = null;
        this.target = null;
    }
}
