/*
 * Shows one media file full screen for a host activity that implements ViewerCallbacks, choosing
 * the view by the last three characters of the path. A gif goes into a GifMovieView, an mp4 into a
 * VideoView with animated play and replay buttons, and anything else into an ImageView holding a
 * downsampled Bitmap. onCreate reads the path and uri stored by newInstance before onCreateView
 * builds the view. onResume starts playback and reloads a still image released by onPause, and the
 * options menu shares, deletes, toggles gif scaling or opens an info dialog. Package-visible
 * members are shared with the listener classes in this package.
 */
package com.beltenia.photobender;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.ShareActionProvider;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.VideoView;

import com.beltenia.photobender.dialog.ImageInfoDialog;
import com.beltenia.photobender.util.BitmapUtils;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.view.GifMovieView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * image view fragment
 */
public class ImageViewerFragment extends Fragment {
    /**
     * Argument keys. onCreate(Bundle) reads both back and throws if the path is missing.
     */
    private final static String ARG_FILE = "com.beltenia.image_file";
    private final static String ARG_URI = "com.beltenia.image_uri";

    /**
     * Required control methods
     */
    public interface ViewerCallbacks {
        /**
         * Called when the user shares the image
         */
        public void onShareRequested();

        /**
         * Called after the image file has been deleted
         */
        public void onImageDeleted();
    }

    /**
     * Decoded still image, kept so onPause() can recycle it after detaching imageView.
     */
    private Bitmap bitmap;
    /**
     * Frame the loaded view is added to. onResume() reuses it to reload a still image.
     */
    private ViewGroup container;
    private ImageView imageView;
    /**
     * Non-null only when a gif was read into memory. Playback, the scale-type menu item and
     * onResume() all branch on it.
     */
    private GifMovieView gifView;
    /**
     * The play button's drawable level shows playback state: 1 while playing, 0 when stopped or
     * finished.
     */
    private View playButton;
    private View replayButton;
    /**
     * Both slide animations and repeatAnimation are loaded only for mp4 files. Animated show and
     * hide check videoView first, so they never touch these for other media.
     */
    private Animation slideInAnimation;
    private Animation slideOutAnimation;
    Animation repeatAnimation;
    /**
     * Shared by the prepared and completion callbacks. Its looping flag is set before each start.
     */
    private VideoListener videoListener;
    /**
     * Non-null only for an existing mp4, and package-visible for the play and replay listeners.
     */
    VideoView videoView;


    /**
     * Null until onCreateOptionsMenu runs.
     */
    private Menu menu;
    /**
     * Upper bounds for the decoded bitmap, set once in onCreate from the display size.
     */
    private int maxWidth;
    private int maxHeight;
    private boolean loaded;

    /**
     * Read from the arguments in onCreate. DeleteConfirmListener checks filePath and deletes
     * through uri.
     */
    String filePath;
    Uri uri;

    public ImageViewerFragment() {}

    /**
     * The uri is stored as a string and parsed back in onCreate(Bundle), so imageUri must not be
     * null here.
     */
    public static ImageViewerFragment newInstance(String filePath, Uri imageUri) {
        Bundle args = new Bundle();
        args.putString(ARG_FILE, filePath);
        args.putString(ARG_URI, imageUri.toString());

        ImageViewerFragment fragment = new ImageViewerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // enable the options menu
        setHasOptionsMenu(true);
        // Needs getActivity(), which is available here because onAttach runs before onCreate.
        setImageProportions();

        Bundle args = getArguments();
        filePath = args.getString(ARG_FILE);
        uri = Uri.parse(args.getString(ARG_URI));

        if (filePath == null || uri == null) {
            throw new IllegalArgumentException("Wrong fragment arguments: image file is null, uri " + uri);
        }
    }

    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        // Share, the share target listener and DeleteConfirmListener cast getActivity() to
        // ViewerCallbacks. This check requires the interface up front.
        if (!(context instanceof ViewerCallbacks)) {
            throw new IllegalArgumentException("Wrong activity type");
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.kr_fragment_image_viewer, container, false);
        playButton = rootView.findViewById(R.id.kr_image_view_bt_play);
        replayButton = rootView.findViewById(R.id.kr_image_view_bt_replay);
        // Controls start GONE. onResume() shows them without animation when a video is present.
        hideControls(false);

        this.container = (ViewGroup) rootView.findViewById(R.id.kr_image_view_image_container);

        int filePathLen = filePath.length();
        File file = new File(filePath);

