package com.torritro.torritro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torritro.torritro.objects.DayGuideObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local cache of the TV guide, one day at a time. A day is stored under its "yyyy-MM-dd" key in
 * the days table, with auth 1 when its shows carry the logged-in user's liked and remind flags.
 */
public class DbHelper extends SQLiteOpenHelper {
	
	/**
	 * One connection shared by every caller of the single instance; open, openWrite and close all
	 * act on this field.
	 */
	private SQLiteDatabase db;
	private static DbHelper mInstance = null;
	
	public static DbHelper getInstance(Context context) {
		
		if(mInstance == null){
			mInstance = new DbHelper(context.getApplicationContext());
		}
		return mInstance;
	}
	
	private static final int DATABASE_VERSION = 1;
	
	private DbHelper(Context context) {
		super(context, context.getPackageName() + "_db", null, DATABASE_VERSION);
	}
	
	public void openWrite() throws SQLException {
		db = getWritableDatabase();
	}
	
	public void open() throws SQLException {
		db = getReadableDatabase();
	}
	
	public void close() {
		db.close();
	}
	
	public boolean isOpen(){
		return db != null && db.isOpen();
	}
	
	public static final String daysTable = "days";
	public static final String guideTable = "guide";
	
	private static final String daysTableCreate = "CREATE TABLE IF NOT EXISTS days ("+
	"date text primary key, auth integer ); ";
	
