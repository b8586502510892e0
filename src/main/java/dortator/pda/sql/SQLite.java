/*
 * Opens an app SQLite database through SQLiteOpenHelper and adds static helpers that turn maps
 * into ContentValues and cursors into plain row arrays. When the database is named sysdb in any
 * letter case, creation builds three tables: apptask, its per-step table apptaski, and the
 * key-value table appkvstore. The constructor opens the database at once, which runs onCreate or
 * onUpgrade and so records the version found before opening, readable through getOldVersion. load
 * takes column types from the cursor when SQLiteUtils.useCursorGetType is set, and otherwise from
 * a name-to-type map such as the cached one built by getSysdbColumnTypeInfo.
 */
package dortator.pda.sql;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import dortator.adr.app.AppInterface;
import dortator.adr.util.SQLiteUtils;

public	class	SQLite	extends	SQLiteOpenHelper	{

    public static final int SYSDBVERSION = 1;
    public static final String SYSDBNAME = "sysdb";

    public	final	String	id;
    public	final	AppInterface	apps;
    public	final	String	dbname;
    public	final	int	version;
    public	final	boolean	readOnly;
    /**
     * Version found before opening: 0 for a freshly created database, the stored version after an
     * upgrade, and otherwise the requested version.
     */
    int	oldVersion;

    //	数据库操作的sqlite
    final	SQLiteDatabase	db;

    public	int	getOldVersion() {
        return	oldVersion;
    }

    public SQLite(String id,AppInterface apps,String dbname, SQLiteDatabase.CursorFactory factory, int version,boolean	readOnly) {
        super(apps.getContext(), dbname, factory, version);
        this.id = id;
        this.apps = apps;
        this.dbname = dbname;

        // This must come before the database is opened below, because opening may call onCreate or
        // onUpgrade, which overwrite it.
        this.oldVersion = version;

        this.version = version;
        this.readOnly = readOnly;

        // Opening here runs onCreate or onUpgrade synchronously, so dbname must already be
        // assigned, since onCreate reads it.
        this.db	=	readOnly	?	getReadableDatabase():getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Zero marks a database that did not exist before this open.
        oldVersion = 0;
        // Only the system database gets tables; a database with any other name is created empty.
        if (SYSDBNAME.equalsIgnoreCase(dbname)) {
            String	sql;
            //	创建任务表
            sql	=	"CREATE TABLE IF NOT EXISTS apptask ("
                        + "    taskid VARCHAR(50) NOT NULL,"
                            + "    tasktitle VARCHAR(255) ,"
                            + "    tasktype INTEGER,"
                            + "    status  INTEGER,"
                            + "    pretime VARCHAR(32),"
                            + "    activetime VARCHAR(32),"
                            + "    performtime VARCHAR(32),"
                            + "    taskopts INTEGER,"
                            + "    extinfo TEXT,"
                            + "    errinfo TEXT,"
                            + "    CONSTRAINT apptask_pk PRIMARY KEY(taskid)"
                            + ")";
            db.execSQL(sql);
            //	创建任务表明细
            sql	=	"CREATE TABLE IF NOT EXISTS apptaski ("
                        + "    taskid VARCHAR(50) NOT NULL,"
                            + "    idx INTEGER NOT NULL,"
                            + "    tasktitle VARCHAR(255) ,"
                            + "    taskaction VARCHAR(255) ,"
                            + "    taskparams TEXT,"
                            + "    taskopts INTEGER,"
                            + "    status  INTEGER,"
                            + "    performtime VARCHAR(32),"
                            + "    errinfo TEXT,"
                            + "    CONSTRAINT apptaski_pk PRIMARY KEY(taskid,idx)"
                            + ")";
            db.execSQL(sql);
            //	创建KV存储表
            sql	=	"CREATE TABLE IF NOT EXISTS appkvstore ("
                        + "    keyid VARCHAR(250) NOT NULL,"
                        + "    value1 VARCHAR(250) ,"
                        + "    value2 VARCHAR(255) ,"
                        + "    value3 VARCHAR(255) ,"
                        + "    value9 TEXT,"
                            + "    CONSTRAINT apptaski_pk PRIMARY KEY(keyid)"
                            + ")";
            db.execSQL(sql);
        }
    }

