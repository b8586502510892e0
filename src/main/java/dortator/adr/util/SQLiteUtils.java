/*
 * Converts a Cursor's rows into an array of HashMaps keyed by lower-cased column name, picking the
 * getter by column type. On API 11 and later the type comes from Cursor.getType; earlier, from the
 * caller's typeInfo map.
 */
package dortator.adr.util;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class SQLiteUtils {
	public static final boolean useCursorGetType=Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB; //3.0
	@SuppressLint("NewApi")
	public static Map[] loadAsMapArray(Cursor cursor, Map<String, Integer> typeInfo) {
		// The cursor is closed in finally, so it is consumed even when reading throws; a cursor
		// with no rows gives an empty array.
		try{
			int nc=cursor.getColumnCount();
			boolean hasRow=cursor.moveToFirst();
			if(hasRow){
				String[] columnNames=new String[nc];
				int[] types=new int[nc];
				for(int j=0; j<nc; j++){
					columnNames[j]=cursor.getColumnName(j).toLowerCase(Locale.ENGLISH);
					if(useCursorGetType){
						types[j]=cursor.getType(j);
					}else{
						// typeInfo keys must be lower-case to match; unknown columns and a null
						// map default to string.
						Integer t=typeInfo==null ? null : typeInfo.get(columnNames[j]);
						types[j]=t==null ? Cursor.FIELD_TYPE_STRING : t;
					}
				}
				List<Map<String, Object>> rows=new ArrayList<Map<String, Object>>();
				while(hasRow){
					Map<String,Object> row=new HashMap<String,Object>();
					for(int j=0; j<nc; j++){
						// On newer APIs the type is re-read for each row because SQLite lets one
						// column hold different types across rows; a NULL cell hits default, so
						// its key is left out of the map.
						switch(useCursorGetType ? cursor.getType(j) : types[j]){
						case Cursor.FIELD_TYPE_BLOB:
							row.put(columnNames[j], cursor.getBlob(j));
							break;
						case Cursor.FIELD_TYPE_FLOAT:
							row.put(columnNames[j], cursor.getDouble(j));
							break;
						case Cursor.FIELD_TYPE_INTEGER:
							row.put(columnNames[j], cursor.getLong(j));
							break;
						case Cursor.FIELD_TYPE_STRING:
							row.put(columnNames[j], cursor.getString(j));
							break;
						default:
							break;
						}
					}
					rows.add(row);
					hasRow=cursor.moveToNext();
				}
				return rows.toArray(new Map[rows.size()]);
			}else{
				return new Map[0];
			}
		}finally{
			cursor.close();
		}    		
	}	
}