	private static final String guideTableCreate = "CREATE TABLE IF NOT EXISTS guide ("+
	"_id integer primary key, date text, id integer, object_id integer, event_id integer, start long, end long, "+
	"title text, subtitle text, description text, image text, link text, liked integer, remind integer ); ";
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(daysTableCreate);
		db.execSQL(guideTableCreate);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS days");
		db.execSQL("DROP TABLE IF EXISTS guide");
		onCreate(db);
	}
	
	/**
	 * Stores a day's shows from a tvguide/get reply, without the user's flags.
	 */
	public void addDayToGuide(JSONArray shows, String date) throws Exception {
		storeDay(shows, date, false);
	}
	
	/**
	 * Stores a day's shows from a logged-in tvguide/get reply, with the user's liked and remind flags.
	 */
	public void fillDayInGuide(JSONArray shows, String date) throws Exception {
		storeDay(shows, date, true);
	}
	
	/**
	 * Replaces the day's shows and marks the day present; auth tells whether the flags are kept.
	 */
	private void storeDay(JSONArray shows, String date, boolean auth) throws Exception {
		db.beginTransaction();
		try {
			db.delete(guideTable, "date = ?", new String[] { date });
			for (int i = 0; i < shows.length(); i++) {
				JSONObject jo = shows.getJSONObject(i);
				ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("id", jo.getInt("id"));
				values.put("object_id", jo.optInt("ob_id", 0));
				values.put("event_id", jo.optInt("eid", 0));
				values.put("start", Utils.localDateToGMTTimestamp(jo.getString("start")));
				values.put("end", Utils.localDateToGMTTimestamp(jo.getString("end")));
				values.put("title", jo.getString("title"));
				values.put("subtitle", jo.optString("subtitle", ""));
				values.put("description", jo.optString("short_description", ""));
				values.put("image", jo.has("image") ? jo.getJSONObject("image").getString("src") : "");
				values.put("link", jo.optString("infolink", ""));
				values.put("liked", auth && jo.optBoolean("liked", false) ? 1 : 0);
				values.put("remind", auth && jo.optBoolean("remind", false) ? 1 : 0);
				db.insert(guideTable, null, values);
			}
			ContentValues day = new ContentValues();
			day.put("date", date);
			day.put("auth", auth ? 1 : 0);
			db.insertWithOnConflict(daysTable, null, day, SQLiteDatabase.CONFLICT_REPLACE);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
	
	private static String dayKey(int day, int month, int year) {
		return String.format("%04d-%02d-%02d", year, month, day);
	}
	
	/**
	 * 0 when the day is not stored, 1 when stored without the user's flags, 2 when stored with them.
	 */
	public int hasGuideForDay(int day, int month, int year) {
		Cursor cursor = db.query(daysTable, new String[] { "auth" }, "date = ?", new String[] { dayKey(day, month, year) }, null, null, null);
		try {
			if (!cursor.moveToFirst())
				return 0;
			return cursor.getInt(0) == 1 ? 2 : 1;
		} finally {
			cursor.close();
		}
	}
	
	/**
	 * Drops every day whose "yyyy-MM-dd" key is not in keep.
	 */
	public void removeDaysFromGuide(List<String> keep) {
		StringBuilder where = new StringBuilder("date NOT IN (");
		for (int i = 0; i < keep.size(); i++)
			where.append(i == 0 ? "?" : ", ?");
		where.append(")");
		String[] args = keep.toArray(new String[keep.size()]);
		db.delete(guideTable, where.toString(), args);
		db.delete(daysTable, where.toString(), args);
	}
	
	/**
	 * Drops the user's flags, so every stored day reads as present without the user's data.
	 */
	public void clearAuthGuide() {
		ContentValues flags = new ContentValues();
		flags.put("liked", 0);
		flags.put("remind", 0);
		db.update(guideTable, flags, null, null);
		ContentValues auth = new ContentValues();
		auth.put("auth", 0);
		db.update(daysTable, auth, null, null);
	}
	
	/*
	 * The flag setters run from Charon's background tasks without an open call of their own, so
	 * they take the writable database from the helper.
	 */
	public void setLiked(int programId) {
		setFlag("liked", 1, "object_id = ?", new String[] { String.valueOf(programId) });
	}
	
	public void setUnliked(int programId) {
		setFlag("liked", 0, "object_id = ?", new String[] { String.valueOf(programId) });
	}
	
	public void setRemind(int programId, int eventId) {
		setFlag("remind", 1, "object_id = ? AND event_id = ?", new String[] { String.valueOf(programId), String.valueOf(eventId) });
	}
	
	public void setUnremind(int eventId) {
		setFlag("remind", 0, "event_id = ?", new String[] { String.valueOf(eventId) });
	}
	
	private void setFlag(String field, int value, String where, String[] args) {
		ContentValues values = new ContentValues();
		values.put(field, value);
		getWritableDatabase().update(guideTable, values, where, args);
	}
	
	/**
	 * The day's shows in start order.
	 */
	public DayGuideObject getGuideObjectForDay(int day, int month, int year) {
		return readDay("date = ?", new String[] { dayKey(day, month, year) });
	}
	
	/**
	 * The day's shows in start order, from the one starting at start (ms) on.
	 */
	public DayGuideObject getGuideObjectForDay(int day, int month, int year, long start) {
		return readDay("date = ? AND start >= ?", new String[] { dayKey(day, month, year), String.valueOf(start) });
	}
	
	private DayGuideObject readDay(String where, String[] args) {
		DayGuideObject guide = new DayGuideObject();
		Cursor cursor = db.query(guideTable, null, where, args, null, null, "start ASC");
		try {
			while (cursor.moveToNext()) {
				guide.addShow(guide.new GuideObject(
						cursor.getString(cursor.getColumnIndexOrThrow("title")),
						cursor.getString(cursor.getColumnIndexOrThrow("subtitle")),
						cursor.getString(cursor.getColumnIndexOrThrow("description")),
						cursor.getString(cursor.getColumnIndexOrThrow("image")),
						cursor.getInt(cursor.getColumnIndexOrThrow("id")),
						cursor.getLong(cursor.getColumnIndexOrThrow("start")),
						cursor.getLong(cursor.getColumnIndexOrThrow("end")),
						cursor.getInt(cursor.getColumnIndexOrThrow("object_id")),
						cursor.getInt(cursor.getColumnIndexOrThrow("event_id")),
						cursor.getInt(cursor.getColumnIndexOrThrow("liked")),
						cursor.getInt(cursor.getColumnIndexOrThrow("remind")),
						cursor.getString(cursor.getColumnIndexOrThrow("link"))));
			}
		} finally {
			cursor.close();
		}
		return guide;
	}
}
