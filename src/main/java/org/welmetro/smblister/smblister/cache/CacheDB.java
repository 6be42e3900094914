/*
 * Caches per-query results in a private SQLite table named cache, keyed by the query text. Each
 * row can hold a string result, a blob, integer flags and the name of a payload file written
 * through CacheFiles. makeInstance builds the one shared instance and getInstance returns it;
 * openDB must succeed first, since every method returns false, null or 0 while the handle is null.
 * Reads take the read lock and writes take the write lock. findString and findFileName queue each
 * hit so a background task can refresh accessed_at every minute, and a one-off purge deletes rows
 * that are idle or too old.
 */
package org.welmetro.smblister.smblister.cache;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Cache of query results kept in its own SQLite database, with larger payloads stored as files.
 */
public class CacheDB {

	public static final boolean EnableDebug = false;

	private static CacheDB instance;
	/**
	 * A single worker thread shared by all instances, so the purge and the periodic petting never
	 * run at the same time as each other.
	 */
	private static final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Held for the life of the shared instance; it opens the database and lets CacheFiles locate
	 * the cache directory.
	 */
	private final Activity context;
	private final CacheFiles cacheFiles;
	/**
	 * Null until openDB succeeds and again after closeDB; every public method checks it before
	 * touching the lock.
	 */
	private SQLiteDatabase db;

	/**
	 * A thread holding the write lock may also take the read lock, which lets the update methods
	 * call the find methods while writing.
	 */
	private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();

	private int purgeAfterDays = 7;			// purges all records unused for this number of days
	private int invalidateAfterDays = 30;	// invalidates all records older than this number of days

	/**
	 * Set by openDB so that closeDB can cancel them.
	 */
	ScheduledFuture<?> purgerTask;
	ScheduledFuture<?> petterTask;

	/**
	 * Filled only by findString and findFileName. The same query can appear more than once, and
	 * each entry just adds another term to the IN list.
	 */
	private List<String> toPetList = Collections.synchronizedList(new ArrayList<>());

	/**
	 * Synchronized so two first calls cannot build two instances; later calls with another
	 * Activity keep the first one.
	 */
	public static synchronized void makeInstance(Activity context) {
		if (instance == null) {
			instance = new CacheDB(context);
		}
	}

	/**
	 * Only checks that makeInstance ran, not that openDB succeeded.
	 */
	public static CacheDB getInstance() throws IllegalStateException {
		if (instance == null) throw new IllegalStateException("The database is not initialised");
		return instance;
	}

	/**
	 * Does not open the database; openDB must be called afterwards.
	 */
	private CacheDB(Activity context) {
		this.context = context;
		this.cacheFiles = new CacheFiles(context);
	}

	public boolean openDB() {
		try {
			// Opens the existing database file of this name in the app's private database
			// directory, or creates it.
			db = context.openOrCreateDatabase("CacheDB", Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE IF NOT EXISTS cache(query TEXT PRIMARY KEY, result TEXT, data BLOB, " +
					"created_at DATETIME DEFAULT CURRENT_TIMESTAMP, accessed_at DATETIME DEFAULT CURRENT_TIMESTAMP, " +
					"flags INTEGER DEFAULT 0, file TEXT);");
			Log.d("CacheDB", "* CacheDB database opened; " + toDbInfoString());

			// check if DB was updated
			if (!isFieldExist("flags")) {
				// Reached when the table predates the flags column; CREATE TABLE IF NOT EXISTS
				// leaves such an older table unchanged.
				db.execSQL("ALTER TABLE cache ADD COLUMN flags INTEGER DEFAULT 0");
				Log.d("CacheDB", "* CacheDB database upgraded");
			}
			if (!isFieldExist("file")) {
				db.execSQL("ALTER TABLE cache ADD COLUMN file TEXT");
				Log.d("CacheDB", "* CacheDB database upgraded");
			}

			// The purge runs once, 5 seconds after opening; petting first runs after 30 seconds,
			// then 60 seconds after each run finishes.
			purgerTask = worker.schedule(new CachePurgerTask(), 5L, TimeUnit.SECONDS);
			petterTask = worker.scheduleWithFixedDelay(new CachePetterTask(), 30L, 60L, TimeUnit.SECONDS);
			return true;
		}
		catch (Exception e) {
			Log.e("CacheDB", "open DB exception", e);
			return false;
		}
	}

	public void closeDB() {
		try {
			// cancel(true) may interrupt a task that is already running; both tasks are cancelled
			// before the handle is closed and cleared.
			if (purgerTask != null) purgerTask.cancel(true);
			if (petterTask != null) petterTask.cancel(true);

			if (db != null) {
				db.close();
				db = null;
				Log.d("CacheDB", "* CacheDB database closed");
			}
		}
		catch (Exception e) {
			Log.w("Error", "Exception while closing DB", e);
		}
	}

	/**
	 * Reads the column names from a one-row query; a cursor reports its columns even when the
	 * table is empty. Any error yields false.
	 */
	private boolean isFieldExist(String fieldName) {
		if (db == null) return false;

		boolean isExist = false;
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("Select * from cache limit 1", null);
			if (cursor.getColumnIndex(fieldName) != -1) isExist = true;
		}
		catch (Exception ignored) {
		}
		finally {
			if (cursor != null) {
				try {
					cursor.close();
				}
				catch (Exception ignored) {}
			}
		}
		return isExist;
	}

