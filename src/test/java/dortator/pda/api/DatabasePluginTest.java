/*
 * Robolectric test of the db plugin against one database file. open answers an id that every later
 * call passes back. The test then creates tables, writes through insert, bound SQL, update and
 * delete, and queries with a selection. It also checks both transaction endings, the round trip of
 * large integers, doubles and nulls, an SQL error, and finally closes and drops the file.
 */
package dortator.pda.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dortator.pda.app.AppHarness;

/** Job 12: a page-owned SQLite database through the db plugin. */
@RunWith(RobolectricTestRunner.class)
public class DatabasePluginTest {
	@Test
	public void openWriteQueryTransactionsAndDrop() throws Exception {
		AppHarness app = new AppHarness();
		// Opening a new file at version 1 reports oldVersion 0.
		String opened = app.exec("db", "open", "notes.db", 1, false);
		assertTrue(opened, opened.contains("oldVersion:0"));
		// Pulls the quoted value after id: out of the answer text.
		String id = opened.replaceAll(".*id:\"([^\"]+)\".*", "$1");
		app.exec("db", "execSQL", id, "CREATE TABLE note (id INTEGER PRIMARY KEY, title TEXT, n INTEGER)");
		assertEquals("true", app.exec("db", "insertRecord", id, "note", new JSONObject().put("id", 1).put("title", "a").put("n", 5)));
		// The quote in the bound value stays part of the title, as the query below shows.
		app.exec("db", "execSQL", id, "INSERT INTO note VALUES (?, ?, ?)", new JSONArray().put(2).put("b' or 1=1").put(6));
		assertEquals("1", app.exec("db", "updateRecord", id, "note", new JSONObject().put("id", 1), new JSONObject().put("title", "A")));
		// After the table come the columns, the selection, its arguments and the order column. n>4
		// keeps both rows (5 and 6), ordered by id.
		String rows = app.exec("db", "query", id, "note", new JSONArray().put("title"), "n>?", new JSONArray().put("4"), "id");
		assertTrue(rows, rows.contains("rows:[[\"A\"],[\"b' or 1=1\"]]"));

		// a rolled back transaction leaves nothing, a committed one keeps its row
		app.exec("db", "beginTrans", id);
		app.exec("db", "insertRecord", id, "note", new JSONObject().put("id", 3).put("title", "c"));
		// Going by the expected rows, true here rolls back and drops row 3, while false below
		// commits row 4. With row 2 then deleted, ids 1 and 4 remain.
		app.exec("db", "endTrans", id, true);
		app.exec("db", "beginTrans", id);
		app.exec("db", "insertRecord", id, "note", new JSONObject().put("id", 4).put("title", "d"));
		app.exec("db", "endTrans", id, false);
		assertEquals("1", app.exec("db", "deleteRecord", id, "note", new JSONObject().put("id", 2)));
		rows = app.exec("db", "query", id, "note", new JSONArray().put("id"));
		assertTrue(rows, rows.contains("rows:[[1],[4]]"));

		// a millisecond time and a double come back whole, and a later null stays null
		app.exec("db", "execSQL", id, "CREATE TABLE reading (at INTEGER, v REAL)");
		// A 13-digit integer and a double with six decimals must come back with every digit.
		app.exec("db", "execSQL", id, "INSERT INTO reading VALUES (1700000000123, 12345.678901)");
		app.exec("db", "execSQL", id, "INSERT INTO reading VALUES (NULL, NULL)");
		rows = app.exec("db", "query", id, "reading", new JSONArray().put("at").put("v"));
		assertTrue(rows, rows.contains("rows:[[1700000000123,12345.678901],[null,null]]"));

		// Malformed SQL answers a script Error that includes SQLite's syntax error text.
		String bad = app.exec("db", "execSQL", id, "SELEC nothing");
		assertTrue(bad, bad.startsWith("new Error(") && bad.contains("syntax error"));
		app.exec("db", "close", id);
		// The database is closed before dropDatabase removes its file.
		assertEquals("true", app.exec("db", "dropDatabase", "notes.db"));
		assertFalse(app.activity.getDatabasePath("notes.db").exists());
	}
}
