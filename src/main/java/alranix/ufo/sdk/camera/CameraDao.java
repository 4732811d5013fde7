/*
 * Stores StreamClient camera records in the cam_tb table, passing every column value through
 * HexXorCodec on the way in and out. One shared instance wraps the DbHelper singleton and its
 * lock. Each public method takes that lock, opens the database, runs one statement, then closes
 * the cursor and database and releases the lock in finally. save checks for an existing id first
 * and hands over to update, so it both inserts and replaces. Database errors are printed and
 * reported through the return value rather than thrown, except for the argument checks.
 */
package alranix.ufo.sdk.camera;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.test.InstrumentationTestCase;
import android.text.TextUtils;
import android.util.Log;

import alranix.ufo.sdk.StreamClient;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class CameraDao extends InstrumentationTestCase {

    /**
     * Created on the first getInstance call; the Context passed in later calls is ignored.
     */
    private static CameraDao instance;
    /**
     * The lock obtained from DbHelper, so every query and write made through this DAO runs one at
     * a time.
     */
    private ReentrantLock dbLock;
    private DbHelper dbHelper;

    private CameraDao(Context context) {
        if (dbHelper == null) {
            dbHelper = DbHelper.getInstance(context);
            dbLock = dbHelper.getLock();
        }
    }

    public static CameraDao getInstance(Context context) {
        if (instance == null) {
            instance = new CameraDao(context);
        }
        return instance;
    }

    /**
     * Builds a StreamClient from the cursor's current row, looking up each column by name and
     * decoding it. The port column holds encoded digit text, so Integer.valueOf turns it back into
     * a number; a port that decodes to empty text throws NumberFormatException, which getAll
     * catches.
     */
    private StreamClient readCamera(Cursor cursor) {
        StreamClient model = new StreamClient();
        String id = cursor.getString(cursor.getColumnIndex("id"));
        String alias = cursor.getString(cursor.getColumnIndex("alias"));
        String user = cursor.getString(cursor.getColumnIndex("user"));

        String pwd = cursor.getString(cursor.getColumnIndex("pwd"));
        String host = cursor.getString(cursor.getColumnIndex("host"));
        String port = cursor.getString(cursor.getColumnIndex("port"));

        model.setUid(HexXorCodec.decode(id));
        model.setName(HexXorCodec.decode(alias));
        model.setUsername(HexXorCodec.decode(user));

        model.setPassword(HexXorCodec.decode(pwd));
        model.setIp(HexXorCodec.decode(host));
        model.setPort(Integer.valueOf(HexXorCodec.decode(port)));

        return model;
    }

    /**
     * Encodes each field into its column. Port goes through encodeInt, so it is stored as encoded
     * text like the others even though the column is declared integer. exists, update and delete
     * encode the id the same way for their where clauses, and a row matches only if the encoding
     * gives identical hex.
     */
    private ContentValues toValues(StreamClient model) {
        ContentValues values = new ContentValues();
        values.put("id", HexXorCodec.encode(model.getUid()));
        values.put("alias", HexXorCodec.encode(model.getName()));
        values.put("host", HexXorCodec.encode(model.getIp()));
        values.put("port", HexXorCodec.encodeInt(model.getPort()));
        values.put("user", HexXorCodec.encode(model.getUsername()));
        values.put("pwd", HexXorCodec.encode(model.getPassword()));

        // the password is kept out of the log
        ContentValues logged = new ContentValues(values);
        logged.remove("pwd");
        Log.e("createValues ", "value :" + logged.toString());
        return values;
    }

    /**
     * Reads every row in table order. If a failure happens partway, the rows collected so far are
     * still returned, and an empty table gives an empty list.
     */
    public ArrayList<StreamClient> getAll() {
        ArrayList<StreamClient> result = new ArrayList<StreamClient>();
        Cursor c = null;
        SQLiteDatabase db = null;
        try {
            dbLock.lock();
            db = dbHelper.getReadableDatabase();
            c = db.query("cam_tb", null, null, null, null, null, null);
            // On an empty cursor isAfterLast is already true, so the loop body never runs.
            c.moveToFirst();
            while (!c.isAfterLast()) {
                result.add(readCamera(c));
                c.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
            dbLock.unlock();
        }
        return result;
    }

    /**
     * Returns false for a null model. A null or empty id makes exists throw IllegalStateException
     * before any write.
     */
    public boolean save(StreamClient model) {
        if (null == model) {
            return false;
        }
        // check id exist
        String id = model.getUid();
        // An id that is already stored is rewritten in place through update rather than inserted a
        // second time.
        boolean exist = exists(id);
        if (exist) {
            return update(model);
        }
        SQLiteDatabase db = null;
        long result = -1;
        try {
            dbLock.lock();
            db = dbHelper.getWritableDatabase();
            result = db.insert("cam_tb", null, toValues(model));
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
            dbLock.unlock();
        }
        // insert returns -1 on failure, and result keeps -1 when an exception skips the insert, so
        // both cases read as false.
        return result != -1;
    }

    /**
     * Compares the encoded form of id against the stored column, since rows hold only encoded
     * values.
     */
    public boolean exists(String id) {
        if (TextUtils.isEmpty(id)) {
            throw new IllegalStateException("id must not be null and size must > zero");
        }
        SQLiteDatabase db = null;
        boolean result;
        Cursor cursor = null;
        try {
            dbLock.lock();
            db = dbHelper.getReadableDatabase();
            String[] columns = new String[]{"id"};
            String[] args = new String[]{HexXorCodec.encode(id)};
            cursor = db.query("cam_tb", columns, "id=?", args, null, null, null);
            // moveToFirst is true exactly when at least one row matched.
            result = cursor.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            dbLock.unlock();
        }
        return result;
    }

    /**
     * Rewrites all columns of the row whose encoded id matches. It returns true only when at least
     * one row changed, so updating an absent id gives false, and a failure sets 0 with the same
     * result.
     */
    public boolean update(StreamClient model) {

        if (null == model) {
            throw new IllegalStateException("CameraDBModel can not be null");
        }
        SQLiteDatabase db = null;
        long result;
        try {
            dbLock.lock();
            db = dbHelper.getWritableDatabase();
            result = db.update("cam_tb",
                    toValues(model),
                    "id=?",
                    new String[]{HexXorCodec.encode(model.getUid())});
        } catch (Exception ex) {
            ex.printStackTrace();
            result = 0;
        } finally {
            if (db != null) {
                db.close();
            }
            dbLock.unlock();
        }
        return result != 0;
    }

    /**
     * A null or empty uid is not rejected here; it is encoded to empty text and used as the match
     * value. A failure sets -1 and a missing row gives 0, and both read as false.
     */
    public boolean delete(String uid) {

        SQLiteDatabase db = null;
        long result;
        try {
            dbLock.lock();
            db = dbHelper.getWritableDatabase();
            result = db.delete("cam_tb",
                    "id=?",
                    new String[]{HexXorCodec.encode(uid)});
        } catch (Exception ex) {
            ex.printStackTrace();
            result = -1;
        } finally {
            if (db != null) {
                db.close();
            }
            dbLock.unlock();
        }
        return result > 0;
    }
}
