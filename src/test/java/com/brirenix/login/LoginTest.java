/*
 * Seeds a logged-in user before each test and checks what the two logout paths of Login leave
 * behind. logIn fills preferences, refreshes MyApplication's cached values, sets the HTTP auth
 * headers, adds one row to each user table and queues a pending upload; every later assert reads
 * those same stores back. unLogin must wipe all of it except the verify-code lock, empty the
 * upload list and start the upload service with a stop request. unLoginForCreateBaby clears the
 * login keys but keeps table rows and the first-baby guide flag.
 */
package com.brirenix.login;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.brirenix.MyApplication;
import com.brirenix.db.BrireNixOpenHelper;
import com.brirenix.db.SharedPrefer;
import com.brirenix.net.okhttp.HttpHeader;
import com.solderio.upload.UploadingDynamic;
import com.squareup.okhttp.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Tables seeded in logIn and expected empty after unLogin; each needs at least two columns
     * because oneColumn fills the second one.
     */
    private static final String[] USER_TABLES = { "baby_table", "photo_table", "relatives_table",
            "invite_code_table", "messages_table", "diary_table", "baby_growth_table",
            "photo_ext_table", "choice_photo_table" };

    /** Logs user 7 in with baby 3: preferences, cached values, headers, a row in every table. */
    @Before
    public void logIn() {
        MyApplication.clearData();
        SharedPrefer.setInt("uid", 7);
        SharedPrefer.setString("token", "tok");
        SharedPrefer.setString("openId", "open");
        SharedPrefer.setInt("babyId", 3);
        SharedPrefer.setString("babyName", "豆豆");
        SharedPrefer.setBoolean("album_load_finish3", true);
        SharedPrefer.setBoolean("com.ralmeza.brirenix.guide.first_create_baby", false);
        SharedPrefer.setLong("com.ralmeza.verifycode.lock_verify_code_time", 1234L);
        // The assert proves MyApplication reports uid 7 before logout, so the 0 checked later
        // comes from the logout and not from an empty cache.
        MyApplication.resetBabyInfo();
        assertEquals(7, MyApplication.getLoginUserId());
        // Set directly so that the "0" uid and empty token read back through headers() show that
        // the logout reset them.
        HttpHeader.setUid("7");
        HttpHeader.setToken("tok");
        SQLiteDatabase db = BrireNixOpenHelper.getInstance().getWritableDatabase();
        for (String table : USER_TABLES) {
            db.insert(table, null, oneColumn(db, table));
        }
        db.close();
        // A pending upload in the shared static list, so the test can see unLogin empty it.
        UploadingDynamic.uploadingDynamicList.add(new UploadingDynamic());
    }

    @Test
    public void unLoginLeavesNothingOfTheUser() {
        Login.unLogin();

        assertEquals(0, SharedPrefer.getInt("uid", 0));
        assertEquals("", SharedPrefer.getString("token", ""));
        assertEquals("", SharedPrefer.getString("openId", ""));
        assertEquals(0, SharedPrefer.getInt("babyId", 0));
        assertFalse(SharedPrefer.getBoolean("album_load_finish3", false));
        // the invite-code lock belongs to the device
        assertEquals(1234L, (long) SharedPrefer.getLong("com.ralmeza.verifycode.lock_verify_code_time", 0));
        assertEquals(0, MyApplication.getLoginUserId());
        assertEquals(0, MyApplication.getBabyId());
        assertEquals("", MyApplication.getBabyName());
        // A request built through HttpHeader.addHeader shows the values unLogin left: uid "0" and
        // an empty token. These are headers present with those values, not absent headers, which
        // would read as null.
        Request request = headers();
        assertEquals("0", request.header("auth-uid"));
        assertEquals("", request.header("auth-token"));
        for (String table : USER_TABLES) {
            // The table name is the failure message, naming any table that kept rows.
            assertEquals(table, 0, rows(table));
        }
        assertTrue(UploadingDynamic.uploadingDynamicList.isEmpty());
        // getNextStartedService returns the oldest started service Intent not yet taken, or null.
        // With null, the next line throws and the test fails. The stop action rides in the
        // upload_type extra.
        Intent stop = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.ralmeza.brirenix.upload.action_stop_upload", stop.getStringExtra("upload_type"));
    }

    @Test
    public void unLoginForCreateBabyClearsOnlyTheLogin() {
        Login.unLoginForCreateBaby();

        assertEquals(0, SharedPrefer.getInt("uid", 0));
        assertEquals("", SharedPrefer.getString("token", ""));
        assertEquals(0, SharedPrefer.getInt("babyId", 0));
        assertEquals(0, MyApplication.getLoginUserId());
        assertEquals("0", headers().header("auth-uid"));
        // The default is true, so this passes only if the stored false is still there; this logout
        // keeps the guide flag.
        assertFalse(SharedPrefer.getBoolean("com.ralmeza.brirenix.guide.first_create_baby", true));
        // Unlike unLogin, this logout leaves the seeded baby_table row in place.
        assertEquals(1, rows("baby_table"));
    }

    private static Request headers() {
        // Any valid URL will do, since only the headers that addHeader puts on the builder are
        // read.
        Request.Builder builder = new Request.Builder().url("http://127.0.0.1/");
        HttpHeader.addHeader(builder);
        return builder.build();
    }

    private static long rows(String table) {
        SQLiteDatabase db = BrireNixOpenHelper.getInstance().getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    /** A value for the table's second column, enough for a row. */
    private static ContentValues oneColumn(SQLiteDatabase db, String table) {
        // limit 0 returns no rows, but the cursor still carries the table's column names.
        Cursor c = db.rawQuery("select * from " + table + " limit 0", null);
        // Index 1 is the second column; column 0 is never given a value.
        String column = c.getColumnName(1);
        c.close();
        ContentValues values = new ContentValues();
        // The integer 3 is put whatever the column's declared type; SQLite's type affinity stores
        // it in any column.
        values.put(column, 3);
        return values;
    }
}