        // The extension check below needs three characters. A shorter path shows a toast and
        // finishes the activity, and no click listener is set.
        if (filePathLen < 3) {
            Toast.makeText(getActivity(), "Wrong file name", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } else {
            loaded = false;

            // Case-insensitive test of the last three characters. "clip.GIF" takes this branch,
            // while "a.jpeg" ends in "peg" and falls through to the still-image decoder.
            if (filePath.substring(filePath.length() - 3, filePath.length()).equalsIgnoreCase("gif")) {
                gifView = loadGif(file);
                if (gifView != null) {
                    this.container.addView(gifView);
                    loaded = true;

                    // scale type can be used only for gifs
                    if (menu != null) {
                        // The menu may be created before or after the gif loads. This covers the
                        // case where it already exists, and onCreateOptionsMenu(Menu, MenuInflater)
                        // covers the other.
                        menu.findItem(R.id.kr_image_viewer_action_scaleType).setVisible(true);
                    }

                } else {
                    // loadGif returned null, so the gif is decoded as a still Bitmap instead.
                    loaded = loadStaticImage(file, this.container);
                    if (!loaded) {
                        getActivity().finish();
                    }
                }
            } else if (filePath.substring(filePath.length() - 3, filePath.length()).equalsIgnoreCase("mp4")) {
                VideoView view;
                // A missing mp4 leaves videoView null, which finishes getActivity() below.
                if (!file.exists()) {
                    view = null;
                } else {
                    view = new VideoView(getActivity());
                    view.setVideoPath(file.getPath());
                    view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
                    // Errors during preparation or playback end in VideoErrorListener, which
                    // finishes the activity.
                    view.setOnErrorListener(new VideoErrorListener(this));
                }
                videoView = view;

                if (videoView != null) {
                    this.container.addView(videoView);

                    // set listener that will update play button icon
                    videoListener = new VideoListener((ImageView) playButton);
                    // Starts without looping. ReplayClickListener later switches looping on
                    // through playVideo(true).
                    videoListener.looping = false;
                    videoView.setOnPreparedListener(videoListener);
                    videoView.setOnCompletionListener(videoListener);

                    // Show and hide animate the same two buttons. Their listeners set visibility
                    // at the right moment: VISIBLE at the start of the slide-in and GONE at the
                    // end of the slide-out.
                    slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_in_bottom);
                    slideOutAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.abc_slide_out_bottom);
                    repeatAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.kr_repeat_button);

                    slideInAnimation.setAnimationListener(new ShowControlsListener(this));
                    slideOutAnimation.setAnimationListener(new HideControlsListener(this));

                    playButton.setOnClickListener(new PlayPauseClickListener(this));
                    replayButton.setOnClickListener(new ReplayClickListener(this));
                    loaded = true;
                } else {
                    getActivity().finish();
                }

            } else {
                // load static image otherwise
                loaded = loadStaticImage(file, this.container);
                if (!loaded) {
                    getActivity().finish();
                }
            }

            // Tapping the content toggles the action bar and the playback controls together. Both
            // are hidden while actionBar.isShowing() is true and shown otherwise.
            rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The action bar is reached through the AppCompat delegate, so the host must
                    // be an AppCompatActivity.
                    ActionBar actionBar = ((AppCompatActivity) getActivity()).getDelegate().getSupportActionBar();
                    if (actionBar.isShowing()) {
                        actionBar.hide();
                        hideControls(true);
                    } else {
                        actionBar.show();
                        showControls(true);
                    }
                }
            });
        }

        return rootView;
    }

    /**
     * Derives the decode bound from the display: the longer side is used for both dimensions and
     * then scaled by 1.4. Example: a 1080x1920 display gives 1920 for both, and 1920 * 1.4 gives
     * 2688.
     */
    private void setImageProportions() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        //get display width and height
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            maxWidth = size.x;
            maxHeight = size.y;
        } else {
            maxWidth = display.getWidth();
            maxHeight = display.getHeight();
        }
        // use the larger side for both dimensions
        if (maxHeight > maxWidth) {
            maxWidth = maxHeight;
        } else {
            maxHeight = maxWidth;
        }

        // enlarge the maximum image size
        maxWidth *= 1.4;
        maxHeight *= 1.4;

    }

    /**
     * Both buttons run the same Animation instance.
     */
    private void startControlsAnimation(Animation animation) {
        playButton.startAnimation(animation);
        replayButton.startAnimation(animation);
    }

    /**
     * Called directly and from the show and hide animation listeners.
     */
    void setControlsVisibility(int visibility) {
        playButton.setVisibility(visibility);
        replayButton.setVisibility(visibility);
    }

    /**
     * Sets the video path again before starting, so playback restarts from the beginning and the
     * looping flag is applied when the player is prepared again. Also starts a gif if one is
     * shown; a still image is unaffected.
     */
    void playVideo(boolean repeat) {
        if (videoView != null) {
            ((ImageView) playButton).getDrawable().setLevel(1);
            videoListener.looping = repeat;
            videoView.setVideoPath(filePath);
            videoView.start();
        }

        if (gifView != null) {
            gifView.startPlaying();
        }
    }

    final void stopPlayback() {
        if (videoView != null) {
            ((ImageView) playButton).getDrawable().setLevel(0);
            videoView.stopPlayback();
        }

        if (gifView != null) {
            gifView.stopPlaying();
        }

    }

    /**
     * The animated show applies only to videos, since the slide animations exist only then.
     * Without animation the buttons are set VISIBLE for any media.
     */
    public final void showControls(boolean animate) {
        if (animate) {
            if (videoView != null) {
                startControlsAnimation(slideInAnimation);
            }
        } else {
            setControlsVisibility(View.VISIBLE);
        }
    }

    /**
     * Mirror of showControls: the slide-out ends in GONE through HideControlsListener, and the
     * direct path sets GONE immediately.
     */
    public final void hideControls(boolean animate) {
        if (animate) {
            if (videoView != null) {
                startControlsAnimation(slideOutAnimation);
            }
        } else {
            setControlsVisibility(View.GONE);
        }
    }

    /**
     * Returns false when loadBitmap produced no view. Callers then finish getActivity().
     */
    private boolean loadStaticImage(File file, ViewGroup container) {
        imageView = loadBitmap(file);
        if (imageView != null) {
            container.addView(imageView);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.kr_image_viewer, menu);
        this.menu = menu;

        // Below SDK 23 the share item gets a ShareActionProvider with a ready intent. Otherwise
        // onOptionsItemSelected(MenuItem) launches a chooser instead.
        if (Build.VERSION.SDK_INT < 23) {
            MenuItem shareMenuItem = menu.findItem(R.id.kr_image_viewer_action_share);
            ShareActionProvider shareProvider = new ShareActionProvider(getActivity());
            MenuItemCompat.setActionProvider(shareMenuItem, shareProvider);
            // The intent is built once here, so the provider shares the uri held at menu creation.
            shareProvider.setShareIntent(createShareIntent());
            // Reports shares made through the provider to the activity as well.
            shareProvider.setOnShareTargetSelectedListener(new ShareTargetListener(this));
        }

        // gif
        if (gifView != null) {
            menu.findItem(R.id.kr_image_viewer_action_scaleType).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.kr_image_viewer_action_share:
                // fall back to a chooser when there is no share provider
                ShareActionProvider appSharer = (ShareActionProvider) MenuItemCompat.getActionProvider(item);
                if (appSharer == null) {
                    startActivity(
                          Intent.createChooser(
                                                 createShareIntent(),
                                                 getString(R.string.kr_action_share)
                                              )
                     );
                }

                ((ViewerCallbacks) getActivity()).onShareRequested();
                return true;

            case R.id.kr_image_viewer_action_delete:
                // Deletion runs only from the positive button. Cancel has no listener and just
                // closes the dialog.
                new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.kr_dlg_are_you_sure_you_want_to_delete)
                    .setPositiveButton(R.string.kr_dialog_delete, new DeleteConfirmListener(this))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
                return true;

            case R.id.kr_image_viewer_action_scaleType:
                if (gifView != null) {
                    // Toggles between scale types 1 and 0, and any value other than 1 becomes 1.
                    // loadGif starts at 0, so the first tap sets 1 and the next sets 0.
                    int st = gifView.getScaleType();
                    st = (st == 1) ? 0 : 1;
                    gifView.setScaleType(st);
                }
                return true;

            case R.id.kr_image_viewer_action_info:
                ImageInfoDialog dialog = ImageInfoDialog.newInstance(filePath);
                dialog.show(getFragmentManager(), "ImageInfo");
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Builds an ACTION_SEND intent that carries the media uri as the stream, plus subject and text
     * extras. The MIME type comes from the file extension.
     */
    private Intent createShareIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.kr_share_subject_shared_from_appname));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.kr_share_text_made_with_hashappname) + " - http://studio.example/app");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra("com.facebook.platform.extra.APPLICATION_ID", getString(R.string.facebook_app_id));

        String ext = IoUtils.getFileExtension(filePath);

        String mimeType;
        if (ext.equals("gif")) {
            mimeType = "image/gif";
        } else if (ext.equals("jpg")) {
            mimeType = "image/jpeg";
        } else if (ext.equals("png")) {
            mimeType = "image/png";
        } else if (ext.equals("mp4")) {
            mimeType = "video/mp4";
        } else {
            mimeType = "image/*";
            Toast.makeText(getContext(), "Unknown file extension", Toast.LENGTH_SHORT).show();
        }

        intent.setType(mimeType);
        return intent;
    }

    @Override
    public final void onResume() {
        super.onResume();

        // check file existence, if no such file available, return back
        if (filePath == null || !new File(filePath).exists()) {

            getActivity().finish();
        } else {
            // Buttons are shown at once for a video and kept hidden for every other kind.
            if (videoView != null) {
                showControls(false);
            } else {
                hideControls(false);
            }

            // Starts video and gif playback. With neither present it has no effect.
            playVideo(false);

            // A still image is reloaded here once onPause() detached and recycled its bitmap.
            if (imageView == null && gifView == null && videoView == null) {
                loadStaticImage(new File(filePath), container);
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();


        // Stops the video and the gif so nothing plays while paused.
        stopPlayback();
        if (imageView != null) {
            // The view is cleared and detached before the recycle, so no view can draw the
            // recycled bitmap. onResume() rebuilds both.
            imageView.setImageBitmap(null);
            ((ViewGroup) imageView.getParent()).removeView(imageView);
            imageView = null;
            bitmap.recycle();
            bitmap = null;

            // Hints the runtime to reclaim the released image memory.
            System.gc();
        }

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }

    /**
     * Reads the whole file into memory for GifMovieView and returns null on any failure. Only on
     * out-of-memory is getActivity() not finished, so the caller can fall back to a still image.
     */
    private GifMovieView loadGif(File file) {
        InputStream is = null;

        try {
            // The whole file is read into one array whose size is the file length cast to int.
            int size = (int) file.length();
            is = new BufferedInputStream(new FileInputStream(file));

            byte[] bytes;
            bytes = new byte[size];

            is.read(bytes);

            GifMovieView movieView = new GifMovieView(getActivity());
            movieView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            // Scale type 0 is the starting value that the menu toggle flips.
            movieView.setScaleType(0);
            movieView.setMovie(bytes);

            return movieView;
        } catch (FileNotFoundException e) {
            Toast.makeText(getActivity().getApplicationContext(), "File not found", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } catch (IOException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Reading image failed", Toast.LENGTH_SHORT).show();
            getActivity().finish();
        } catch (OutOfMemoryError e) {
            Toast.makeText(getActivity().getApplicationContext(), "Not enougth memmory. Drawing only the first frame.", Toast.LENGTH_SHORT).show();
        } finally {
            // Closes the stream on every path, including the successful return.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        return null;
    }

    /**
     * Two-pass decode: the first pass with inJustDecodeBounds reads only the size, and the second
     * decodes with an inSampleSize from BitmapUtils for the maxWidth and maxHeight bounds. Returns
     * null when the size is unreadable, when decoding runs out of memory or when it yields no
     * bitmap. The last two cases also toast and finish the activity.
     */
    private ImageView loadBitmap(File file) {
        ImageView imageView = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);

        // Non-positive sizes mean the file could not be read as an image. Null is then returned
        // without a toast.
        if (options.outWidth > 0 && options.outHeight > 0) {

            // decode inSampleSize
            options.inSampleSize = BitmapUtils.calculateSampleSize(options, maxWidth, maxHeight);

            // now decode bitmap
            options.inJustDecodeBounds = false;

            try {
                // Assigns the field, so onPause() can recycle this bitmap later.
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
            } catch (OutOfMemoryError e) {
                Toast.makeText(getActivity().getApplicationContext(), "Not enought memmory to view image", Toast.LENGTH_SHORT).show();
                getActivity().finish();
                return null;
            }

            if (bitmap == null) {
                Toast.makeText(getActivity().getApplicationContext(), "Image viewer: wrong image", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            } else {
                imageView = new ImageView(getActivity());

                imageView.setLayoutParams(new FrameLayout.LayoutParams(
                                            FrameLayout.LayoutParams.MATCH_PARENT,
                                            FrameLayout.LayoutParams.MATCH_PARENT
                                         ));

                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                imageView.setBackgroundColor(Color.BLACK);

            }
        }

        return imageView;
    }

    /**
     * Static and holding only a weak reference to the play button, so the media player's callbacks
     * keep neither the fragment nor the button reachable.
     */
    private static class VideoListener implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener {

        private WeakReference<ImageView> imageViewRef;
        /**
         * Read in onPrepared, so a change takes effect only when the video is prepared again.
         */
        boolean looping;

        private VideoListener(ImageView imageView) {
            imageViewRef = new WeakReference<>(imageView);
        }

        @Override
        public void onCompletion(MediaPlayer mp) {
            ImageView imageView = imageViewRef.get();
            if (imageView != null) {
                // Returns the button to its stopped level when playback ends.
                imageView.getDrawable().setLevel(0);
            }
        }

        @Override
        public void onPrepared(MediaPlayer mp) {

            mp.setLooping(looping);
        }
    }
}
