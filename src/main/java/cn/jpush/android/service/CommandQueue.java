/*
 * Stores commands as rows of a SQLite table through one shared helper, created on first use under
 * a lock. Callers add a command, read all rows back in id order, and delete a row by its id; every
 * call opens the writable database through database().
 */
package cn.jpush.android.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

// The commands that the push service could not send yet, kept across restarts.
public final class CommandQueue extends SQLiteOpenHelper {
    static final String TABLE = "commands";
    private static CommandQueue instance;

    /**
     * The application context keeps the static instance from holding on to an activity.
     */
    private CommandQueue(Context context) {
        super(context.getApplicationContext(), "push_commands.db", null, 1);
    }

    /**
     * Synchronized so two first callers cannot each create a helper.
     */
    private static synchronized SQLiteDatabase database(Context context) {
        if (instance == null) {
            instance = new CommandQueue(context);
        }
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT ids only grow, so ordering by id gives insertion order, as query relies
        // on.
        db.execSQL("CREATE TABLE " + TABLE + " (id INTEGER PRIMARY KEY AUTOINCREMENT, command TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void add(Context context, String command) {
        ContentValues values = new ContentValues();
        values.put("command", command);
        database(context).insert(TABLE, null, values);
    }

    // The queued commands, oldest first, with their id and command columns.
    public static Cursor query(Context context) {
        return database(context).query(TABLE, new String[] {"id", "command"}, null, null, null, null, "id");
    }

    public static void delete(Context context, int id) {
        // The id is bound as a string argument rather than joined into the clause.
        database(context).delete(TABLE, "id = ?", new String[] {Integer.toString(id)});
    }
}
