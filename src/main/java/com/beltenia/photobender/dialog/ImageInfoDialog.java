/*
 * Builds a text summary of an image file and shows it in a titled, cancelable alert with an OK
 * button. newInstance stores the path in the arguments under "image_file", Args reads it back, and
 * onCreateDialog passes it to readImageInfo, which returns the message. readImageInfo decodes only
 * the image bounds for format and resolution, then adds the modification date, file size and
 * absolute path.
 */
package com.beltenia.photobender.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.beltenia.photobender.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class ImageInfoDialog extends DialogFragment {

    /**
     * The key written here must match the one Args reads.
     */
    public static ImageInfoDialog newInstance(String photoPath) {
        final ImageInfoDialog frag = new ImageInfoDialog();
        final Bundle args = new Bundle();
        args.putString("image_file", photoPath);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Args args = new Args(this);
        final String message = readImageInfo(args.imagePath);

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // setTitle returns the same builder, so titledBuilder and builder are one object and the
        // later setPositiveButton applies to the same dialog.
        final AlertDialog.Builder titledBuilder = builder.setTitle(R.string.kr_action_image_info);
        titledBuilder.setIcon(R.drawable.kr_action_about);
        titledBuilder
                .setMessage(message)
                .setCancelable(true);
        final String ok = "OK";
        builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }

    /**
     * Returns the fallback text only when the file does not exist; an existing file that cannot be
     * decoded still gets its title, date, size and path lines. Every block ends with a blank line
     * except the path, which ends with a single newline.
     */
    protected String readImageInfo(String imagePath) {
        String message = null;
        final File file = new File(imagePath);
        if (file.exists()) {
            final StringBuilder builder = new StringBuilder();
            String name = file.getName();
            // Cuts at the last dot: "my.photo.jpg" becomes "my.photo". A name whose only dot
            // starts it (index 0) is kept whole.
            final int lastDot = name.lastIndexOf('.');
            if (lastDot > 0) {
                name = name.substring(0, lastDot);
            }
            final String title = getActivity().getString(R.string.kr_title) + ' ' + name;
            builder.append(title + "\n\n");
            
            BufferedInputStream bufferedInputStream = null;
            try {
                // If the file cannot be opened, the exception is caught and only the format and
                // resolution lines are missing; the finally block closes the stream whenever it
                // was opened.
                bufferedInputStream = new BufferedInputStream(new FileInputStream(file));

                final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds set, decodeStream fills only outWidth, outHeight and
                // outMimeType and allocates no pixels; when the stream cannot be decoded the width
                // and height stay non-positive, which skips both the format and resolution lines.
                bmOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(bufferedInputStream, null, bmOptions);
                
                if (bmOptions.outWidth > 0 && bmOptions.outHeight > 0) {
                    final String format;
                    final String mimeType = bmOptions.outMimeType;
                    if (mimeType != null) {
                        // Example: "image/png" has its slash at index 5 and the suffix "png" maps
                        // to PNG; "image/webp", or a type ending in a slash, gets no format line.
                        final int slashPosition = mimeType.indexOf('/');
                        if (slashPosition >= 0 && slashPosition < mimeType.length() - 1) {
                            final String mimeSuffix = mimeType.substring(slashPosition + 1);
                            if (mimeSuffix.equalsIgnoreCase("jpeg")) {
                                format = "JPEG";
                            } else
                            if (mimeSuffix.equalsIgnoreCase("png")) {
                                format = "PNG";
                            } else
                            if (mimeSuffix.equalsIgnoreCase("gif")) {
                                format = "GIF";
                            }
                            else {
                                format = null;
                            }
                        } else {
                            format = null; // Unexpected
                        }

                        if (format != null) {
                            builder.append(
                                getActivity().getString(R.string.kr_format) + ' ' + format + "\n\n");
                        }
                    }
                    // The template receives width then height, e.g. 1920 and 1080 for a full HD
                    // photo.
                    final String resolutionTemplate = getActivity().getString(R.string.kr_resolution);
                    final String resolution =
                        String.format(resolutionTemplate, bmOptions.outWidth, bmOptions.outHeight);
                    builder.append(resolution + "\n\n");
                } else {
                    ImageInfoDialog.class.getSimpleName();
                }
            } catch (FileNotFoundException e) {
            } finally {
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            
            final DateFormat dateFormat = DateFormat.getDateTimeInstance();
            final Date lastModDate = new Date(file.lastModified());
            final String dateStr =  getActivity().getString(R.string.kr_date) + ' ' + dateFormat.format(lastModDate);
            builder.append(dateStr + "\n\n");

            // Divides by 1000, not 1024: a 2,500,000-byte file passes 2500.0 to the size template.
            final float lengthKb = file.length() / 1000.0f;
            final String kbFormat = getActivity().getString(R.string.size_kb);
            final String kbSize = String.format(kbFormat, lengthKb);
            builder.append(kbSize + "\n\n");
            
            final String path = file.getAbsolutePath();
            final String pathStr = getActivity().getString(R.string.kr_path) + ' ' + path;
            builder.append(pathStr + '\n');

            message = builder.toString();
        }
        final String errorNew = "Failed to read image info.";
        return message != null ? message : errorNew;
    }

    static class Args {
        final String imagePath;
        public Args(ImageInfoDialog source) {
            final Bundle args = source.getArguments();
            // Reads the path stored by newInstance under the same key.
            this.imagePath = args.getString("image_file");
        }
    }
}
