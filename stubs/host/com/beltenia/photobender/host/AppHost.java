// The host's part of the start command (Android itself is not here): Robolectric creates the manifest's
// NativeApplication and the launcher activity and drives them through their lifecycle. Given a photo
// (-Dphoto=FILE) it answers the app's own image picker with that file and hands the crop screen's result
// back, as the system would. It prints what the screen shows and writes target/screen.png (drawn for real
// where Robolectric has native graphics, x86_64 Linux: see pom.xml).
// Run: mvn test -Dtest=AppHost [-Dphoto=FILE]
package com.beltenia.photobender.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.beltenia.photobender.CropActivity;
import com.beltenia.photobender.PhotoBenderActivity;
import com.beltenia.photobender.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void start() throws Exception {
        ActivityController<PhotoBenderActivity> controller = Robolectric.buildActivity(PhotoBenderActivity.class).setup();
        PhotoBenderActivity activity = controller.get();
        idle();
        String photo = System.getProperty("photo", "");
        if (!photo.isEmpty()) {
            openPhoto(activity, new File(photo));
        }
        print(activity.getWindow().getDecorView(), "");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }

    /** Answers the picker with the file, runs the crop screen to its result and hands that back. */
    public static void openPhoto(PhotoBenderActivity activity, File file) throws InterruptedException {
        ShadowActivity main = shadowOf(activity);
        main.clickMenuItem(R.id.kr_action_open);
        ShadowActivity.IntentForResult pick = main.getNextStartedActivityForResult();
        main.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        ShadowActivity.IntentForResult crop = main.getNextStartedActivityForResult();
        ActivityController<CropActivity> cropController = Robolectric.buildActivity(CropActivity.class, crop.intent).setup();
        idle();
        shadowOf(cropController.get()).clickMenuItem(android.R.id.home);
        ShadowActivity cropShadow = shadowOf(cropController.get());
        main.receiveResult(crop.intent, cropShadow.getResultCode(), cropShadow.getResultIntent());
        cropController.pause().stop().destroy();
        idle();
    }

    /** Runs the main looper until background work has posted its results. */
    public static void idle() throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String name = "";
        try {
            name = view.getResources().getResourceEntryName(view.getId());
        } catch (Exception noName) {
            // a view without an id of its own
        }
        CharSequence text = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
        if (text != null && text.length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + name + ": \"" + text + "\""
                    + (view.isClickable() ? (view.isEnabled() ? " (enabled)" : " (disabled)") : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
