/*
 * Builds the app's SQLite database on first creation by running an SQL script from assets, and
 * offers generic helpers that take a table name to read rows into ContentValues or to insert,
 * update and delete them. Every helper opens the database itself and closes it in a finally block,
 * so no connection is held between calls and callers never manage one. Read helpers copy each
 * cursor row through getRowValue, keyed by column name. Table names are joined into the SQL text,
 * while row values go through bound arguments or ContentValues.
 */
package com.meltavan.ahjbt.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 数据库辅助类
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Name and version are handed to SQLiteOpenHelper; raising VERSION would send existing
     * databases through onUpgrade, whose body is empty.
     */
    private final static String DB_NAME = "ahjbt.db";

    private final static int VERSION = 1;

    /**
     * Kept so onCreate can open the asset script and show toasts.
     */
    private Context mContext;

    //表名
    public static final String T_MSG = "T_MSG";

    public DBHelper(Context context) {
        super(context, DB_NAME, null, VERSION);
        mContext = context;
    }

    /**
     * Runs only when the database file does not yet exist; the whole schema comes from the asset
     * script 1.sql.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        execScript(db, "1.sql");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    public List<ContentValues> queryFrom(String table_name) {
        return query("select * from " + table_name);
    }

    /**
     * Runs sql with sel bound to its ? placeholders and copies every row before the cursor and
     * database are closed. It returns null rather than an empty list when the query yields no
     * rows, so callers must null-check.
     */
    public List<ContentValues> query(String sql, String... sel) {

        SQLiteDatabase db = null;
        Cursor cur = null;

        try {

            db = super.getReadableDatabase();
            cur = db.rawQuery(sql, sel);
            if (cur.getCount() > 0) {
                List<ContentValues> list = new ArrayList<>();
                while (cur.moveToNext()) {
                    list.add(getRowValue(cur));
                }
                return list;
            } else {
                return null;
            }

        } finally {
            if (null != cur) {
                cur.close();
            }
            if (null != db) {
                db.close();
            }
        }

    }

    /**
     * Fetches the row whose id column equals id, bound as a string; only the first match is
     * returned, and null when none matches. A null id throws NullPointerException at toString
     * before any database work.
     */
    public ContentValues load(String table_name, Integer id) {

        String sql = "select * from " + table_name + " where id=?";

        SQLiteDatabase db = null;
        Cursor cur = null;

        try {
            db = super.getReadableDatabase();
            cur = db.rawQuery(sql, new String[]{id.toString()});
            if (cur.getCount() > 0 && cur.moveToNext()) {
                return getRowValue(cur);
            } else {
                return null;
            }
        } finally {
            if (null != cur) {
                cur.close();
            }
            if (null != db) {
                db.close();
            }
        }

    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which is -1 on failure; null or empty
     * values also yield -1 without opening the database.
     */
    public long add(String table_name, ContentValues values) {
        SQLiteDatabase db = null;
        if (values != null && values.size() > 0) {
            try {
                db = super.getWritableDatabase();
                return db.insert(table_name, null, values);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        } else {
            return -1L;
        }
    }

    /**
     * Inserts each non-empty entry inside one transaction. A failed insert returns false before
     * setTransactionSuccessful, so endTransaction in finally rolls back every row written so far.
     * Null or empty entries are skipped, and a null or empty list returns false.
     */
    public boolean addAll(String table_name, List<ContentValues> list) {
        SQLiteDatabase db = null;
        if (list != null && !list.isEmpty()) {
            try {
                db = super.getWritableDatabase();
                db.beginTransaction();
                for (ContentValues cv : list) {
                    if (cv != null && cv.size() > 0) {
                        if (-1L == db.insert(table_name, null, cv)) {
                            return false;
                        }
                    }
                }
                db.setTransactionSuccessful();
                return true;
            } finally {
                if (null != db) {
                    db.endTransaction();
                    db.close();
                }
            }
        } else {
            return false;
        }

    }

    /**
     * Returns the number of rows changed, or -1 for null or empty values, so -1 means nothing was
     * attempted while 0 means no row matched where_clause.
     */
    public int updateBy(String table_name, ContentValues values, String where_clause, String... where_args) {
        SQLiteDatabase db = null;
        if (values != null && values.size() > 0) {
            try {
                db = super.getWritableDatabase();
                return db.update(table_name, values, where_clause, where_args);
            } finally {
                if (null != db) {
                    db.close();
                }
            }
        } else {
            return -1;
        }
    }

    /**
     * With a null where clause, removes every row of the table while keeping the table itself.
     */
    public void delete(String table_name) {
        SQLiteDatabase db = null;
        try {
            db = super.getWritableDatabase();
            db.delete(table_name, null, null);
        } finally {
            if (null != db) {
                db.close();
            }
        }
    }

    /**
     * Copies the current cursor row into a ContentValues using each column's stored SQLite type;
     * because keys are column names, a later column with the same name, as in a join, replaces an
     * earlier one.
     */
    private ContentValues getRowValue(Cursor cur) {
        ContentValues cv;

        int columnCount = cur.getColumnCount();
        cv = new ContentValues(columnCount);
        for (int i = 0; i < columnCount; i++) {
            switch (cur.getType(i)) {
                case Cursor.FIELD_TYPE_NULL:
                    cv.putNull(cur.getColumnName(i));
                    break;
                case Cursor.FIELD_TYPE_STRING:
                    cv.put(cur.getColumnName(i), cur.getString(i));
                    break;
                case Cursor.FIELD_TYPE_BLOB:
                    cv.put(cur.getColumnName(i), cur.getBlob(i));
                    break;
                // Real values are read as float, so they come back as Float.
                case Cursor.FIELD_TYPE_FLOAT:
                    cv.put(cur.getColumnName(i), cur.getFloat(i));
                    break;
                // Integers are read as long, so callers get Long values even for small numbers; an
                // id of 3 comes back as Long 3.
                case Cursor.FIELD_TYPE_INTEGER:
                    cv.put(cur.getColumnName(i), cur.getLong(i));
                    break;
            }
        }

        return cv;
    }

    /**
     * 执行数据库脚本
     *
     * @param db         数据库对象
     * @param scriptPath assets下的脚本文件
     */
    private void execScript(SQLiteDatabase db, String scriptPath) {

        // Reads the asset line by line, skipping blank lines and lines starting with #. Trimmed
        // lines are appended with no separator until one ends with a semicolon; that line is
        // appended after one space without its semicolon and the buffer is executed. Text after
        // the last semicolon is never run.
        InputStream is = null;
        BufferedReader br = null;

        try {

            is = mContext.getAssets().open(scriptPath);
            br = new BufferedReader(new InputStreamReader(is, "UTF-8"));

            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = br.readLine()) != null) {
                line = line.trim();

                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }

                if (line.endsWith(";")) {
                    // For example, "create table t(" followed by "id integer);" executes "create
                    // table t( id integer)".
                    sb.append(" ").append(line, 0, line.length() - 1);
                    db.execSQL(sb.toString());
                    // Clearing the buffer keeps each statement separate from the next.
                    sb.delete(0, sb.length());
                } else {
                    sb.append(line);
                }
            }

        } catch (SQLException e) {
            // An SQL failure is shown as a toast and rethrown, so onCreate fails; other errors,
            // such as a missing asset, are only toasted and swallowed, and onCreate returns
            // normally.
            Toast.makeText(mContext, "数据脚本执行异常", Toast.LENGTH_SHORT).show();
            throw e;
        } catch (Exception e) {
            Toast.makeText(mContext, "数据脚本异常", Toast.LENGTH_SHORT).show();
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (Exception e) {
                    // 不做处理
                }
            }
            if (null != br) {
                try {
                    br.close();
                } catch (Exception e) {
                    // 不做处理
                }
            }
        }

    }

}
