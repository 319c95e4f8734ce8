/*
 * Handles three kinds of storage. It copies a raw resource to a fixed shared.png file on external
 * storage and exposes it as a file Uri. It saves and loads Serializable objects in app-private
 * files with Java serialization, and it reads a raw resource as UTF-8 text. Failures are logged or
 * printed rather than thrown, except in getRawUTF8Resource, which wraps them in RuntimeException.
 * Each method closes its streams in finally blocks.
 */
package com.briravo.clarityn.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class StorageUtils {

    private static final String TAG = "StorageUtils";

    private StorageUtils() {

    }

    // get an external Uri for shared.png
    public static Uri getPNGExternalURI() {
        return Uri.fromFile(getPNGExternalFile());
    }

    // get an external file for shared.png
    public static File getPNGExternalFile() {
        final String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/com.briravo.clarityn/";
        final File dir = new File(filePath);
        // The result of mkdirs is ignored. It is false when the folder already exists, which is
        // the usual case after the first call.
        dir.mkdirs();
        final File outFile = new File(dir, "shared.png");
        return outFile;
    }

    // copy a raw resource into shared.png on the external storage
    public static void copyPNGToExternal(Context context, int resid) {

        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            inputStream = context.getResources().openRawResource(resid);
            File outFile = getPNGExternalFile();
            // The path is the same on every call and this stream truncates the file, so each copy
            // replaces the previous shared.png.
            fileOutputStream = new FileOutputStream(outFile.getAbsolutePath());
            byte buffer[] = new byte[1024];
            int length = 0;

            // read returns -1 at the end of the stream. A 2500-byte resource is copied in chunks
            // of 1024, 1024 and 452 bytes.
            while ((length = inputStream.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (IOException e) {
            // After a failed read or write, the file may be left partly written.
            e.printStackTrace();
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {

            }
            try {
                // Closes the output too when a write failed before its own close.
                fileOutputStream.close();
            } catch (Exception e) {

            }
        }
    }

    // put object
    public static void storeObject(Context context, Serializable object, String name) {
        // MODE_PRIVATE makes the file readable only by this app and replaces any earlier file of
        // the same name.
        storeObject(context, object, name, Context.MODE_PRIVATE);
    }

    public static void storeObject(Context context, Serializable object, String name, int mode) {

        FileOutputStream fos = null;
        try {
            fos = context.openFileOutput(name, mode);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(object);
            // Closing flushes the object stream into the file and closes the file.
            os.close();
        } catch (Exception e) {
            // Any failure, such as an object graph with a non-serializable member, is logged under
            // the file name and not passed on.
            Log.w(TAG, name, e);
        } finally {
            try {
                // Closes the file when writing failed; a second close has no effect.
                if (fos != null) fos.close();
            } catch (IOException e) {
            }
        }
    }

    // get object
    public static Serializable retrieveObject(Context context, String name) {

        Serializable object = null;

        FileInputStream fis = null;
        try {
            // A missing file is the normal case when nothing has been saved yet, and it yields
            // null silently. Other failures, such as a class that changed since the object was
            // written, are logged and also yield null, so callers must check for null before
            // casting.
            fis = context.openFileInput(name);
            ObjectInputStream is = new ObjectInputStream(fis);
            object = (Serializable) is.readObject();
        } catch (FileNotFoundException e) {
            // do nothing
        } catch (Exception e) {
            Log.w(TAG, name, e);
        } finally {
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
            }
        }

        return object;
    }

    // read a raw resource as a UTF-8 string
    public static String getRawUTF8Resource(Context context, int ident) {
        StringBuilder body = new StringBuilder();
        InputStream inputStream = context.getResources().openRawResource(ident);
        try {
            InputStreamReader in = new InputStreamReader(inputStream, "UTF-8");
            // Reads in chunks of 16K chars until read returns -1. An IOException becomes a
            // RuntimeException.
            char[] buffer = new char[1024 * 16];
            int len = 0;
            try {
                while ((len = in.read(buffer)) > 0) {
                    body.append(buffer, 0, len);
                }
                // The finally blocks below cover the case where reading throws before these closes
                // run.
                in.close();
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException closing reader", e);
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e(TAG, "IOException closing stream", e);
            }
        }
        return body.toString();
    }
}
