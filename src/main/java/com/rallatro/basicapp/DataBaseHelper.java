/*
 * Manages a prebuilt SQLite file of quotes that is copied from the app's assets into the app's
 * databases folder on first run, then read and updated through SQLiteDatabase handles rather than
 * through SQLiteOpenHelper's schema callbacks. The constructor resolves the path and either checks
 * or copies the file. getTodaysQuote picks one unshown quote per day and records it by date, while
 * getNextQuote steps through ids with wraparound. All queries share the quotesDB field, which the
 * open methods replace and the update methods close again, so each public query opens it first.
 */
package com.rallatro.basicapp;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

public class DataBaseHelper extends SQLiteOpenHelper{
	
	/**
	 * Pattern used to drop the time of day from a Date; formatting and then reparsing with it
	 * yields local midnight of that day.
	 */
	public static final String DATE_FORMAT = "dd-MM-yyyy";
	/**
	 * SharedPreferences key holding the DB_VERSION that was in effect when the asset was last
	 * copied.
	 */
	private static final String SP_KEY_DB_VER = "db_ver";
	private static final String TAG = "DataBaseHelper";
	private static final int DB_VERSION = 1;
    /**
     * Set by the constructor and read by checkDataBase, copyDataBase and both open methods, so it
     * must be set before any of them runs.
     */
    private static String DB_PATH;
    private static String DB_NAME = "bible_db";
    /**
     * Single handle used by all queries; the open methods replace it and close() releases it, so
     * it may be closed between calls.
     */
    private SQLiteDatabase quotesDB; 
    private final Context myContext;
    public static String DB_TABLE = "Quotes";
    public static String ID_COLUMN = "_id";
    public static String QUOTE_VALUE_COLUMN = "quoteVal";
    public static String AUTHOR_COLUMN = "quoteAuth";
    public static String SHOWN_COLUMN = "shown";
    public static String DATE_COLUMN = "date";
    /**
     * Result fields: getQid writes quoteID, checkTimeUpdate writes storedDay, and getDbData writes
     * qLike, quoteText and quoteAuthor; each keeps its previous value when its query fails.
     */
    public int quoteID;
    public int storedDay;
    public int qLike;
    public String quoteText = null;
    public String quoteAuthor = null;
    
    /**
     * DB_PATH is resolved before initialize because the existence check and the copy both build
     * their path from it.
     */
    public  DataBaseHelper(Context con) throws IOException{
        super(con,DB_NAME,null,DB_VERSION);
        this.myContext = con;
        if(Build.VERSION.SDK_INT >= 4.2){
        	DB_PATH = con.getApplicationInfo().dataDir + "/databases/";
        }else{
        	DB_PATH = "/data/data/" + con.getPackageName() + "/databases/";
        }
        initialize();
    }
    
    /**
     * An existing file whose stored version differs from DB_VERSION is deleted; a missing
     * preference reads as 1, which equals DB_VERSION, so nothing is deleted. Copying runs only
     * when the first check found no file, so a file deleted here is not recopied in the same call.
     */
    private void initialize() throws IOException{
    	boolean dbExist = checkDataBase();
    	if(dbExist){
    		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
    		int dbVersion = prefs.getInt(SP_KEY_DB_VER, 1);
    		if(DB_VERSION != dbVersion){
    			File dbFile = myContext.getDatabasePath(DB_NAME);
    			if(!dbFile.delete()){
    				Log.w(TAG, "Unable to update database");
    			}
    		}
    	}
    	if(!dbExist){ 
    		 this.createDataBase(); 
    	}
    }

