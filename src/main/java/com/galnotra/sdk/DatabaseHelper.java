/*
 * Opens the SDK's SQLite database at version 1 and stores third-party login records, one row per
 * app user id, login type and auth type.
 */
package com.galnotra.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database (SDKRuntime.getDBHelper(0)): the third-party logins of the users of this
 * device.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "lilith_sdk.db", TABLE_THIRD_PARTY = "third_party_info";

    public DatabaseHelper(Context context) {
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // With this composite primary key, a user holds one row per login and auth type pair, and
        // a second save for the same triple counts as a conflict.
        db.execSQL("CREATE TABLE " + TABLE_THIRD_PARTY + " (app_uid INTEGER, login_type INTEGER, auth_type INTEGER,"
                + " open_id TEXT, access_token TEXT, PRIMARY KEY (app_uid, login_type, auth_type))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Saves the info; with replace false an info already saved for the user and type stays.
     */
    public void saveThirdPartyInfo(ThirdPartyInfo info, boolean replace) {
        // Without a login type there is no login or auth type to key the row, so the info is
        // dropped without a write.
        if (info == null || info.loginType == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("app_uid", info.appUid);
        values.put("login_type", info.loginType.getLoginType());
        values.put("auth_type", info.loginType.getAuthType());
        values.put("open_id", info.openId);
        values.put("access_token", info.accessToken);
        // CONFLICT_REPLACE swaps the stored open id and token for the new ones. CONFLICT_IGNORE
        // keeps the stored row and skips this insert. The first call may create the database file
        // and run onCreate.
        getWritableDatabase().insertWithOnConflict(TABLE_THIRD_PARTY, null, values,
                replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_IGNORE);
    }
}
