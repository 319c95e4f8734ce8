package com.briravo.clarityn.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.briravo.clarityn.common.WebService;
import com.briravo.clarityn.model.Store;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The store database. createDataBase builds it once from the stores shipped in
 * assets/stores.json; openDataBase opens it for reading, and getStores finds the stores nearest a
 * point.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "stores.db";
    private static final String STORES_ASSET = "stores.json";

    private final Context mContext;
    private String mStoresJson;
    private SQLiteDatabase mDatabase;

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
        mContext = context;
    }

    /**
     * Builds the database from the shipped stores unless it exists already.
     */
    public void createDataBase() throws IOException {
        if (mContext.getDatabasePath(DB_NAME).exists()) return;
        mStoresJson = WebService.stringFromInputStream(mContext.getAssets().open(STORES_ASSET));
        // Creating the database runs onCreate, which fills it.
        getWritableDatabase().close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stores (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, address TEXT NOT NULL, "
                + "latitude REAL NOT NULL, longitude REAL NOT NULL)");
        try {
            JSONArray stores = new JSONArray(mStoresJson);
            for (int i = 0; i < stores.length(); i++) {
                JSONObject store = stores.getJSONObject(i);
                ContentValues values = new ContentValues();
                values.put("name", store.getString("name"));
                values.put("address", store.getString("address"));
                values.put("latitude", store.getDouble("latitude"));
                values.put("longitude", store.getDouble("longitude"));
                db.insertOrThrow("stores", null, values);
            }
        } catch (JSONException e) {
            throw new SQLException("Unreadable " + STORES_ASSET, e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void openDataBase() throws SQLException {
        mDatabase = SQLiteDatabase.openDatabase(mContext.getDatabasePath(DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    /**
     * The count stores nearest latitude, longitude, nearest first. Distances are compared on a
     * flat map whose longitude is scaled by the cosine of the latitude, which is close enough
     * within Britain.
     */
    public List<Store> getStores(double latitude, double longitude, int count) {
        double scale = Math.cos(Math.toRadians(latitude));
        String lat = String.valueOf(latitude), lon = String.valueOf(longitude), sq = String.valueOf(scale * scale);
        Cursor cursor = mDatabase.rawQuery("SELECT name, address, latitude, longitude FROM stores "
                + "ORDER BY (latitude - ?) * (latitude - ?) + (longitude - ?) * (longitude - ?) * ? LIMIT ?",
                new String[]{lat, lat, lon, lon, sq, String.valueOf(count)});
        List<Store> stores = new ArrayList<Store>();
        try {
            while (cursor.moveToNext()) {
                stores.add(new Store(cursor.getString(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3)));
            }
        } finally {
            cursor.close();
        }
        return stores;
    }

    @Override
    public synchronized void close() {
        if (mDatabase != null) {
            mDatabase.close();
            mDatabase = null;
        }
        super.close();
    }
}
