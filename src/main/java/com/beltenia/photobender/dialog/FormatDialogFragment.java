/*
 * Shows a full-screen list of ready-made save formats built from the argument Bundle, plus a
 * custom row, and forwards the pick to the activity's CustomSaveDialogFragment.SaveListener.
 * onCreate turns the "argv" int array into FormatItem rows: GIF and, when AvcEncoder reports
 * support, MP4 if a preview size is given, then one or two still sizes, then the custom entry.
 * onCreateView inflates one ButtonWithCaption per row, tagged with its index so the shared click
 * listener can find the item. A click on the list root or a cancel reports onDialogCancelled. A
 * banner ad is added only under the remote flag, a connection and an unlicensed device, and its
 * resume, pause and destroy follow the fragment.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.beltenia.photobender.AdHelper;
import com.beltenia.photobender.R;
import com.beltenia.photobender.application.AdConfig;
import com.beltenia.photobender.application.DeviceConfig;
import com.beltenia.photobender.encoder.AvcEncoder;
import com.beltenia.photobender.util.Size;
import com.beltenia.photobender.util.IoUtils;
import com.beltenia.photobender.view.ButtonWithCaption;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class FormatDialogFragment extends DialogFragment {

    /**
     * One row: type is the save code sent to onSaveRequested (1004 marks the custom row), variant
     * picks the small, medium or large title for stills, and fps is 0 for stills.
     */
    public static final class FormatItem {
        int type; // save type
        int variant;
        int width;
        int height;
        int fps;

        public FormatItem(int type, int variant, int width, int height, int fps) {
            this.type = type;
            this.variant = variant;
            this.width = width;
            this.height = height;
            this.fps = fps;
        }
    }

    public List<FormatItem> formats;

    private ViewGroup rootView;
    private ViewGroup formatList;
    private View.OnClickListener itemClickListener;
    private CustomSaveDialogFragment.SaveListener listener;
    private AdView adView;


    public FormatDialogFragment() {
    }

    public static FormatDialogFragment newInstance() {
        return new FormatDialogFragment();
    }


    @Override
    public final void onAttach(Context context) {
        super.onAttach(context);
        listener = (CustomSaveDialogFragment.SaveListener) getActivity();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {

            // The argv order is fixed: bitmap size, maximum still size, preview size, GIF fps, MP4
            // size, MP4 fps, still type code; an array shorter than ten fails here.
            int[] argv = args.getIntArray("argv");
            int bmpWidth = argv[0];
            int bmpHeight = argv[1];
            int bmpMaxWidth = argv[2];
            int bmpMaxHeight = argv[3];
            int previewWidth = argv[4];
            int previewHeight = argv[5];
            int gifFps = argv[6];
            int mp4Size = argv[7];
            int mp4Fps = argv[8];
            int imageType = argv[9];


            formats = new ArrayList<>(4);
            // add GIF/MP4
            double ratio = (double) bmpWidth / bmpHeight;
            // Animation rows appear only when both preview dimensions are nonzero.
            boolean hasAnim = previewWidth != 0 && previewHeight != 0;
            if (hasAnim) {
                int w;
                int h;
                // Fits the bitmap into the preview box keeping its ratio; e.g. 2000x1000 into
                // 640x480 gives ratio 2.0 and 640x320, and since 320 fits the width is not
                // recomputed.
                if (bmpWidth <= previewWidth && bmpHeight <= previewHeight) {
                    w = bmpWidth;
                    h = bmpHeight;
                } else {
                    w = previewWidth;
                    h = (int) (w / ratio);
                    if (h > previewHeight) {
                        h = previewHeight;
                        w = (int) (h * ratio);
                    }
                }
                formats.add(new FormatItem(3, 2, w, h, gifFps));
                if (AvcEncoder.isSupported()) {
                    Size avcSize = AvcEncoder.fitDimensions(mp4Size, ratio);
                    w = avcSize.width;
                    h = avcSize.height;
                    formats.add(new FormatItem(4, 2, w, h, mp4Fps));
                }
            }
            // add still images: half size (if large enough) and full size
            {
                int w;
                int h;
                // Same fit against the maximum still size, with only the height clamped when just
                // the height is too large; e.g. 3000x2000 with a 2048x2048 maximum gives
                // 2048x1365.
                if (bmpWidth <= bmpMaxWidth && bmpHeight <= bmpMaxHeight) {
                    w = bmpWidth;
                    h = bmpHeight;
                } else if (bmpWidth > bmpMaxWidth) {
                    w = bmpMaxWidth;
                    h = (int) (w / ratio);
                    if (h > bmpMaxHeight) {
                        h = bmpMaxHeight;
                        w = (int) (h * ratio);
                    }
                } else {
                    h = bmpMaxHeight;
                    w = (int) (h * ratio);
                }
                // Variant 2 above 1400 px on either side, 1 above 800, else 0; in the example
                // 2048x1365 is variant 2, preceded by a half-size 1024x682 row of variant 1.
                int res = w > 1400 || h > 1400 ? 2 : (w > 800 || h > 800) ? 1 : 0;
                if (res > 0) {
                    formats.add(new FormatItem(imageType, res - 1, w / 2, h / 2, 0));
                }
                formats.add(new FormatItem(imageType, res, w, h, 0));
            }
            // The custom row is always last and carries no size.
            formats.add(new FormatItem(1004, 0, 0, 0, 0));
        } else {
            // Without arguments no rows are shown.
            formats = Collections.emptyList();
        }

        itemClickListener = new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
                Object tag = v.getTag();
                // The tag is the row index set in onCreateView(LayoutInflater, ...), so it must be
                // an Integer within formats.
                int i = (int) tag;
                FormatItem item = formats.get(i);
                if (listener != null) {
                    if (item.type == 1004) {
                        listener.onCustomRequested();
                    } else {
                        // List picks send no frame count, quality 90 and smoothing off.
                        listener.onSaveRequested(item.type, item.width, item.height, item.fps, 0, 90, false);
                    }
                }
            }
        };

        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.AppTheme_Dialog_Fullscreen);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        Window window = dialog.getWindow();
        // MATCH_PARENT in both directions makes the window fill the screen.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        int layout = R.layout.kr_dialog_save_list;
        rootView = (ViewGroup) inflater.inflate(layout, container, false);
        ButterKnife.bind(this, rootView);

        formatList = (ViewGroup) rootView.findViewById(R.id.kr_format_list);
        List<FormatItem> items = formats;

        // Indexed by FormatItem.variant, so variants 0, 1 and 2 map to the small, medium and large
        // titles.
        String[] stIds = {
                getActivity().getString(R.string.kr_dlg_small_picture),
                getActivity().getString(R.string.kr_dlg_medium_picture),
                getActivity().getString(R.string.kr_dlg_large_picture)
        };
        Resources res = getResources();

        Context ctx = formatList.getContext();


        // Numbers in the subtitles are formatted with the device's primary locale.
        Locale locale = getLocale(ctx);
        String str;
        for (int i = 0; i < items.size(); i++) {
            FormatItem item = items.get(i);

            String title = null;
            String subtitle = null;
            int iconId = 0;
            switch (item.type) {
                case 1:
                case 2:
                    iconId = R.drawable.kr_format_image_32dp;
                    title = stIds[item.variant];
                    subtitle = String.format(locale, "%1$dx%2$d", item.width, item.height);
                    // Type 1 gets a PNG suffix; type 2 rows show only the size.
                    if (item.type == 1) {
                        subtitle += ", PNG";
                    }
                    break;
                case 3:
                    str = res.getString(R.string.kr_dlg_animation_d_x_d_dfps);
                    title = str + " GIF";
                    subtitle = String.format(locale, "%1$dx%2$d, %3$dfps", item.width, item.height, item.fps);
                    iconId = R.drawable.kr_icon_movie_32dp;
                    break;
                case 4:
                    str = res.getString(R.string.kr_dlg_animation_d_x_d_dfps);
                    title = str + " MP4";
                    subtitle = String.format(locale, "%1$dx%2$d, %3$dfps", item.width, item.height, item.fps);
                    iconId = R.drawable.kr_icon_movie_32dp;
                    break;
                case 1004:
                    title = getActivity().getString(R.string.kr_dlg_custom);
                    iconId = R.drawable.kr_format_custom_32dp;
                    break;
                default:
                    break;
            }

            int layoutId = R.layout.kr_dialog_save_list_item;
            View v = inflater.inflate(layoutId, formatList, false);
            ButtonWithCaption b = (ButtonWithCaption) v;
            // This index tag is what itemClickListener uses to look up the FormatItem.
            b.setTag(i);
            b.setOnClickListener(itemClickListener);
            b.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
            b.setTexts(title, subtitle);
            formatList.addView(v);
        }
        // The banner needs all three: the remote flag, a network connection and no license.
        boolean remoteVisible = AdConfig.getInstance().remoteConfig.getBoolean("banner_enabled", "configns:firebase");
        if (remoteVisible && IoUtils.isOnline(getActivity()) && !DeviceConfig.instance.isLicensed()) {
            adView = new AdView(getActivity());
            adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
            adView.setAdSize(com.google.android.gms.ads.AdSize.SMART_BANNER);
            adView.loadAd(AdHelper.buildAdRequest());
            ViewGroup adViewContainer = (ViewGroup) rootView.findViewById(R.id.kr_adView_container);
            adViewContainer.setVisibility(View.VISIBLE);
            adViewContainer.addView(adView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        return rootView;
    }

    /**
     * Bound to the list root by the view binding; a click there counts as cancelling.
     */
    @OnClick(R.id.kr_dlg_save_list_root)
    public void onBackgroundClick(View v) {
        if (listener != null) {
            listener.onDialogCancelled();
        }
        dismiss();
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onDialogShown();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public final void onPause() {
        // The ad is paused before the fragment's own pause and destroyed before its own destroy.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    /**
     * API 24 and later keep a locale list, whose first entry is used; older versions read the
     * single locale field.
     */
    private static Locale getLocale(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList locales = context.getResources().getConfiguration().getLocales();
            return locales.get(0);
        }
        return context.getResources().getConfiguration().locale;
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        if (listener != null) {
            listener.onDialogCancelled();
        }
        super.onCancel(dialog);
    }
}
