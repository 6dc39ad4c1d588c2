package com.zalnotor.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Opens "content.db", creating it on first start from the assets db/schema.sql and db/seed*.sql.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	public static final String DATABASE_NAME = "content.db";

	/**
	 * Matches the content database's file name, bare or after a '/' (FiftyLanguagesApp.getDatabasePath).
	 */
	public static final Pattern DATABSE_FILE_PATTERN = Pattern.compile("(^|/)content\\.db$");

	public Context context;

	/**
	 * Uses the application context, so FiftyLanguagesApp.getDatabasePath places the file.
	 */
	public DatabaseHelper(Context context) {
		// Version stays 1 and onUpgrade is empty, so raising this number would keep the existing
		// tables and rows unchanged.
		super(context.getApplicationContext(), DATABASE_NAME, null, 1);
		this.context = context.getApplicationContext();
	}

	/**
	 * Runs db/schema.sql, then every db/seed*.sql in name order. A failure is thrown, so no half-made database stays.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		try {
			execAsset(db, "db/schema.sql");
			String[] files = context.getAssets().list("db");
			// The asset list order is not guaranteed, so seeds are sorted by name; the order is
			// textual, so seed10.sql runs before seed2.sql.
			Arrays.sort(files);
			for (String file : files) {
				if (file.startsWith("seed") && file.endsWith(".sql")) {
					execAsset(db, "db/" + file);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Version 1 only: nothing to upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Executes the statements of an asset file: "--" comment lines are dropped, statements end with ';' at a line end.
	 */
	public void execAsset(SQLiteDatabase db, String name) throws Exception {
		InputStream in = context.getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		in.close();
		// Whole-line "--" comments are removed before splitting, so a ';' at the end of a comment
		// line cannot cut a statement; a "--" after code on the same line stays.
		String sql = out.toString("UTF-8").replaceAll("(?m)^\\s*--.*$", "");
		// A ';' splits only when followed by spaces or tabs and then a line end or the end of the
		// text; a ';' in mid-line stays inside its statement.
		for (String statement : sql.split(";[ \\t]*(\\r?\\n|$)")) {
			// Blank pieces, such as the one after the final ';', are skipped.
			if (statement.trim().length() > 0) {
				db.execSQL(statement);
			}
		}
	}
}
