/*
 * Provides one process-wide SQLiteOpenHelper for the cam_db database at schema version 1, which
 * creates the cam_tb table on first open. It also hands out a single fair ReentrantLock that
 * callers such as CameraDao hold around every database use.
 */
package alranix.ufo.sdk.camera;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.locks.ReentrantLock;

public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance;

    /**
     * Fair, so waiting threads get the lock in the order they asked for it.
     */
    private final ReentrantLock lock = new ReentrantLock(true);

    public synchronized static DbHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to whichever
            // component called first.
            instance = new DbHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DbHelper(Context context) {
        super(context, "cam_db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createTables(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    private void createTables(SQLiteDatabase db) {
        final String CREATE_TABLE_SQL =
                "CREATE TABLE IF NOT EXISTS cam_tb(" +
                        "id varchar(128) primary key, " +
                        "host varchar(512), " +
                        "port integer, " +
                        "alias varchar(512), " +
                        "user varchar(512), " +
                        "pwd varchar(512)" +
                        ")";
        db.execSQL(CREATE_TABLE_SQL);
    }

    public ReentrantLock getLock() {
        return this.lock;
    }
}