    /**
     * Per-table column types for the system tables, filled lazily by the static synchronized
     * getSysdbColumnTypeInfo, so concurrent first calls still build only one map per table.
     */
    static Map<String,Map<String,Integer>> sysdbColumnTypeInfo;
    //	获取已存在的列的类型
    static	public	final	synchronized Map<String, Integer>	getSysdbColumnTypeInfo(String tableName)	{
        Map<String,Integer> typeInfo;
        // A null result tells load to read every column as a string unless the cursor supplies
        // types; appkvstore always gets null here.
        if (SQLiteUtils.useCursorGetType
                || "appkvstore".equals(tableName))	{
            typeInfo	=	null;	//	新版本SQLite  采用getType()
        }else	{
            if(sysdbColumnTypeInfo == null) {
                sysdbColumnTypeInfo = new HashMap<String,Map<String,Integer>>();
            }
            typeInfo	=	sysdbColumnTypeInfo.get(tableName);
            // Built once per table name and then shared by all callers. For apptask, status,
            // taskopts and tasktype are INTEGER, and a column such as taskid is absent and so is
            // read as a string.
            if(typeInfo	==	null)	{
                typeInfo	=	new	HashMap<String,Integer>();
                typeInfo.put("status", Cursor.FIELD_TYPE_INTEGER);
                typeInfo.put("taskopts", Cursor.FIELD_TYPE_INTEGER);
                // Any table other than apptask, including unknown names, gets idx as INTEGER.
                if ("apptask".equals(tableName)) {
                    typeInfo.put("tasktype", Cursor.FIELD_TYPE_INTEGER);
                } else {
                    typeInfo.put("idx", Cursor.FIELD_TYPE_INTEGER);
                }
                sysdbColumnTypeInfo.put(tableName, typeInfo);
            }
        }
        return typeInfo;
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only records the previous version; no schema change happens on upgrade.
        this.oldVersion = oldVersion;
    }

    //	删除记录
    public	int	deleteRecords(String table,Map<String,Object> keyValues)	{
        // Builds "a=? and b=?" in the map's key order with matching string arguments, so
        // {taskid:"t1", idx:2} passes args ["t1","2"]. Returns the number of rows deleted.
        SQLiteDatabase db = getWritableDatabase();

        // With an empty map the clause stays null, so every row of the table is deleted; a null
        // map value throws NullPointerException at toString.
        String	whereClause	=	null;
        String[] whereArgs	=	new	String[keyValues.size()];
        int	i=0;
        for(String column:keyValues.keySet()) {
            if(whereClause	==	null) {
                whereClause	=	column+"=?";
            }else {
                whereClause	+=	" and "+column+"=?";
            }
            whereArgs[i++]	=	keyValues.get(column).toString();
        }
        return	db.delete(table, whereClause, whereArgs);
    }

    //	Map 到ContentValues
    static public	ContentValues	toContentValues(Map<String, Object> values)	{
        ContentValues cvalues;
        // A null map gives null rather than an empty ContentValues.
        if(values	==	null)	{
            cvalues	=	null;
        }else	{
            cvalues	=	new	ContentValues();
            for(String column:values.keySet())	{
                Object	v	=	values.get(column);
                // Boxed types are tested before the general Number branch, so Double and other
                // Number subclasses are stored via doubleValue. A Boolean, a byte array or any
                // other type is silently skipped, which leaves that column out.
                if(v	instanceof	Integer)	{
                    cvalues.put(column, (Integer)v);
                }else if(v instanceof Short)	{
                    cvalues.put(column, (Short)v);
                }else if(v instanceof Byte)	{
                    cvalues.put(column, (Byte)v);
                }else if(v instanceof Long)	{
                    cvalues.put(column, (Long)v);
                }else if(v instanceof Float)	{
                    cvalues.put(column, (Float)v);
                }else if(v instanceof Number)	{
                    cvalues.put(column, ((Number)v).doubleValue());
                }else if(v instanceof String)	{
                    cvalues.put(column, (String)v);
                }else if(v	==	null)	{
                    cvalues.putNull(column);
                }
            }
        }
        return	cvalues;
    }

