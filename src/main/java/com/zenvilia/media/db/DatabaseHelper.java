package com.zenvilia.media.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.zenvilia.media.data.PlayListPointer;
import com.zenvilia.media.data.SongAttributes;
import com.zenvilia.media.data.UmixData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

public class DatabaseHelper extends SQLiteOpenHelper{
	public static String DATABASE_NAME = "UmixMedia.db";
	private static final int DATABASE_VERSION = 1;
	public static String DB_PATH = "/data/data/com.zenvilia.media/databases/";

	private Context mycontext;
	
	private static DatabaseHelper instance = null;
	
	public final String TABLE_PlayListPointer = "PlayListPointer";	
	public final String TABLE_SongAttributes = "SongAttributes";	
	
	public final String TABLE_FailOverInfo = "FailOverInfo";	
	
	
	public final String KEY_PlayList = "PlayList";	
	public final String KEY_Pointer = "Pointer";	
	public final String KEY_ChannelName = "ChannelName";	
	public final String KEY_SongName = "SongName";	
	public final String KEY_Played = "Played";	
	public final String KEY_ThumbnailName = "ThumbnailName";
	private final String KEY_ID = "ID";
	private final String KEY_UPDATED_DATE = "UpdatedDate";
	private final String KEY_IS_UPDATED = "IsUpdated";
	
	private final String CREATE_TABLE_PlayListPointer="CREATE TABLE IF NOT EXISTS "+TABLE_PlayListPointer+"("
			+KEY_ID+" INTEGER PRIMARY KEY,"
			+KEY_PlayList+" TEXT,"
			+KEY_Pointer+" TEXT,"
			+KEY_ChannelName+" TEXT,"
			+KEY_UPDATED_DATE+" DATETIME,"
			+KEY_IS_UPDATED+" INTEGER"+")";

	private final String CREATE_TABLE_SongAttributes="CREATE TABLE IF NOT EXISTS "+TABLE_SongAttributes+"("
			+KEY_ID+" INTEGER PRIMARY KEY,"
			+KEY_SongName+" TEXT,"
			+KEY_ThumbnailName+" TEXT,"
			+KEY_UPDATED_DATE+" DATETIME,"
			+KEY_IS_UPDATED+" INTEGER"+")";

	private final String CREATE_TABLE_FailOverInfo="CREATE TABLE IF NOT EXISTS "+TABLE_FailOverInfo+"("
			+KEY_ID+" INTEGER PRIMARY KEY,"
			+KEY_SongName+" TEXT,"
			+KEY_Played+" TEXT,"
			+KEY_UPDATED_DATE+" DATETIME,"
			+KEY_IS_UPDATED+" INTEGER"+")";
	