	@SuppressWarnings("unused")
	public boolean delete(String query) {
		if (db == null) return false;
		writeLock.lock();
		try {
			// sqlEscapeString wraps the text in single quotes and doubles any quote inside it,
			// e.g. it's becomes 'it''s'.
			db.execSQL("DELETE FROM cache WHERE query=" + DatabaseUtils.sqlEscapeString(query));
		}
		catch (Exception e) {
			Log.e("CacheDB", "delete exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
		return true;
	}

	public boolean updateString(String query, String result) {
		if (db == null) return false;
		writeLock.lock();
		try {
			// When the row exists, findString also queues the query for petting.
			String oldResult = findString(query);
			// The result may be null on a row that holds only data, a file name or flags, so the
			// row count decides as well before choosing update over insert.
			if (oldResult != null || DatabaseUtils.queryNumEntries(db, "cache", "query=?", new String[]{ query }) > 0) { // row exists, just update data
				ContentValues values = new ContentValues();
				values.put("result", result);
				// Both timestamps are reset, so rewriting an entry restarts its invalidation age
				// as well as its idle time.
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long rows = db.updateWithOnConflict("cache", values, "query=?", new String[]{ query }, SQLiteDatabase.CONFLICT_REPLACE);
				if (rows <= 0) return false;
			}
			else { // string not exist, inset new
				ContentValues values = new ContentValues();
				values.put("query", query);
				values.put("result", result);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				// insertWithOnConflict returns -1 on failure, which becomes false.
				long newRowId = db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (newRowId < 0) return false;
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "updateString exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
		return true;
	}

	public boolean updateData(String query, byte[] data) {
		if (db == null) return false;
		writeLock.lock();
		try {
			// Unlike findString, findData does not queue the query for petting.
			byte[] olddata = findData(query);
			if (olddata != null || DatabaseUtils.queryNumEntries(db, "cache", "query=?", new String[]{ query }) > 0) { // row exists, just update data
				ContentValues values = new ContentValues();
				values.put("data", data);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				int rows = db.updateWithOnConflict("cache", values, "query=?", new String[]{query}, SQLiteDatabase.CONFLICT_REPLACE);
				if (rows <= 0) return false;
			}
			else { // string not exist, inset new
				ContentValues values = new ContentValues();
				values.put("query", query);
				values.put("data", data);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long newRowId = db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (newRowId < 0) return false;
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "updateData exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
		return true;
	}

	/**
	 * Reached only through updateFile, after the payload is already on disk.
	 */
	private boolean updateFileName(String query, String fileName) {
		if (db == null) return false;
		writeLock.lock();
		try {
			String oldFileName = findFileName(query);
			if (oldFileName != null || DatabaseUtils.queryNumEntries(db, "cache", "query=?", new String[]{ query }) > 0) { // row exists, just update data
				ContentValues values = new ContentValues();
				values.put("file", fileName);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long rows = db.updateWithOnConflict("cache", values, "query=?", new String[]{ query }, SQLiteDatabase.CONFLICT_REPLACE);
				if (rows <= 0) return false;
			}
			else { // string not exist, inset new
				ContentValues values = new ContentValues();
				values.put("query", query);
				values.put("file", fileName);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long newRowId = db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (newRowId < 0) return false;
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "updateFileName exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
		return true;
	}

	public boolean updateFile(String query, byte[] data) {
		try {
			// writeFile replaces each run of non-word characters in the query with _, e.g. a/b?c
			// becomes a_b_c, and returns that name; the name, not the query, is stored in the file
			// column.
			String fileName = cacheFiles.writeFile(query, data);
			return updateFileName(query, fileName);
		}
		catch (Exception e) {
			Log.e("CacheDB", "updateFile exception", e);
			return false;
		}
	}

	public boolean updateFlags(String query, int flags) {
		if (db == null) return false;
		writeLock.lock();
		try {
			// Only findFlags decides here; it returns a non-null value for any existing row,
			// because getInt always yields an int.
			Integer oldFlags = findFlags(query);
			if (oldFlags != null) { // string exists, just update data
				ContentValues values = new ContentValues();
				values.put("flags", flags);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long rows = db.updateWithOnConflict("cache", values, "query=?", new String[]{query}, SQLiteDatabase.CONFLICT_REPLACE);
				if (rows <= 0) return false;
			}
			else { // string not exist, inset new
				ContentValues values = new ContentValues();
				values.put("query", query);
				values.put("flags", flags);
				values.put("created_at", getSqlDateTime(0));
				values.put("accessed_at", getSqlDateTime(0));
				long newRowId = db.insertWithOnConflict("cache", null, values, SQLiteDatabase.CONFLICT_REPLACE);
				if (newRowId < 0) return false;
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "updateFlags exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
		return true;
	}

	public String findString(String query) {
		if (db == null) return null;
		readLock.lock();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT result FROM cache WHERE query=" + DatabaseUtils.sqlEscapeString(query), null);
			if (cursor.moveToFirst()) {
				// Only hits are queued; a missing row returns null without being recorded.
				toPetList.add(query);
				return cursor.getString(0);
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "selectString exception", e);
		}
		finally {
			close(cursor);
			readLock.unlock();
		}
		return null;
	}

	public byte[] findData(String query) {
		if (db == null) return null;
		readLock.lock();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT data FROM cache WHERE query=" + DatabaseUtils.sqlEscapeString(query), null);
			if (cursor.moveToFirst()) {
				return cursor.getBlob(0);
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "selectData exception", e);
		}
		finally {
			close(cursor);
			readLock.unlock();
		}
		return null;
	}

	private String findFileName(String query) {
		if (db == null) return null;
		readLock.lock();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT file FROM cache WHERE query=" + DatabaseUtils.sqlEscapeString(query), null);
			if (cursor.moveToFirst()) {
				toPetList.add(query);
				return cursor.getString(0);
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "selectFile exception", e);
		}
		finally {
			close(cursor);
			readLock.unlock();
		}
		return null;
	}

	public byte[] findFile(String query) {
		try {
			String fileName = findFileName(query);
			// Null when no row exists; readFile also returns null when the named file is no longer
			// in the cache directory, and read errors are logged and become null.
			if (fileName == null) return null;
			return cacheFiles.readFile(fileName);
		}
		catch (Exception e) {
			Log.e("CacheDB", "selectFile exception", e);
		}
		return null;
	}

	public Integer findFlags(String query) {
		if (db == null) return null;
		readLock.lock();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT flags FROM cache WHERE query=" + DatabaseUtils.sqlEscapeString(query), null);
			if (cursor.moveToFirst()) {
				return cursor.getInt(0);
			}
		}
		catch (Exception e) {
			Log.e("CacheDB", "selectFlags exception", e);
		}
		finally {
			close(cursor);
			readLock.unlock();
		}
		return null;
	}

	/**
	 * Used for cursors; failures while closing are ignored.
	 */
	private void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			}
			catch (Exception ignored) {}
		}
	}

	public boolean clearAll() {
		if (db == null) return false;
		writeLock.lock();
		try {
			// Removes every row in one statement under the write lock; the table itself remains.
			db.execSQL("DELETE FROM cache");
			return true;
		}
		catch (SQLException e) {
			Log.e("CacheDB", "clearAll exception", e);
			return false;
		}
		finally {
			writeLock.unlock();
		}
	}

	public long getDBFileSize() {
		if (db == null) return 0;
		// Size of the database file on disk only, not of the payload files.
		return new File(db.getPath()).length();
	}

	public long getCacheDBSize() {
		if (db == null) return 0;
		return DatabaseUtils.queryNumEntries(db, "cache");
	}

	public String toDbInfoString() {
		if (db == null) return "";
		// Integer division truncates, e.g. 3,500,000 bytes gives 3500000/1024 = 3417, then
		// 3417/1024 = 3 MB.
		return "DB size " + (getDBFileSize() / 1024 / 1024) + "MB in " + getCacheDBSize() + " records";
	}

	/**
	 * Pet marked cache records - update access timestamp.
	 * @param query string containing SQL for this operation
	 * @return TRUE on success, FALSE otherwise
	 * @throws SQLException if unable to execute SQL
	 */
	private boolean pet(String query) throws SQLException {
		// The caller passes an already escaped condition such as query IN ('a', 'b'); every
		// matching row gets the same current local timestamp.
		db.execSQL("UPDATE cache SET accessed_at='" + getSqlDateTime(0) + "' WHERE " + query);
		return true;
	}

	/**
	 * This will remove all records unused for 'purgeAfterDays' and entries older than 'invalidateAfterDays'.
	 */
	private void purge() {
		writeLock.lock();
		try {
			// The cutoffs use negative offsets, e.g. purgeAfterDays 7 gives the time seven days
			// ago. The format is fixed-width and zero-padded, so comparing the strings as text
			// orders them as times.
			String request = "DELETE FROM cache WHERE accessed_at<'" + getSqlDateTime(-purgeAfterDays) + "' " +
					"OR created_at<'" + getSqlDateTime(-invalidateAfterDays) + "'";
			db.execSQL(request);
		}
		catch (SQLException e) {
			Log.e("CacheDB", "purge exception", e);
		}
		finally {
			writeLock.unlock();
		}
	}

	/**
	 * Returns local date and time, shifted by the given number of days, formatted for SQL.
	 * @param dayOffset number of days to add to the current date
	 * @return date and time as `yyyy-MM-dd HH:mm:ss`
	 */
	private static String getSqlDateTime(int dayOffset) {
		// A new formatter on every call; SimpleDateFormat keeps mutable state, and this method
		// runs on the worker thread as well as on callers' threads.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Calendar cal = Calendar.getInstance();
		// Calendar.add carries into the month and year, e.g. -7 from the 3rd lands in the previous
		// month.
		if (dayOffset != 0) cal.add(Calendar.DAY_OF_MONTH, dayOffset);
		return df.format(cal.getTime());
	}

	// runs once, 5 seconds after the DB is opened
	// removes all records unused or outdated
	private class CachePurgerTask implements Runnable {
		@Override
		public void run() {
			purge();
		}
	}

	// runs every minute
	// updates access timestamp in entries which were read from cache since the last run
	// this way recently used entries will not expire
	private class CachePetterTask implements Runnable {
		@Override
		public void run() {
			// Checked without the list lock; a query added just after this check is picked up on
			// the next run.
			if (toPetList.isEmpty()) return;

			// One IN list, since SQLite rejects an OR chain of about a thousand terms. The list is
			// held while it is read and cleared, so no query added meanwhile is lost.
			StringBuilder where = new StringBuilder();
			synchronized (toPetList) {
				// Duplicates are kept, e.g. hits on a, b, a give query IN ('a', 'b', 'a'), which
				// still updates only two rows.
				for (String query : toPetList) {
					where.append(where.length() > 0 ? ", " : "query IN (");
					where.append(DatabaseUtils.sqlEscapeString(query));
				}
				toPetList.clear();
			}
			where.append(")");
			// pet runs after the list lock is released, so threads adding hits are not held up by
			// the update statement.
			pet(where.toString());
		}
	}

}
