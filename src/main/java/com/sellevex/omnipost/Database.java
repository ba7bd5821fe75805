/*
 * Runs raw SQL against a local SQLite file and returns every value as text. ExecuteReader opens
 * the file, switches the journal to memory, and builds JSON shaped as {Columns:[names],
 * Rows:[{Values:[texts]}]}, closing the cursor and database whether it succeeds or throws. Execute
 * turns that into one name-to-value JSONObject per row and turns any exception into LastError plus
 * an empty list. Each value passes through CleanString, so line breaks and single quotes are lost.
 */
package com.sellevex.omnipost;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {

    /**
     * The message of the last Execute's failure; null after a call that succeeded.
     */
    public static String LastError = null;

    /**
     * Null becomes ""; "O'Brien\r\nSt" becomes "OBrienSt", because every CR, LF and single quote
     * is removed.
     */
    public static String CleanString(String value) {
        if (value == null) {
            value = "";
        }
        return value
                .replaceAll(Pattern.quote("\r\n"), "")
                .replaceAll(Pattern.quote("\r"), "")
                .replaceAll(Pattern.quote("\n"), "")
                .replaceAll(Pattern.quote("'"), "");
    }
    public static JSONObject ExecuteReader(Context context, String query) throws Exception {
        // Uses the default database location that Paths.Database returns.
        File file = new File(Paths.Database(context));
        return ExecuteReader(context, file, query);
    }
    public static JSONObject ExecuteReader(Context context, File file, String query)
            throws Exception {
        JSONObject retvalue = new JSONObject();
        JSONArray cols = new JSONArray();
        JSONArray rows = new JSONArray();

        SQLiteDatabase db = null;
        Cursor cursor = null;

        try {
            retvalue.put("Columns", cols);
            retvalue.put("Rows", rows);

            // Fails with a message the user can act on; flags 0 below opens read-write without
            // creating the file.
            if (!file.exists()) {
                throw new Exception("Local database not found. Please sync the device.");
            }

            // Open the database
            db = SQLiteDatabase.openDatabase(file.toString(), null, 0);

            cursor = db.rawQuery("pragma journal_mode=memory;", null);
            cursor.close();

            // Cleared so that, if the next rawQuery throws, the finally block does not close this
            // cursor a second time.
            cursor = null;

            cursor = db.rawQuery(query, null);

            // Add the columns
            int numcolumns = cursor.getColumnCount();
            for (int i = 0; i < numcolumns; i++) {
                // Columns with a null name are skipped here and in each row, so Values stays
                // aligned with Columns.
                if (cursor.getColumnName(i) != null) {
                    cols.put("" + cursor.getColumnName(i));
                }
            }

            // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and Rows stays empty.
            cursor.moveToFirst();
            // Fetch them all
            while (cursor.isAfterLast() == false) {
                JSONObject row = new JSONObject();
                JSONArray vals = new JSONArray();
                row.put("Values", vals);
                for (int i = 0; i < numcolumns; i++) {
                    if (cursor.getColumnName(i) != null) {
                        String strresult = "";
                        try {
                            // SQL NULL and any cell that getString cannot read both become "", so
                            // they cannot be told apart from an empty string.
                            if (cursor.getString(i) != null) {
                                strresult = CleanString(cursor.getString(i));
                            } else {
                                strresult = "";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            strresult = "";
                        }

                        vals.put(strresult);
                    }
                }
                rows.put(row);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            // Rethrown to the caller; the finally block still closes the cursor and the database.
            throw ex;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return retvalue;
    }

    /**
     * Runs the query on the customer database that SyncActivity downloads:
     * <filesDir>/<CustomerID>.sqlite.
     */
    public static List<Object> Execute(Context context, String query) {
        // With no stored CustomerID, the file is "Demo Customer.sqlite" in the app's files folder.
        String CustomerID = PreferenceManager.getDefaultSharedPreferences(context).getString("CustomerID", "Demo Customer");
        return Execute(context, query, new File(context.getFilesDir(), CustomerID + ".sqlite").getPath());
    }

    /**
     * Returns one JSONObject per row, column name to value as text. Any failure gives an empty
     * list and sets LastError.
     */
    public static List<Object> Execute(Context context, String query, String path) {
        // Reset at every call, so it describes only this call.
        LastError = null;
        List<Object> Rows = new ArrayList<Object>();
        try {
            JSONObject result = ExecuteReader(context, new File(path), query);
            JSONArray cols = result.getJSONArray("Columns");
            JSONArray rows = result.getJSONArray("Rows");
            for (int r = 0; r < rows.length(); r++) {
                JSONArray vals = rows.getJSONObject(r).getJSONArray("Values");
                JSONObject row = new JSONObject();
                for (int c = 0; c < cols.length(); c++) {
                    // A duplicate column name, such as two "id" columns from a join, keeps only
                    // the later value, because put replaces it.
                    row.put(cols.getString(c), vals.getString(c));
                }
                Rows.add(row);
            }
        } catch (Exception ex) {
            // Concatenating a null message gives "null", so LastError is never null after a
            // failure.
            LastError = "" + ex.getMessage();
            // Cleared so that a failure partway through the rows returns nothing rather than a
            // partial list.
            Rows.clear();
        }
        return Rows;
    }

}