	public boolean IsCopyDB = false;
	
   
	public DatabaseHelper(Context context,String strDatabaseName) {
        // The schema version is DATABASE_VERSION. onUpgrade runs only if it is raised above the
        // version stored in the file.
        super(context, strDatabaseName, null, DATABASE_VERSION);
        this.mycontext = context;
        Log.d("UMix","DatabaseHelper Created..............................");
        
    }
	
	
public static synchronized DatabaseHelper getHelper(Context context){
        
    // The first caller's context is kept in the static instance. Later calls return the same
    // helper whatever context they pass.
    if(instance == null)
             instance = new DatabaseHelper(context,DATABASE_NAME);
        
    return instance;
    }
	
	
public void createdatabase(String strDatabaseName) 
{
    //	If database not exists copy it from the assets
     
    boolean mDataBaseExist = checkdatabase(strDatabaseName);
    if(!mDataBaseExist)
    {
        // Opening the database first makes SQLiteOpenHelper create the file and its folder, so
        // FileOutputStream can open the path under DB_PATH. It is closed again before the copy
        // overwrites that file, including the tables onCreate just made.
        this.getReadableDatabase();
        this.close();
        try 
        {
            copydatabase(strDatabaseName);
        }
        catch (IOException mIOException) 
        {
            // The IOException becomes an unchecked Error, so callers are not forced to handle it.
            throw new Error("Error copying database");
        }
    }
}
 
//Check database already exist or not

private boolean checkdatabase(String strDatabaseName) {
    boolean checkdb = false;
    try 
    {
    	String dbPath = DB_PATH + strDatabaseName;
    	// Existence is judged by the file alone. An empty or broken file still counts as present
    	// and is not replaced.
    	File dbfile = new File(dbPath);
        checkdb = dbfile.exists();
    }
    catch(SQLiteException e)
    {
    	System.out.println("Database doesn't exist");
    }
 
    return checkdb;
}

private void copydatabase(String strDatabaseName) throws IOException
{
    //Open your local db as the input stream
	InputStream myinput = null;
	
	//Copy from asset for the very first time
	if(strDatabaseName.equals(DATABASE_NAME)) {
		myinput = mycontext.getAssets().open(DATABASE_NAME);
	} else {
		//otherwise copy from the existing database file
		myinput = new FileInputStream(new File(DB_PATH,DATABASE_NAME));
	}
 
    //Open the empty db as the output stream
    OutputStream myoutput = new FileOutputStream(DB_PATH + strDatabaseName);
 
    // transfer bytes from the inputfile to the outputfile
    byte[] buffer = new byte[1024];
    int length;
    // read returns -1 at end of stream, and each pass copies at most 1024 bytes.
    while ((length = myinput.read(buffer))>0)
    {
        myoutput.write(buffer, 0, length);
    }
 
    //Close the streams
    myoutput.flush();
    myoutput.close();
    myinput.close();
 
}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PlayListPointer);
		db.execSQL(CREATE_TABLE_SongAttributes);
		db.execSQL(CREATE_TABLE_FailOverInfo);
	}

	//Creates any tables that are missing from the database
	public void CorrectTable()
	{
		// CREATE TABLE IF NOT EXISTS makes this repeatable. Existing tables and their rows are
		// left as they are.
		SQLiteDatabase db=this.getWritableDatabase();
		db.execSQL(CREATE_TABLE_PlayListPointer);
		db.execSQL(CREATE_TABLE_SongAttributes);
		db.execSQL(CREATE_TABLE_FailOverInfo);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
		 // Create tables again
		 onCreate(db);
	}
	
	/**
	 * Doubles single quotes for use inside '...' literals in raw SQL, so Rock'n becomes Rock''n. A
	 * null comes back unchanged.
	 */
	public String EscapSingleQuote(String sValue){
		if (sValue != null) {
			sValue = sValue.replace("'", "''");
		}
	    
	    return sValue;
	}	
	
	public long PlayListPointer_InsertUpdate(Context context,PlayListPointer objPlayListPointer,String strFrom) {

    	
        // create ContentValues to add key "column"/value
    	ContentValues values = new ContentValues();
    	
        values.put(KEY_PlayList, objPlayListPointer.PlayList);
        // The Pointer column holds the playlist's current song name.
        values.put(KEY_Pointer, objPlayListPointer.SongName);
        values.put(KEY_ChannelName, objPlayListPointer.ChannelName);
        // Stored as epoch milliseconds in text form.
        values.put(KEY_UPDATED_DATE, String.valueOf(new Date().getTime()));
        values.put(KEY_IS_UPDATED, 1);
		
		Cursor oCursor = null;
		long id = 0;
		// Open the database for writing
		SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
		
		// One row per PlayList and ChannelName pair is kept by this lookup and not by a unique
		// constraint, so the check and the write must stay together.
		oCursor = db.rawQuery("select "+KEY_Pointer+" from "+TABLE_PlayListPointer+" where "+KEY_PlayList+"='"+EscapSingleQuote(objPlayListPointer.PlayList)+"' AND "+KEY_ChannelName+"='"+EscapSingleQuote(objPlayListPointer.ChannelName)+"'",null);
		
		if (!oCursor.moveToFirst()) {
			//no record for this playlist and channel yet
			id = db.insert(TABLE_PlayListPointer, null, values);
			Log.d("UMix","Insert Called");
		} else {
			//record for this playlist and channel already exists
			id = db.update(TABLE_PlayListPointer, values, KEY_PlayList + " = ? AND "+KEY_ChannelName+" = ?",
					new String[]{objPlayListPointer.PlayList,objPlayListPointer.ChannelName});
			Log.d("UMix","Update Called");
		}

		UmixData.AppLogEntry(context, "PlayListPointer_InsertUpdate", objPlayListPointer.PlayList+": "+objPlayListPointer.SongName+"("+strFrom+")");
					
		oCursor.close();
		return id;
		
	}	
	
	
