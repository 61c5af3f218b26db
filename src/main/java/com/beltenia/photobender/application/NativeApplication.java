/*
 * Sets up the application process on start. It installs a file-based crash logger and wires a
 * remote-config fetch into the shared ad configuration. It also starts analytics, stamps session
 * statistics and creates the one DeviceConfig. Finally, any crash log left by the previous run is
 * turned into crash statistics and deleted. ExceptionLogger writes a timestamp line and a stack
 * trace, then hands the exception to the handler that was the default before it.
 */
package com.beltenia.photobender.application;

import com.beltenia.photobender.R;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.util.TimeUtils;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;

/**
 * Application class for native app version.
 *
 */
public class NativeApplication extends PhotoBenderApp {

    private static final String logTag = NativeApplication.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        // initialize analytics
        AnalyticsSetup.initCrashlytics(this);

        File logsDir = new File(this.getCacheDir(), "logs");
        // Without the logs directory only the crash logger is skipped; the rest of the setup runs.
        final File crashLog = new File(logsDir, "exception.log");
        if (logsDir.exists() || logsDir.mkdir()) {
            Thread.setDefaultUncaughtExceptionHandler(new NativeApplication.ExceptionLogger(crashLog.getAbsolutePath()));
        }
        AdConfig adCfg = AdConfig.getInstance();
        FirebaseApp.initializeApp(this);
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.remote_config_defaults, "configns:firebase");
        adCfg.remoteConfig = remoteConfig;
        // Interstitials wait until the fetch completes; FetchCompleteListener clears the flag.
        adCfg.fetchPending = true;
        // The completion listener and the success listener both receive the same AdConfig
        // instance.
        remoteConfig.fetch().addOnCompleteListener(new FetchCompleteListener(adCfg))
                .addOnSuccessListener(new FetchSuccessListener(adCfg));

        AnalyticsSetup.startFlurry(this);

        AppStats.load(this);
        AppStats s = AppStats.getInstance();
        s.lastSessionTime = TimeUtils.now();
        // A zero first-run time means no stats existed yet; this marks the first launch and flags
        // the update info as shown.
        if(s.appFirstRunTime == 0L) {
            s.appFirstRunTime = s.lastSessionTime;
            s.updateInfoShown = true;
            AppStats.markStatsDirty();
        } else s.updateInfoShown = false;

        // DeviceConfig is a single static instance, so a second onCreate in the same process fails
        // here.
        if (DeviceConfig.instance != null) {
            throw new IllegalArgumentException("Already initialized");
        }
        DeviceConfig.instance = new DeviceConfig(this);

        // initialize mobile ads client
        MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");

        // The first line is the timestamp written by ExceptionLogger. The crash counter grows only
        // when it differs from the last recorded crash time, so the same log is never counted
        // twice. Any read or parse failure is swallowed, and the file is deleted either way.
        if(crashLog.exists()) {
            BufferedReader r = null;
            try {
                r = new BufferedReader(new FileReader(crashLog));
                long crashTime = Long.valueOf(r.readLine());
                AppStats st = AppStats.getInstanceOrNull();
                if (crashTime != st.lastCrashTime) {
                    st.lastCrashTime = crashTime;
                    ++st.crashCounter;
                    AppStats.markStatsDirty();
                }
            } catch (Exception e) {
            } finally {
                IoUtils.closeQuietly(r);
                crashLog.delete();
            }
        }
    }
    
    public static final class ExceptionLogger implements Thread.UncaughtExceptionHandler {

        private Thread.UncaughtExceptionHandler defaultHandler;
        private String logPath;

        public ExceptionLogger(String logPath) {
            this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            this.logPath = logPath;
        }

        @Override
        public final void uncaughtException(Thread t, Throwable e) {
            File f = new File(this.logPath);
            PrintWriter w = null;

            try {
                // FileOutputStream truncates the file, so only the most recent crash is kept for
                // the next launch to read.
                w = new PrintWriter(new FileOutputStream(f));
                try {
                    w.print(System.currentTimeMillis());
                    w.println();
                    e.printStackTrace(w);
                } catch (Exception writeError) {
                    // a failed crash log must not hide the original exception
                }
            } catch (Exception openError) {
                // log file could not be opened; still pass the exception on
            } finally {
                IoUtils.closeQuietly(w);
            }

            // Forwarding lets the normal crash handling still run after the log is written.
            if (this.defaultHandler != null) {
                this.defaultHandler.uncaughtException(t, e);
            }

        }
    }
}
