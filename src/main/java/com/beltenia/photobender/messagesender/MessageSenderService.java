/*
 * Sending happens in two phases. First, sendMessage packs subject, message and device info into an
 * Intent and starts the service. Later, onHandleIntent builds the form body, posts it and logs the
 * outcome. IntentService handles intents one at a time on its worker thread, so several messages
 * are posted one after another and the caller never waits on the network.
 */
package com.beltenia.photobender.messagesender;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beltenia.photobender.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Delivers an anonymous support message to the support server, whose address is the string
 * resource kr_message_server_url. The message goes as a form-encoded POST with the fields
 * subject, message and device_info, on the service's worker thread.
 */
public class MessageSenderService extends IntentService {

    private static final String EXTRA_SUBJECT = "subject";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_DEVICE_INFO = "device_info";

    public MessageSenderService() {
        super("MessageSenderService");
    }

    /**
     * Starts the service with the message. Returns at once; the sending happens in onHandleIntent.
     */
    public static void sendMessage(Context context, String subject, String message, String deviceInfo) {
        Intent intent = new Intent(context, MessageSenderService.class);
        intent.putExtra(EXTRA_SUBJECT, subject);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.putExtra(EXTRA_DEVICE_INFO, deviceInfo);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        HttpURLConnection connection = null;
        try {
            // Each value is percent-encoded as UTF-8, so an ampersand or equals sign inside the
            // message cannot break the field pairs.
            String body = "subject=" + URLEncoder.encode(intent.getStringExtra(EXTRA_SUBJECT), "UTF-8")
                    + "&message=" + URLEncoder.encode(intent.getStringExtra(EXTRA_MESSAGE), "UTF-8")
                    + "&device_info=" + URLEncoder.encode(intent.getStringExtra(EXTRA_DEVICE_INFO), "UTF-8");

            connection = (HttpURLConnection) new URL(getString(R.string.kr_message_server_url)).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

            // The body is written and its stream closed before getResponseCode, which completes
            // the request and reads the status.
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            int code = connection.getResponseCode();
            // Any status other than 200 is only logged: nothing is retried and the caller is not
            // told.
            if (code != HttpURLConnection.HTTP_OK)
                Log.w(MessageSenderService.class.getSimpleName(), "Message not accepted: HTTP " + code);
        } catch (IOException e) {
            Log.w(MessageSenderService.class.getSimpleName(), "Message not sent.", e);
        } finally {
            // Runs on success and failure alike, releasing the connection.
            if (connection != null)
                connection.disconnect();
        }
    }
}