public long FailOverInfo_InsertUpdate(String strSongName,boolean isPlayed) {

    	
        // create ContentValues to add key "column"/value
    	ContentValues values = new ContentValues();        
        values.put(KEY_SongName, strSongName);
        // Played is stored as the text "1" or "0".
        if (isPlayed) {
        	values.put(KEY_Played, "1");        	
        } else {
        	values.put(KEY_Played, "0");        	
        }
        
        values.put(KEY_UPDATED_DATE, String.valueOf(new Date().getTime()));
        values.put(KEY_IS_UPDATED, 1);
		
		Cursor oCursor = null;
		long id = 0;
		// Open the database for writing
		SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
		
		// Song names stay unique only through this select-then-write.
		oCursor = db.rawQuery("select "+KEY_SongName+" from "+TABLE_FailOverInfo+" where "+KEY_SongName+"='"+EscapSingleQuote(strSongName)+"'",null);
		
		if (!oCursor.moveToFirst()) {
			//no record for this song yet
			id = db.insert(TABLE_FailOverInfo, null, values);
			Log.d("UMix","Insert Called");
		} else {
			//record for this song already exists
			id = db.update(TABLE_FailOverInfo, values, KEY_SongName + " = ?",
					new String[]{strSongName});
			Log.d("UMix","Update Called");
		}
					
		oCursor.close();
		return id;
		
	}	

public void FailOverInfo_DeleteAll() {

	SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
	
	// Every row goes, but the table itself stays.
	db.execSQL("DELETE FROM FailOverInfo");
	
}

public long SongAttributes_InsertUpdate(SongAttributes objSongAttributes) {

        // create ContentValues to add key "column"/value
    	ContentValues values = new ContentValues();        
        values.put(KEY_SongName, objSongAttributes.SongName);
        values.put(KEY_ThumbnailName, objSongAttributes.ThumbnailName);
        
        values.put(KEY_UPDATED_DATE, String.valueOf(new Date().getTime()));
        values.put(KEY_IS_UPDATED, 1);
		
		Cursor oCursor = null;
		long id = 0;
		// Open the database for writing
		SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();
		
		oCursor = db.rawQuery("select "+KEY_SongName+" from "+ TABLE_SongAttributes+" where "+KEY_SongName+"='"+EscapSingleQuote(objSongAttributes.SongName)+"'",null);
		
		if (!oCursor.moveToFirst()) {
			//no record for this song yet
			id = db.insert(TABLE_SongAttributes, null, values);
		} else {
			//record for this song already exists
			id = db.update(TABLE_SongAttributes, values, KEY_SongName + " = ?",
					new String[]{objSongAttributes.SongName});
		}
					
		oCursor.close();
		return id;
		
	}	
	
	public void SongAttributes_Delete(String strSongName) {


		// Open the database for writing
		SQLiteDatabase db = DatabaseHelper.this.getWritableDatabase();

		db.delete(TABLE_SongAttributes, KEY_SongName + " = ?",new String[]{strSongName});
							
	}

	
    public PlayListPointer PlayListPointer_FetchSingleRecord(String strWhereCondition){
    	PlayListPointer objPlayListPointer = null;
    	
		String selectQuery = "";

		// strWhereCondition goes into the SQL verbatim and must be non-null. Quote values with
		// EscapSingleQuote. An empty string reads the first row of the whole table.
		if (!strWhereCondition.equals("")) {
			selectQuery = "SELECT  * FROM "+TABLE_PlayListPointer+" where " + strWhereCondition;
		} else {
			selectQuery = "SELECT  * FROM " + TABLE_PlayListPointer;
		}
    	 
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        
        // only the first matching row is used
        if (c.moveToFirst()) {
        		objPlayListPointer = new PlayListPointer();
        		objPlayListPointer.PlayList = c.getString(c.getColumnIndex(KEY_PlayList));
        		objPlayListPointer.SongName = c.getString(c.getColumnIndex(KEY_Pointer));
        		objPlayListPointer.ChannelName = c.getString(c.getColumnIndex(KEY_ChannelName));
              }
        
        c.close();
        return objPlayListPointer;
    	
    }
    
	

	/**
	 * The song saved as the pointer of a playlist on a channel, "" when none is saved.
	 */
	public String PlayListPointer_FetchPointer(String strPlayList, String strChannelName) {
		String strPointer = "";
		Cursor c = this.getReadableDatabase().query(TABLE_PlayListPointer, new String[]{KEY_Pointer},
				KEY_PlayList + " = ? AND " + KEY_ChannelName + " = ?", new String[]{strPlayList, strChannelName}, null, null, null);
		if (c.moveToFirst() && c.getString(0) != null)
			strPointer = c.getString(0);
		c.close();
		return strPointer;
	}

	public void opendatabase() throws SQLException 
    {
    }
	
}
