/*
 * Keeps a small set of settings as JSON strings in a one-table SQLite database and mirrors them as
 * objects in an in-memory map. init stores the application context, clears the map and loads every
 * key registered in storeFields, converting each JSON value with Gson into the registered class.
 * Reads come only from the map, and saves update the map and then upsert the row. destroy closes
 * the database and drops the context; after that, any database access throws until init is called
 * again, though the map keeps its contents.
 */
package com.dorsafen.timetable.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import androidx.annotation.Nullable;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SettingStore {
    /**
     * Static, so it is shared by all callers. getSupplier refuses to work while it is null; it is
     * set by init and cleared by destroy.
     */
    private static Context appContext = null;
    private static final String TABLE_NAME = "setting";
    private static final String KEY_COLUMN = "key";
    private static final String VALUE_COLUMN = "value";

    /**
     * One row per key: key is the primary key, so the replacing insert in store overwrites the
     * previous value.
     */
    private static final String VERSION_TABLE_CREATE = "CREATE TABLE IF not exists `" + TABLE_NAME + "` (`"
            + KEY_COLUMN + "` varchar(128) not null PRIMARY KEY, `" + VALUE_COLUMN + "` TEXT NOT NULL, updated_time BIGINT not null)";

    /**
     * Pause in milliseconds after each failed attempt to open the database in ensureDatabase.
     */
    private static final   int  SLEEP_TIME_MS = 30;
    private static final String SCAccept_KEY = "scAcceptState";

    //记录存储的数据的类型，key=key, value = Class
    private static Map<String, Class<?>> storeFields = new HashMap<>();
    static {
        // Only keys listed here are loaded by getAll and returned by getSetting. A new setting
        // needs an entry naming the class Gson should build.
        storeFields.put(SCAccept_KEY, SCAcceptStat.class);
    }

    private final static SettingStore inst = new SettingStore();

    /**
     * Cache read by the getters; it is a concurrent map, so it can be touched from several
     * threads.
     */
    private Map<String, Object> dataMap = null;

    private boolean inited = false;

    protected SettingStore() {
        dataMap = new ConcurrentHashMap<>();
    }

    public static SettingStore getInstance() {
        return inst;
    }

    /**
     * 初始化。
     * @param activity activity
     */
    public void init(Activity activity) {
        appContext = activity.getApplicationContext();

        // Clearing first means a key whose row has vanished reads as null instead of keeping a
        // stale object.
        dataMap.clear();

        //从数据库中读取数据
        getAll();

        inited = true;
    }

    public void destroy() {
        getSupplier().closeDatabase();
        appContext = null;

        inited = false;

    }


    private void getAll() {
        //从数据库中读取数据
        for (Map.Entry<String, Class<?>> entry : storeFields.entrySet()) {
            String json = getByKey(entry.getKey());
            // Keys with no stored row, or whose read failed, are left out of the map.
            if (json != null) {
                //转换为对象
                Object o = new Gson().fromJson(json, entry.getValue());
                dataMap.put(entry.getKey(), o);
            }
        }
    }

    public  SCAcceptStat getSCAcceptState() {
        return (SCAcceptStat) getSetting(SCAccept_KEY);
    }
    public  void saveSCAcceptState(SCAcceptStat v) {
        saveSetting(SCAccept_KEY, v);
    }


    /**
     * Returns null for a key that is not registered in storeFields or was not loaded; otherwise
     * returns the cached object without touching the database.
     */
    private Object getSetting(String key) {
        if (storeFields.get(key) == null)
            return null;

        if (!dataMap.containsKey(key))
            return null;

        return dataMap.get(key);
    }

    private void saveSetting(String key, Object obj) {
        // The cache is updated before the write, so it keeps the new value even if store fails and
        // only logs.
        dataMap.put(key, obj);
        String json = new Gson().toJson(obj);

        store(key, json);
    }

    /**
     * 存储对象。
     * @param key key
     * @param json jsonValue
     */
    private void store(String key ,String json) {
        try {
            final ContentValues values = new ContentValues();
            values.put(KEY_COLUMN, key);
            values.put(VALUE_COLUMN, json);
            values.put("updated_time", System.currentTimeMillis());

            // Use insertWithOnConflict for 'REPLACE' conflict algorithm
            // - In case UNIQUE constraint conflict, delete old entry and insert new one
            getSupplier().get().insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }catch (Exception e) {
            Log.e("Storage", "store error", e);
        }
    }

    /**
     * 根据key获取对应的值。
     * @param key key
     * @return 值。
     */
    private String getByKey(String key) {

        try {
            SQLiteDatabase db = getSupplier().get();

            final String[] projection = {VALUE_COLUMN};
            final String whereClause = String.format("`%s`=?", KEY_COLUMN);
            final String[] whereArgs = {key};

            // Try-with-resources closes the cursor. At most one row can match because key is the
            // primary key, and no row yields null.
            try (Cursor cursor = db.query(TABLE_NAME, projection, whereClause, whereArgs, null, null, null)) {
                if (!cursor.moveToFirst()) {
                    return null;
                }
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // Any failure, including an uninitialized store, is logged and reported as null, the
            // same as a missing key.
            Log.e("Storage", "getByKey error", e);
        }
        return null;
    }

    private DatabaseSupplier getSupplier() {
        if (appContext == null) {
            throw new IllegalArgumentException("Storage not initialized yet, need to call Storage.init(context) in Application.");
        }
        return DatabaseSupplier.getInstance(appContext);
    }

    private static class DatabaseSupplier extends SQLiteOpenHelper {
        @SuppressLint("StaticFieldLeak")
        private static DatabaseSupplier mInstance;
        private final static String DATABASE_NAME = "main.v1.db";
        private final static int DATABASE_VERSION = 1;

        private Context mContext;
        @Nullable
        private SQLiteDatabase mDb;
        private long mMaximumDatabaseSize = 600 * 1024 * 1024; // 600MB


        DatabaseSupplier(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            mContext = context;
        }

        /**
         * Creates the helper once, on the application context of the first caller; later calls
         * return the same instance whatever context they pass. A null context before creation
         * yields null.
         */
        public static DatabaseSupplier getInstance(Context context) {
            if (mInstance == null) {
                synchronized (DatabaseSupplier.class) {
                    if (mInstance == null && context != null)
                        mInstance = new DatabaseSupplier(context.getApplicationContext());
                }
            }
            return mInstance;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Called only when the database file is first created, including after deleteDatabase
            // removed it.
            db.execSQL(VERSION_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        /**
         * Opens the database if it is not already open, with up to two attempts. If the first
         * getWritableDatabase throws, the file is deleted and recreated, which loses stored
         * settings. After each failure the thread sleeps SLEEP_TIME_MS, and if both attempts fail
         * the last exception is rethrown. The size cap is 600 * 1024 * 1024 = 629,145,600 bytes.
         */
        private synchronized void ensureDatabase() {
            if (mDb != null && mDb.isOpen())
                return;

            SQLiteException exception = null;
            for (int i = 0; i < 2; ++i) {
                try {
                    if (i > 0)
                        deleteDatabase();

                    mDb = getWritableDatabase();
                    break;
                } catch (SQLiteException e) {
                    exception = e;
                    try {
                        Thread.sleep(SLEEP_TIME_MS);
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (mDb == null && exception != null)
                throw exception;

            if (mDb != null)
                mDb.setMaximumSize(mMaximumDatabaseSize);
        }

        public synchronized SQLiteDatabase get() {
            ensureDatabase();
            return mDb;
        }

        private synchronized void clearAndCloseDatabase() throws RuntimeException {
        }

        public synchronized int clear() {
            return 0;
        }

        private synchronized boolean deleteDatabase() {
            // Closes the open handle before removing the file.
            closeDatabase();
            return mContext.deleteDatabase(DATABASE_NAME);
        }

        /**
         * Close database
         * - db can be reopen by using write db
         */
        private synchronized void closeDatabase() {
            // mDb is set to null so that the next get() reopens the database through
            // ensureDatabase.
            if (mDb != null && mDb.isOpen()) {
                mDb.close();
                mDb = null;
            }
        }
    }
}
