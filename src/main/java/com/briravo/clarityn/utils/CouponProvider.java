/*
 * Answers only URIs whose last path segment is coupon.pdf. Each open copies the asset to the cache
 * directory and returns a read-only descriptor on that copy. getType and openFile use the same
 * name check, so a URI that gets no type also fails to open. The query, insert, delete and update
 * methods change nothing and report no rows.
 */
package com.briravo.clarityn.utils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serves the coupon, content://<package>/coupon.pdf, from the app's assets to the app the user
 * shares it with.
 */
public class CouponProvider extends ContentProvider {

    private static final String COUPON = "coupon.pdf";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return COUPON.equals(uri.getLastPathSegment()) ? "application/pdf" : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any other name gets FileNotFoundException, the exception ContentProvider uses for a file
        // it cannot supply.
        if (!COUPON.equals(uri.getLastPathSegment())) throw new FileNotFoundException(uri.toString());
        // Assets are compressed inside the package, so the coupon is copied out to be opened.
        File file = new File(getContext().getCacheDir(), COUPON);
        try {
            InputStream in = getContext().getAssets().open(COUPON);
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                // Copies in 4096-byte chunks until read returns -1 at the end of the asset. An
                // existing cached copy is overwritten.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            // Rethrown as FileNotFoundException because openFile can only throw that checked
            // exception.
            throw new FileNotFoundException(e.getMessage());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