	/**
	 * For an existing file, finds the shown quote and lets checkTimeUpdate advance it; otherwise
	 * copies the asset and records DB_VERSION so the next initialize sees a matching version.
	 */
	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if(dbExist){
			int qID = this.getQid();
			this.checkTimeUpdate(qID);
		}
		else{
			// Opening through SQLiteOpenHelper creates the database file and its folder, giving
			// the FileOutputStream in copyDataBase a directory to write into; the copy then
			// overwrites that empty file.
			this.getReadableDatabase();
    		try {
    			this.copyDataBase();
    			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(myContext);
    			SharedPreferences.Editor editor = prefs.edit();
    			editor.putInt(SP_KEY_DB_VER, DB_VERSION);
    			editor.commit();
    		} catch (IOException e) {
    			// The IOException is turned into an Error, which callers catching IOException will
    			// not catch.
    			throw new Error("Error copying database");
    		} 
    	}
	  } 
	
	/**
	 * Returns the quote already assigned to the current quote day, or assigns a random unshown one
	 * and stores that day's key with it. When every quote has been shown, it clears all shown
	 * flags and calls itself again to pick from the refreshed pool.
	 */
	public Quotes getTodaysQuote(){
		this.openWdatabase();
		Calendar rightNow = Calendar.getInstance();
		// A new quote day starts at 6 AM
		if(rightNow.get(Calendar.HOUR_OF_DAY) < 6) {
			// Example: at 05:30 on the 10th the day moves back to the 9th, so the quote chosen on
			// the 9th is still returned.
			rightNow.add(Calendar.DAY_OF_MONTH, -1);
		}
		// The key is the millisecond value of local midnight for the quote day, so every time
		// within that day maps to the same number.
		long date = convertDateForDB(rightNow.getTime()).getTime();
		Quotes quote = this.getQuote(date);
		if(quote == null)
		{
			ArrayList<Quotes> quotes = this.getNewQuotes();
			if(quotes.size() == 0){
				// No unshown rows remain, so every quote becomes eligible again; the date values
				// are left as they were.
				this.resetDB();
				quote = this.getTodaysQuote();
			}else{
				Random r = new Random();
				int index = r.nextInt(quotes.size());
				quote = quotes.get(index);
				// Storing the date key makes getQuote return this same row for the rest of the
				// quote day.
				setShown(quote.getId(),date);
			}
		}
		return quote;
	}
	
	private void setShown(int _id, long date){
		ContentValues contentValues = new ContentValues();
		contentValues.put(SHOWN_COLUMN, 1);
		contentValues.put(DATE_COLUMN, date);
		quotesDB.update(DB_TABLE, contentValues, ID_COLUMN+" = ?", new String[] {Integer.toString(_id)});
	}
	
	private void resetDB(){
		ContentValues contentValues = new ContentValues();
		contentValues.put(SHOWN_COLUMN, 0);
		quotesDB.update(DB_TABLE, contentValues, SHOWN_COLUMN+" = ?", new String[] {"1"});
	}
	
	/**
	 * Returns the last row whose date column equals the key, or null when no row matches.
	 */
	private Quotes getQuote(long date){
		Quotes quote = null;
		Cursor cursor = quotesDB.rawQuery("select * from "+DB_TABLE+" where "+DATE_COLUMN+"="+ date, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			quote = new Quotes();
			quote.setId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
			quote.setQuote(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
			quote.setAuthor(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
			cursor.moveToNext();
		}
		cursor.close();
		return quote;
	}
	
	private ArrayList<Quotes> getNewQuotes(){
		ArrayList<Quotes> quotes = new ArrayList<Quotes>();
		Cursor cursor = quotesDB.rawQuery("select * from "+DB_TABLE+" where "+SHOWN_COLUMN+"=0", null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Quotes quote = new Quotes();
			quote.setId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
			quote.setQuote(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
			quote.setAuthor(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
			quotes.add(quote);
			cursor.moveToNext();
		}
		cursor.close();
		return quotes;
	}
	
	/**
	 * Round-trips the date through DATE_FORMAT to drop hours, minutes, seconds and milliseconds;
	 * if parsing fails, the original Date is returned with its time still set.
	 */
	private Date convertDateForDB(Date date){
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT);
		String dateStr = formatter.format(date);
		try {
			date = formatter.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}
	
	/**
	 * Returns the quote with id pos+increment, wrapping at both ends when increment is 1 or -1.
	 * With 60 rows, pos 60 plus 1 gives 61, which wraps to 1, and pos 1 minus 1 gives 0, which
	 * wraps to 60. Ids are assumed to run from 1 to the row count; any other result is looked up
	 * as is and may give null.
	 */
	public Quotes getNextQuote(int pos, int increment){
		this.openWdatabase();
		int qId = pos + increment;
		int totalQuotesCount = this.getQuotesCount();
		
		if((increment == -1) && qId == 0){
			qId = totalQuotesCount;
		}
		if((increment == 1) && qId == totalQuotesCount + 1){
			qId = 1;
		}
		return getQuoteForId(qId);	
	}
	
	/**
	 * Counts rows by loading all of them into a cursor and reading its size.
	 */
	private int getQuotesCount(){
	    String countQuery = "SELECT  * FROM " + DB_TABLE;
	    Cursor cursor = quotesDB.rawQuery(countQuery, null);
	    int cnt = cursor.getCount();
	    cursor.close();
	    return cnt;
	}
	
	private Quotes getQuoteForId(int _id){
		Quotes quote = null;
		Cursor cursor = quotesDB.rawQuery("select * from "+DB_TABLE+" where "+ID_COLUMN+"="+ _id, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			quote = new Quotes();
			quote.setId(cursor.getInt(cursor.getColumnIndex(ID_COLUMN)));
			quote.setQuote(cursor.getString(cursor.getColumnIndex(QUOTE_VALUE_COLUMN)));
			quote.setAuthor(cursor.getString(cursor.getColumnIndex(AUTHOR_COLUMN)));
			cursor.moveToNext();
		}
		cursor.close();
		return quote;
	}	
	
	/**
	 * Reads row qID's date column into storedDay as a day of month. If today's day of month
	 * differs and the hour is 6 or later, it moves the shown flag from qID to the next id (60
	 * wraps to 1) and stamps that row with the current time and day.
	 */
	private void checkTimeUpdate(int qID) {
		Cursor c = null;
		this.openWdatabase();
		try {
			c = quotesDB.rawQuery("SELECT * FROM  "+ DB_TABLE +" WHERE _id="+qID, null);
			int dateColumn = c.getColumnIndex(DATE_COLUMN);
			c.moveToFirst();
			if (c != null) { storedDay = c.getInt(dateColumn); }
		} catch (Exception e) {
			Log.e("Error", "Error", e);
		} finally {
			if (c != null) { c.close(); }
			// The handle is closed here, so each update call below opens and closes its own.
			if (quotesDB != null)  { close(); }  
		}
		Calendar rightNow = Calendar.getInstance();
		int now = rightNow.get(Calendar.DAY_OF_MONTH);
		int hour = rightNow.get(Calendar.HOUR_OF_DAY);
		if((now != storedDay) && (hour >= 6)){
			this.updateNotShown(qID);
			if(qID == 60) { qID = 1; } else qID = qID+1;
			this.updateShown(qID);
			this.updateDateAdded(qID);
			this.updateDay(qID);
		}
	}

	/**
	 * Reports whether the file at DB_PATH opens read-only; an SQLiteException yields false, and
	 * the probe handle is closed before returning.
	 */
	private boolean checkDataBase(){
    	SQLiteDatabase checkDB = null;
     
    	try{
    		String myPath = DB_PATH + DB_NAME;
    		checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
    	}catch(SQLiteException e){  }
    	
    	if(checkDB != null){ checkDB.close(); }
    	return checkDB != null;
    }
 
    /**
     * Copies the bundled asset in 1024-byte chunks; read returns -1 at end of stream, which ends
     * the loop.
     */
    private void copyDataBase() throws IOException{
    	InputStream myInput = myContext.getAssets().open(DB_NAME);
    	String outFileName = DB_PATH + DB_NAME;
    	OutputStream myOutput = new FileOutputStream(outFileName);
    	byte[] buffer = new byte[1024];
    	int length;
    	while ((length = myInput.read(buffer))>0){ 
    		myOutput.write(buffer, 0, length); 
    	}
    	myOutput.flush();
    	myOutput.close();
    	myInput.close();
    }
     
    public void openDataBase() throws SQLException{
    	// Closing any earlier handle first means replacing quotesDB never leaves that handle open.
    	if(quotesDB != null && quotesDB.isOpen()) { quotesDB.close(); }
    	quotesDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READONLY);
    }
    
    public void openWdatabase() throws SQLException{
        if(quotesDB != null && quotesDB.isOpen()) { quotesDB.close(); }
        quotesDB = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
    }
     
    @Override
	public synchronized void close() {
    	if(quotesDB != null) { quotesDB.close(); } 
    	super.close();
    }
    
	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	/**
	 * Like the other update methods, this opens read-write, runs one statement, logs any failure
	 * and closes, so quotesDB is closed afterwards.
	 */
	public void updateShown(int qID){  
		this.openWdatabase();
		try{
			quotesDB.execSQL("UPDATE "+DB_TABLE+" SET shown=1 WHERE _id="+qID);
		}catch (Exception e) {
			Log.e("Error", "Error", e);
		}finally{
			if (quotesDB != null){ close(); }  
		}
	}

	/**
	 * Stores the current day of month, for example 17, in the date column; checkTimeUpdate
	 * compares that number with today's day.
	 */
	public void updateDay(int qID){  
		Calendar rightNow = Calendar.getInstance();
		int now = rightNow.get(Calendar.DAY_OF_MONTH);
		this.openWdatabase();
		try{
			quotesDB.execSQL("UPDATE "+DB_TABLE+" SET date="+now+" WHERE _id="+qID);
		}catch (Exception e) {
			Log.e("Error", "Error", e);
		}finally{
			if (quotesDB != null){ close(); }  
		}
	}
	
	public void updateNotShown(int qID){  
		this.openWdatabase();
		try{
			quotesDB.execSQL("UPDATE "+DB_TABLE+" SET shown=0 WHERE _id="+qID);
		}catch (Exception e) {
			Log.e("Error", "Error", e);
		}finally{
			if (quotesDB != null){ close(); }  
		}
	}

	public void updateDateAdded(int qID){  
		this.openWdatabase();
		try{
			quotesDB.execSQL("UPDATE "+DB_TABLE+" SET dateadd=datetime() WHERE _id="+qID);
		}catch (Exception e) {
			Log.e("Error", "Error", e);
		}finally{
			if (quotesDB != null){ close(); }  
		}
	}

	public void updateLike(int qL, int qID){  
		this.openWdatabase();
		try{
			quotesDB.execSQL("UPDATE "+DB_TABLE+" SET quoteLike="+qL+" WHERE _id="+qID);
		}catch (Exception e) {
			Log.e("Error", "Error", e);
		}finally{
			if (quotesDB != null){ close(); }  
		}
	}
	
	/**
	 * Returns the id of the first row with shown=1 and keeps it in quoteID. When no row is shown,
	 * reading the empty cursor throws, the error is logged, and the previous quoteID (0 at first)
	 * is returned.
	 */
	public int getQid(){
		Cursor c = null;
		this.openDataBase();
		try {
			c = quotesDB.rawQuery("SELECT * FROM  "+ DB_TABLE +" WHERE shown=1", null);
			int idColumn = c.getColumnIndex(ID_COLUMN);
			c.moveToFirst();
			if (c != null) { quoteID = c.getInt(idColumn); }
		} catch (Exception e) {
			Log.e("Error", "Error", e);
		} finally {
			if (c != null) { c.close(); }
			if (quotesDB != null)  { close(); }  
		}
		return quoteID;
	}


	/**
	 * Loads the text, author and like value of row qId into the public fields instead of returning
	 * them; callers read quoteText, quoteAuthor and qLike afterwards.
	 */
	public void getDbData(int qId){
		Cursor c = null;
		this.openDataBase();
		try {
			c = quotesDB.rawQuery("SELECT * FROM  "+ DB_TABLE +" WHERE _id="+qId, null);
			int quoteColumn = c.getColumnIndex(QUOTE_VALUE_COLUMN);
			int authorColumn = c.getColumnIndex(AUTHOR_COLUMN);
			int likeColumn = c.getColumnIndex("quoteLike");
			c.moveToFirst();
			if (c != null) {  
				quoteText = c.getString(quoteColumn);
				quoteAuthor = c.getString(authorColumn);
				qLike = c.getInt(likeColumn);
			}
		} catch (Exception e) {
			Log.e("Error", "Error", e);
		} finally {
			if (c != null) { c.close(); }
			if (quotesDB != null)  {  close();  }  
		}
		
	}
}
