/*
 * Sends a support message end to end. It starts a support server in a separate JVM on port 8089
 * that writes what it receives to a file. It then fills in the support form, sends it by the
 * chosen route, and runs the started service's onHandleIntent directly so the request runs in the
 * test's own thread. The file's contents then show the subject, the message and the device
 * information that arrived. DeviceConfig.instance is cleared after each test.
 */
package com.beltenia.photobender.messagesender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.EditText;

import com.beltenia.photobender.R;
import com.beltenia.photobender.SupportActivity;
import com.beltenia.photobender.application.DeviceConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MessageSenderServiceTest {

    @After
    public void stop() {
        DeviceConfig.instance = null;
    }

    /**
     * The app sends to kr_message_server_url (port 8089), so the server stand-in runs on that port:
     * a hand-started one must be stopped first.
     */
    @Test
    public void anonymousMessageReachesTheSupportServer() throws Exception {
        File kept = new File("target/test-support-messages.txt");
        // Deleting the file first keeps text from an earlier run from satisfying the checks.
        kept.delete();
        // Launches the single source file with the current JDK's java launcher, passing the port
        // and the output file. Merged stderr means a startup error shows up as the first line and
        // ends up in the assertion message.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/server/SupportServer.java", "8089", kept.getPath()).redirectErrorStream(true).start();
        try {
            // Blocks until the server prints its first line, so nothing is sent before it is
            // listening.
            String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
            assertTrue("server on 8089 not started: " + line, line != null && line.startsWith("Support server on"));

            SupportActivity support = Robolectric.buildActivity(SupportActivity.class).setup().get();
            ((EditText) support.findViewById(R.id.kr_message)).setText("Bends nicely");
            ((CheckBox) support.findViewById(R.id.kr_cbIncludeInfoInMessage)).setChecked(true);
            support.findViewById(R.id.kr_btSendVia).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            shadowOf(support).clickMenuItem(R.id.kr_support_send_email);
            assertTrue(support.isFinishing());

            // The activity only starts the service, and Robolectric records that intent instead of
            // running it. The test therefore builds the service from the same intent and calls
            // onHandleIntent itself, so the send finishes before the file is read.
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            Robolectric.buildService(MessageSenderService.class, intent).create().get().onHandleIntent(intent);
            String entry = new String(Files.readAllBytes(kept.toPath()), StandardCharsets.UTF_8);
            assertTrue(entry, entry.contains("Subject: Photo Bender v1.4.5\nMessage: Bends nicely\nDevice info: "));
            assertTrue(entry, entry.contains("Photo Bender v1.4.5 (42)\nOS: Android"));
        } finally {
            // Destroyed in finally so the server never outlives the test, even after a failed
            // assertion, and port 8089 is freed.
            server.destroy();
        }
    }
}
