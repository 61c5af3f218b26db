/*
 * Lets the user write a support message, with an optional block of app and device details, and
 * send it by an email app or anonymously through MessageSenderService. The chosen send method is
 * kept as an Integer tag on btSendVia. setSendViaMode writes that tag, and the send menu item and
 * onSaveInstanceState read it. Remote config flags decide whether anonymous sending is offered and
 * whether the beta text shows. The intent can also prefill the message and name a notification to
 * cancel.
 */
package com.beltenia.photobender;

import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beltenia.photobender.application.AdConfig;
import com.beltenia.photobender.application.AppStats;
import com.beltenia.photobender.messagesender.MessageSenderService;
import com.beltenia.photobender.util.IoUtils;
import com.crashlytics.android.Crashlytics;


public class SupportActivity extends AppCompatActivity {


    /**
     * The bound fields are package-private so ButterKnife's binding can assign them.
     */
    @BindView(R.id.kr_toolbar)
    Toolbar toolbar;
    @BindView(R.id.kr_message)
    EditText etMessage;
    @BindView(R.id.kr_tvExpandDeviceInfo)
    TextView tvDeviceInfo;
    @BindView(R.id.kr_cbShowDevInfo)
    CheckBox cbShowDeviceInfo;
    @BindView(R.id.kr_cbIncludeInfoInMessage)
    CheckBox cbIncludeInfo;
    @BindView(R.id.kr_txt_beta_test)
    TextView txBetaTest;
    @BindView(R.id.kr_btSendVia)
    Button btSendVia;





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kr_activity_support);

        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //------------------------------------------------------------------

        try {
            // Any exception while building the text is sent to crash reporting, and the view then
            // shows "UNKNOWN".
            String deviceInfo = "";

            deviceInfo += String.format("Photo Bender v%s (%d)\n", "1.4.5", BuildConfig.VERSION_CODE);
            // For example, release "8.0.0" with SDK 26 gives "OS: Android 8.0.0 (26)".
            deviceInfo += String.format("OS: Android %s (%d)\n", Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
            deviceInfo += String.format("Device: %s, %s\n", Build.MANUFACTURER, Build.MODEL);
            deviceInfo += "App language: " + getString(R.string.kr_app_lang);

            tvDeviceInfo.setText(deviceInfo);
        } catch (Exception e) {
            Crashlytics.logException(e);
            tvDeviceInfo.setText("UNKNOWN");
        }

        // Anchors any scaling of the info view at its top edge.
        tvDeviceInfo.setPivotY(0);
        cbShowDeviceInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // GONE removes the view from layout, not just from sight.
                if (isChecked)
                    tvDeviceInfo.setVisibility(TextView.VISIBLE);
                else
                    tvDeviceInfo.setVisibility(TextView.GONE);
            }
        });



        //------------------------------------------------------------------

        int sendVia = METHOD_SEND_VIA_EMAIL;

        // The restored send method defaults to email when no saved value exists.
        if (savedInstanceState != null)
            sendVia = savedInstanceState.getInt("send_type", METHOD_SEND_VIA_EMAIL);

        // With anonymous support turned off remotely, email is forced and the chooser button is
        // hidden, overriding any saved choice.
        if (!AdConfig.getInstance().remoteConfig.getBoolean("support_anonymously", "configns:firebase")) {
            sendVia = METHOD_SEND_VIA_EMAIL;
            btSendVia.setVisibility(View.GONE);
        }

        if (AdConfig.getInstance().remoteConfig.getBoolean("support_show_beta_info", "configns:firebase"))
            txBetaTest.setVisibility(View.VISIBLE);

        // Must run in onCreate, because it sets the tag that onSaveInstanceState and the send item
        // unbox; a missing tag would make that unboxing throw. It may still turn anonymous into
        // email when offline.
        setSendViaMode(sendVia);
    }




    @Override
    protected void onStart() {
        super.onStart();

        Intent intent = getIntent();
        if (intent != null) {
            // Runs on every onStart; the subject fills only an empty message field, so text typed
            // before leaving the screen stays.
            if (intent.hasExtra("subject") && etMessage.length() == 0)
                etMessage.setText(intent.getStringExtra("subject"));

            // -1 when absent means nothing is cancelled; any id of 0 or more is cancelled on every
            // start.
            int cancelNotification = intent.getIntExtra("notification_cancel", -1);
            if (cancelNotification >= 0) {
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(cancelNotification);
            }
        }
    }





    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the current mode from the button tag, which onCreate restores.
        outState.putInt("send_type", (Integer)btSendVia.getTag());
    }





    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.kr_support, menu);
        return true;
    }




    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            case R.id.kr_support_send_email:
                String message = etMessage.getText().toString();

                // A message of only whitespace counts as empty: a toast shows, nothing is sent,
                // and the item is still handled.
                if (message.trim().isEmpty())
                    Toast.makeText(this, R.string.kr_services_message_is_empty, Toast.LENGTH_SHORT).show();
                else {
                    AppStats.getInstance();
                    AppStats.logEvent("support_send_msg", null);

                    String deviceInformation = "";
                    // For message "Hi" with the box checked, the text becomes "Hi", two newlines,
                    // a dashed notice block, then the device info.
                    if (cbIncludeInfo.isChecked()) {
                        deviceInformation += "\n\n";
                        deviceInformation += "-------------------------\n";
                        deviceInformation += "Please don't delete this.\n";
                        deviceInformation += "-------------------------\n";
                        deviceInformation += tvDeviceInfo.getText();
                    }

                    int sendType = (Integer)btSendVia.getTag();
                    if (sendType == METHOD_SEND_VIA_EMAIL) {
                        try {
                            // ACTION_SENDTO with "mailto:" data limits the chooser to email
                            // handlers. The activity stays open on this path, while the anonymous
                            // path finishes right away.
                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:"));
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app-support.example" });
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Photo Bender v1.4.5");
                            intent.putExtra(Intent.EXTRA_TEXT, message + deviceInformation);
                            startActivity(Intent.createChooser(intent, getString(R.string.kr_support_dlg_chooser_email_via)));
                        } catch (android.content.ActivityNotFoundException e) {
                            Toast.makeText(this,
                                    "There are no email applications installed.",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Message and device information are passed separately rather than joined.
                        MessageSenderService.sendMessage(this, "Photo Bender v1.4.5", message, deviceInformation);
                        finish();
                    }
                }

                return true;
        }

        // Unhandled items return false so other handlers can process them.
        return false;
    }




    @OnClick(R.id.kr_btSendVia)
    public void onSendViaClicked() {
        String methodsList[] = new String[] {
                getString(R.string.kr_support_send_via_email),
                getString(R.string.kr_support_send_anonymously)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                // which is the tapped item's index; the item order (email, then anonymous) matches
                // the constants 0 and 1.
                switch (which) {
                    case METHOD_SEND_VIA_EMAIL:
                        setSendViaMode(METHOD_SEND_VIA_EMAIL);
                        break;

                    case METHOD_SEND_ANONYMOUSLY:
                        setSendViaMode(METHOD_SEND_ANONYMOUSLY);
                        break;
                }
            }
        };
        // Dialog items and their click listener
        builder.setItems(methodsList, listener);

        // Cancelling the dialog leaves the current mode unchanged.
        builder.setCancelable(true).show();
    }




    /**
     * Email is always allowed; an anonymous request without a network falls back to email with a
     * toast. The final mode is stored as the button tag.
     */
    final void setSendViaMode(int mode) {
        if (!IoUtils.isNetworkAvailable(this) && mode == METHOD_SEND_ANONYMOUSLY) {
            mode = METHOD_SEND_VIA_EMAIL;
            Toast.makeText(this,
                    "You need internet connection to send anonymous message.",
                    Toast.LENGTH_LONG).show();
        }

        btSendVia.setTag(mode);

        // Only modes 0 and 1 change the label; other values keep the old text but are still stored
        // as the tag.
        switch (mode) {
            case METHOD_SEND_VIA_EMAIL:
                btSendVia.setText(R.string.kr_support_send_via_email);
                break;

            case METHOD_SEND_ANONYMOUSLY:
                btSendVia.setText(R.string.kr_support_send_anonymously);
                break;
        }
    }

    /**
     * These values also serve as the item indexes in the send-method dialog.
     */
    private static final int METHOD_SEND_VIA_EMAIL = 0;
    private static final int METHOD_SEND_ANONYMOUSLY = 1;
}
