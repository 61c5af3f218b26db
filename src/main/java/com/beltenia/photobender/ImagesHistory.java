/*
 * Keeps a list of recently used images, each as a path and URI string pair, in a private app file
 * using Java object serialization. loadHistory opens the file and readHistory deserializes the
 * list into a new instance; saveHistory and writeHistory do the reverse and overwrite the whole
 * file. Only the imageInfos list is written, not the ImagesHistory object. Any missing file or
 * read error is turned into a null history or a false result rather than an exception.
 */
package com.beltenia.photobender;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.LinkedList;

public class ImagesHistory {

    public static int maxSize = 10;
    public static final String FILE_NAME = "history";


    /**
     * Serializable so it can be written inside the list; the fixed serialVersionUID lets saved
     * files keep reading as long as the class stays compatible.
     */
    public static class ImageInfo implements Serializable {

        private static final long serialVersionUID = -6105395239396773398L;

        public ImageInfo(String path, String uri) {
            this.path = path;
            this.uri = uri;
        }


        public String path;
        public String uri;
    }





    /**
     * Creates new instance and fill it with history, if was previously saved.
     *
     * @return ImagesHistory if saved history file found and readable, otherwise return null.
     */
    public static ImagesHistory loadHistory(Context context) {
        FileInputStream fis = null;
        // Stays null when the file is missing, and readHistory also returns null on any read
        // error, so callers must handle null in both cases.
        ImagesHistory history = null;

        try {
            fis = context.openFileInput(FILE_NAME);
            history = readHistory(fis);
        } catch (FileNotFoundException e) {
            // File not exists
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }

        return history;
    }

    /**
     * Overwrites existing file with history file.
     */
    public static boolean saveHistory(Context context, ImagesHistory history) {
        FileOutputStream fos = null;
        boolean success = false;

        try {
            // MODE_PRIVATE replaces any earlier contents, so the saved list is always the whole
            // history.
            fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            // history must be non-null, because writeHistory reads its imageInfos field.
            success = ImagesHistory.writeHistory(fos, history);
        } catch (FileNotFoundException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }

        return success;
    }

    /**
     * Checks only the file list and never opens the file; any name ending in "history" counts, so
     * true does not mean loadHistory will succeed.
     */
    public static boolean hasHistory(Context context) {
        String[] filesList = context.fileList();
        if (filesList != null) {
            for (String file : filesList) {
                if (file.endsWith(FILE_NAME))
                    return true;
            }
        }
        return false;
    }

    public static boolean deleteHistory(Context context) {
        // Returns false when there is no such file to delete.
        return context.deleteFile(FILE_NAME);
    }



    private static boolean writeHistory(OutputStream os, ImagesHistory history) {
        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(new BufferedOutputStream(os));
            // Only the list is written; readHistory casts the object read back to
            // LinkedList<ImageInfo>.
            out.writeObject(history.imageInfos);
        } catch (IOException e) {
            return false;
        } finally {
            // Closing the object stream flushes the buffer and closes the wrapped streams beneath
            // it.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        // True only when writeObject finished without an IOException; failures on close are
        // ignored.
        return true;
    }



    private static ImagesHistory readHistory(InputStream is) {
        ObjectInputStream in = null;
        ImagesHistory history = new ImagesHistory();

        try {
            in = new ObjectInputStream(new BufferedInputStream(is));
            // A missing class, corrupt data or any other I/O error falls through to return null.
            history.imageInfos = (LinkedList<ImageInfo>)in.readObject();

            return history;
        } catch (ClassNotFoundException e) {
        } catch (StreamCorruptedException e) {
        } catch (IOException e) {
        } finally {
            // Runs before the return on success completes, so the stream is closed on every path.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }



    public LinkedList<ImageInfo> imageInfos;
}