    /**
     * Lint's API-level check is suppressed for Cursor.getType, which runs only when
     * SQLiteUtils.useCursorGetType is set. Returns "fields", an array of maps holding name and
     * sqlType, and "rows", an Object[][] with one array per record. The cursor is always closed,
     * even on failure, so callers must not reuse it.
     */
    @SuppressLint("NewApi")
    static public	Map	load(Cursor cursor,Map<String,Integer> typeInfo)	{
        Map<String,Object>	retValues;

        try	{
            retValues	=	new	HashMap<String,Object>();
            Map<String,Object>[]	columnInfo;
            int[] types;
            int	nColumns	=	cursor.getColumnCount();
            boolean	bHaveRecord;

            // An empty result still returns both keys, as zero-length arrays.
            if(!(bHaveRecord = cursor.moveToFirst()))	{
                retValues.put("rows", new	Object[0][]);
                retValues.put("fields", new	Object[0]);
            } else	{
                columnInfo	=	new	Map[nColumns];
                types	=	new	int[nColumns];
                for(int	i=0;i<nColumns;i++) {

                    columnInfo[i]	=	new	HashMap<String,Object>();
                    // Lowercasing with an English locale keeps lookups in typeInfo consistent
                    // whatever case the query used and whatever the device locale is.
                    String columnName = cursor.getColumnName(i).toLowerCase(Locale.ENGLISH);
                    columnInfo[i].put("name", columnName);

                    if (SQLiteUtils.useCursorGetType) {
                        types[i] = cursor.getType(i);
                    } else	{
                        Integer type;
                        if (typeInfo == null) {
                            type = null;
                        } else {
                            type = typeInfo.get(columnName);
                        }
                        // A column missing from typeInfo, or any column when typeInfo is null, is
                        // read as a string.
                        types[i] = (type == null ? Cursor.FIELD_TYPE_STRING : type);
                    }

                    // BLOB and NULL types get no sqlType entry in the column info.
                    switch	(types[i])	{
                        case	Cursor.FIELD_TYPE_FLOAT:
                            columnInfo[i].put("sqlType", Types.NUMERIC);
                            break;
                        case	Cursor.FIELD_TYPE_INTEGER:
                            columnInfo[i].put("sqlType", Types.INTEGER);
                            break;
                        case	Cursor.FIELD_TYPE_STRING:
                            columnInfo[i].put("sqlType", Types.VARCHAR);
                            break;
                    }
                }

                List<Object[]>	rows;
                Object[]	rowValues;
                rows	=	new	ArrayList<Object[]>();
                while(bHaveRecord)	{
                    rowValues	=	new	Object[nColumns];
                    for(int	i=0;i<nColumns;i++)	{
                        // Checking isNull keeps SQL NULL as null instead of 0 or 0.0; strings and
                        // NULL-typed columns come from getString. BLOB is reached only when types
                        // come from getType.
                        switch	(types[i])	{
                            case	Cursor.FIELD_TYPE_BLOB:
                                rowValues[i]	=	cursor.getBlob(i);
                                break;
                            case	Cursor.FIELD_TYPE_FLOAT:
                                rowValues[i]	=	cursor.isNull(i) ? null : cursor.getDouble(i);
                                break;
                            case	Cursor.FIELD_TYPE_INTEGER:
                                rowValues[i]	=	cursor.isNull(i) ? null : cursor.getLong(i);
                                break;
                            case	Cursor.FIELD_TYPE_STRING:
                            case	Cursor.FIELD_TYPE_NULL:
                                rowValues[i]	=	cursor.getString(i);
                                break;
                        }
                    }
                    rows.add(rowValues);
                    bHaveRecord	=	cursor.moveToNext();
                }
                retValues.put("fields", columnInfo);
                // The row list becomes a two-dimensional array, matching the shape of the empty
                // case.
                retValues.put("rows", rows.toArray(new	Object[rows.size()][]));
            }
        } finally	{
            cursor.close();
        }
        return retValues;
    }

}
