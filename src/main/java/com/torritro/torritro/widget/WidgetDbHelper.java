/*
 * Stores one day's TV guide rows in a private SQLite database named after the package plus
 * "_widget_db", for the home-screen widget. One shared instance from getInstance holds a single
 * static database handle: open or openWrite must run before any query, insert or reset, and close
 * releases that handle. addGuideValue turns start and end strings into Rome-time epoch
 * milliseconds, so getGuide can filter rows by end time and sort them by start, while hasDay and
 * totalRecords only count rows.
 */
package com.torritro.torritro.widget;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetDbHelper extends SQLiteOpenHelper {
	
	private static final boolean VERBOSE = false;
	
	private static final String TAG = "DbHelper";
	
	/**
	 * Shared by every caller of the singleton; each open or openWrite replaces it, and a close
	 * from any caller closes it for all of them.
	 */
	private static SQLiteDatabase db;	
	private static WidgetDbHelper mInstance = null;
	
	
   
    /**
     * Keeps the application context rather than the caller's, so the singleton does not hold on to
     * an Activity or Service; the first call fixes the instance for the whole process.
     */
    public static WidgetDbHelper getInstance(Context context) {
    	
    	if(mInstance == null){
    		mInstance = new WidgetDbHelper(context.getApplicationContext());
    	}
    	return mInstance;
    }
	
	
		
	
	
	private static final int DATABASE_VERSION = 1;
	
	
	/**
	 * Checks the file on disk without opening it, so the check does not create the database the
	 * way getReadableDatabase would.
	 */
	public static boolean DBExists(Context context){
		return context.getDatabasePath(context.getPackageName() +  "_widget_db").exists();
	}
	
	private WidgetDbHelper(Context context) {
		
        super(context, context.getPackageName() +  "_widget_db", null, DATABASE_VERSION);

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
		return db.isOpen();
	}
	
	
	public static final String guideTable = "guide";
	public static final String guideField1 = "_id";	
	public static final String guideField2 = "date";
	public static final String guideField3 = "start";
	public static final String guideField4 = "end";
	public static final String guideField5 = "title";
	public static final String guideField6 = "subtitle";
	public static final String guideField7 = "image";
	
	
	/**
	 * start and end hold epoch milliseconds from dateStringToTimestamp, and date holds the
	 * yyyy-MM-dd day key that hasDay and getGuide match on.
	 */
	private static final String guideTableCreate = "CREATE TABLE IF NOT EXISTS guide ("+
	"_id integer primary key, date text, start long, end long, title text, subtitle text, image text ); ";	
	

	@Override
	public void onCreate(SQLiteDatabase db) {
		
		db.execSQL(guideTableCreate);
		
	}
	
	/**
	 * Drops and recreates the table, discarding every stored day; it runs on the static handle, so
	 * a writable open must come first.
	 */
	public void resetGuide(){
		db.execSQL("DROP TABLE IF EXISTS guide");
		db.execSQL(guideTableCreate);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		resetGuide();
				
	}
	
	/**
	 * The date column keeps the string as given, while start and end become numbers; a malformed
	 * time string throws while parsing, before anything is inserted.
	 */
	public void addGuideValue(String date, String start, String end, String title, String subtitle, String image) throws Exception{
		
		ContentValues values = new ContentValues();
		values.put(guideField2, date);
		values.put(guideField3, dateStringToTimestamp(start));
		values.put(guideField4, dateStringToTimestamp(end));
		values.put(guideField5, title);
		values.put(guideField6, subtitle);
		values.put(guideField7, image);

		db.insert(guideTable, null, values);
		
	}
	
	
	public boolean hasDay(String date){
		// True when at least one row carries exactly this date string, in the same yyyy-MM-dd form
		// the caller builds.
		Cursor cursor = db.query(guideTable, null, guideField2  + " = ?", new String[] { String.valueOf(date) }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		if(count > 0) {
			return true;
		}else {
			return false;
		}	
	}
	
	
	public ArrayList<String[]> getGuide(String date, long widgetUpdate) throws Exception{
			
		ArrayList<String[]> r = new ArrayList<String[]>();
		
		// Keeps only this day's rows whose end is later than widgetUpdate, ordered by start, so
		// the first row is the programme still on air. Each row becomes a String array in column
		// order (_id, date, start, end, title, subtitle, image), and the list is empty when
		// nothing matches.
		Cursor cursor = db.query(guideTable, null, guideField4  + " > " + widgetUpdate + 
				                                      " AND "  
		                                              + guideField2  + " = ?"
		                                              , new String[] { String.valueOf(date) }, null, null, guideField3 + " ASC");
		
		if (cursor.moveToFirst()) { 
		   do {
			   r.add(new String[] { cursor.getString(0), cursor.getString(1), cursor.getString(2), 
									 cursor.getString(3), cursor.getString(4), cursor.getString(5), 
									 cursor.getString(6) });
									 
		   } while (cursor.moveToNext()); 
		}
		cursor.close();
		return r;
	}
	
	/**
	 * Parses fixed positions of a "yyyy-MM-dd HH:mm" string as Rome time: year 0-4, month 5-7, day
	 * 8-10, hour 11-13, minute 14-16. The month is lowered by one because Calendar months start at
	 * 0, so "03" becomes 2. Shorter input throws.
	 */
	private long dateStringToTimestamp(String datestring){
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("Europe/Rome"));
		cal.clear();
		cal.set( Integer.valueOf(datestring.substring(0, 4)), Integer.valueOf(datestring.substring(5, 7)) - 1,
				 Integer.valueOf(datestring.substring(8, 10)), Integer.valueOf(datestring.substring(11, 13)),
				 Integer.valueOf(datestring.substring(14, 16))
				);
		return cal.getTimeInMillis();
	}

	/**
	 * Counts every row of the table whatever its day, reading only the _id column.
	 */
	public int totalRecords() {
		Cursor cursor = db.query(guideTable, new String[] {guideField1}, null, null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count;	
	}

}
