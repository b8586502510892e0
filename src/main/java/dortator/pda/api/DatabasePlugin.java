/*
 * Exposes SQLite databases to the plugin layer through named actions. open builds a SQLite wrapper
 * under a freshly generated id, keeps it in a lazily created map and returns that id with version
 * details. Every other per-database action looks the id up and throws IllegalArgumentException
 * when it is unknown or nothing has been opened yet. Writes go through the writable database and
 * queries through the readable one, with rows converted by SQLite.load. beginTrans and endTrans
 * must be paired on the same id, and close or onDestroy remove and close wrappers.
 */
package dortator.pda.api;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.app.AppPlugin;
import dortator.pda.sql.SQLite;
import dortator.pda.util.Utils;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DatabasePlugin extends AppPlugin {

    // Stays null until the first open, which is why every lookup checks for null before calling
    // get.
    Map<String, SQLite> databaseList; // key:数据库打开ID

    public DatabasePlugin(String name, AppInterface apps) {
        super(name, apps);
    }

    @Override
    protected String[] getActions() {
        return new String[]{"open", "close", "insertRecord", "updateRecord", "deleteRecord", "execute", "execSQL", "beginTrans", "endTrans", "query", "dropDatabase"};
    }

    // dbname 数据库文件名称
    public Map open(String dbname, int version, boolean readOnly) {
        // A new id is made on each call, so opening the same file twice yields two separate
        // entries, each needing its own close.
        String id = Utils.createUIID();
        SQLite db = new SQLite(id, apps, dbname, null, version, readOnly);
        if (databaseList == null) databaseList = new HashMap<String, SQLite>();
        databaseList.put(id, db);

        Map ret = new HashMap();
        ret.put("dbname", dbname);
        ret.put("id", id);
        ret.put("version", version);
        // oldVersion comes from the wrapper and is returned beside the requested version.
        ret.put("oldVersion", db.getOldVersion());

        return ret;
    }

    public void beginTrans(String id) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);

        SQLiteDatabase sdb = db.getWritableDatabase();
        sdb.beginTransaction();
    }

    public void endTrans(String id, boolean rollback) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);

        SQLiteDatabase sdb = db.getWritableDatabase();
        // Without setTransactionSuccessful, Android's endTransaction rolls back everything done
        // since beginTrans.
        if (!rollback) sdb.setTransactionSuccessful();
        sdb.endTransaction();
    }

    // id 数据库编号
    // values 记录值
    public boolean insertRecord(String id, String table, Map<String, Object> values) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);
        SQLiteDatabase sdb = db.getWritableDatabase();
        long ret = sdb.insertOrThrow(table, null, SQLite.toContentValues(values));
        // insertOrThrow throws on a constraint or SQL error instead of returning -1, so false only
        // reflects a negative row id.
        return ret >= 0;
    }

    // id 数据库编号
    // values 记录值
    // condition 条件 AND
    public int updateRecord(String id, String table, Map<String, Object> condition, Map<String, Object> values) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);
        SQLiteDatabase sdb = db.getWritableDatabase();

        // Builds an AND clause from condition, in keySet order: {name:"x", age:3} gives "name=?
        // and age=?" with args ["x","3"]. An empty condition leaves sb null, so the where clause
        // is null and every row is updated.
        StringBuilder sb = null;
        String[] whereArgs = new String[condition.size()];
        int index = 0;
        for (String key : condition.keySet()) {
            if (sb == null) sb = new StringBuilder(key).append("=?");
            else sb.append(" and ").append(key).append("=?");
            // A null value in condition throws NullPointerException here.
            whereArgs[index++] = condition.get(key).toString();
        }
        return sdb.update(table, SQLite.toContentValues(values), sb == null ? null : sb.toString(), whereArgs);
    }

    // id 数据库编号
    // condition 条件 AND
    public int deleteRecord(String id, String table, Map<String, Object> condition) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);
        return db.deleteRecords(table, condition);
    }

    // id 数据库编号
    // sql SQL更新语句
    public void execSQL(String id, String sql) {
        execSQL(id, sql, null);
    }

    public void execSQL(String id, String sql, Object[] args) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);

        SQLiteDatabase sdb = db.getWritableDatabase();
        // Null or empty args use the one-argument form, so the SQL must then contain no
        // placeholders.
        if (args == null || args.length == 0) sdb.execSQL(sql);
        else sdb.execSQL(sql, args);
    }

    // 打开数据库查询数据

    // id 数据库编号
    // table 表名
    // columns 返回的列名
    public Map query(String id, String table, Object[] columns) {
        // The shorter overloads pass null for the parts they omit and all funnel into the full
        // query.
        return query(id, table, columns, null, null, null, null, null);
    }

    public Map query(String id, String table, Object[] columns, String selection, Object[] selectionArgs) {
        return query(id, table, columns, selection, selectionArgs, null, null, null);
    }

    public Map query(String id, String table, Object[] columns, String selection, Object[] selectionArgs, String orderBy) {
        return query(id, table, columns, selection, selectionArgs, null, null, orderBy);
    }

    // id 数据库编号
    // table 表名
    // columns 返回的列名
    // selection where条件
    // selectionArgs where参数
    // groupBy 分组
    // having 分组条件
    // orderBy 排序条件
    public Map query(String id, String table, Object[] columns, String selection, Object[] selectionArgs, String groupBy, String having, String orderBy) {
        SQLite db = databaseList == null ? null : databaseList.get(id);
        if (db == null) throw new IllegalArgumentException("无效ID:" + id);

        SQLiteDatabase sdb = db.getReadableDatabase();
        Cursor cursor = sdb.query(table, toStringArray(columns), selection, toStringArray(selectionArgs), groupBy, having, orderBy);
        return SQLite.load(cursor, null);
    }

    private static String[] toStringArray(Object[] obj) {
        // A String[] is returned as is and null passes through; any element that is not a String
        // throws ClassCastException.
        if (obj == null || obj instanceof String[]) return (String[]) obj;
        String[] ss = new String[obj.length];
        for (int i = 0; i < ss.length; i++) ss[i] = (String) obj[i];
        return ss;
    }

    // 关闭数据库
    // id 数据库编号
    public void close(String id) {
        if (databaseList != null) {
            // Removing before closing drops the id even if close fails; an unknown id is silently
            // ignored.
            SQLite db = databaseList.remove(id);
            if (db != null) db.close();
        }
    }

    @Override
    public void onDestroy() {
        if (databaseList != null) {
            // Closes every open wrapper, then empties the map so stale ids fail later lookups.
            for (SQLite sdb : databaseList.values()) sdb.close();
            databaseList.clear();
        }
    }

    // 删除数据库
    // dbname 数据库文件名称 db.open()方法第一个参数
    public boolean dropDatabase(String dbname) {
        // Takes the file name given to open, not an id, and deletes it through the app context.
        return this.apps.getContext().deleteDatabase(dbname);
    }

}
