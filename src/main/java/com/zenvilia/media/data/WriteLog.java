/*
 * Appends timestamped entries to text files in the app's logs folder, and reads or trims them.
 * writeLog appends a newline plus the EncryptInString result of a pipe-joined record, while
 * writeSignalLog appends plain lines to developer_log.txt. ReadLog and DeleteLog work on
 * UmixData.LOG_FILENAME or on a passed file name. Each logging method is synchronized on the
 * single instance, so DeleteLog's read-then-rewrite can't interleave with another call through it.
 * File errors are swallowed.
 */
package com.zenvilia.media.data;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WriteLog {

	private WriteLog() {}
	
	private static final WriteLog instance = new WriteLog();

	public static WriteLog getInstance()
	{
		return instance;
	}

	public static String LogActionWrite = "write";
	public static String LogActionRead = "read";
	public static String LogActionDelete = "delete";
	
	public synchronized String createTimeStamp() {
		// A new formatter is built on every call, giving month-day-year, then 24-hour time, joined
		// by dashes and colons.
		return (new SimpleDateFormat("MM'-'dd'-'yyyy':'HH':'mm':'ss")).format(new Date());
	}

	public synchronized void writeSignalLog(Context context, String sEntry){
		Log.d("@@@","writeSignalLog: "+sEntry);
		
		// The leading newline starts each entry on its own line, so the file never ends with a
		// line break.
		sEntry = "\n" + createTimeStamp() + " "+sEntry;
		try {
			FileWriter fw = new FileWriter(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder)+"developer_log.txt",true); //the true will append the new data
		    fw.write(sEntry);//appends the string to the file
		    fw.flush();
		    fw.close();
		}
		catch (Exception e) {
		}		
	}
	
	/**
	 * Only the read action returns text; write and delete return "", as does an unknown action.
	 * For write, sEntryToDelete is passed on as the entry text.
	 */
	public synchronized String ReadWriteDeleteLog(String Action, Context context, String sEntryToDelete,
			String newSong, String newPlaylist) {
		if (Action.equals(LogActionWrite)) {
			writeLog(context, sEntryToDelete, newSong, newPlaylist);
		} else if (Action.equals(LogActionRead)) {
			return ReadLog(context);
		} else if (Action.equals(LogActionDelete)) {
			DeleteLog(context, sEntryToDelete);
		}
		return "";
	}

	public synchronized String DeleteLog(Context context, String sEntryToDelete) {
		return DeleteLog(context, sEntryToDelete, UmixData.LOG_FILENAME);
	}

	// Shared with WriteAppLog, which passes its own file name.
	synchronized String DeleteLog(Context context, String sEntryToDelete, String FileName) {
		StringBuilder NewLogs = new StringBuilder();
		// Trailing empty strings are dropped, so the length is 0 only when the text is nothing but
		// newlines, e.g. "\n\n". In that case the file is left untouched.
		String[] sEntryToDeleteSplit = sEntryToDelete.split("\\n");
		if (sEntryToDeleteSplit.length == 0) {
			return "";
		}
		
		FileInputStream fis = null;
		try {
			fis = new FileInputStream(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder)+FileName);
	        //Read File Line By Line
	        InputStreamReader inReader=new InputStreamReader(fis);
	        BufferedReader br=new BufferedReader(inReader);
	        String strLine=null;
	        int iLineCount = 0;
	        
	        //skip the leading empty line and the entries being deleted (the split counts that empty line too)
	        while ((strLine=br.readLine())!=null){
	        	// The first N file lines are dropped, N being the split count. For "\nA\nB" the
	        	// split is ["", "A", "B"], so the file lines "", "A", "B", "C" become "\nC". The
	        	// deleted text must therefore match the head of the file.
	        	if ((iLineCount >= sEntryToDeleteSplit.length) && (strLine != null)) {
	        		NewLogs.append("\n"+strLine);
	        	}
	        	iLineCount++;
	        } 
	        inReader.close();
			br.close();
	    } catch (Exception e) {
	    	
	    } finally {
	    	if (fis != null) {
	    	try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	    	}
	    }
		
		Log.d("UMix","NewLogs.length(): "+NewLogs.length());
		//write new log entries in the file.
		File file = new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder)+FileName);
        BufferedWriter output = null;
        try {
            // Opened without append, this truncates the file. If nothing was kept, the file ends up
            // empty.
            output = new BufferedWriter(new FileWriter(file));
            if (NewLogs.length()>0) {
            	output.write(NewLogs.toString());
            } else {
                output.write("");            	
            }
        } catch ( IOException e ) { 
        	
        } finally {
            if ( output != null ) {
			try {
				output.close();
			} catch (IOException e) {
			}
            }
        }
		return "";
	}
	
	public synchronized void writeLog(Context context, String sEntry,String newSong,String newPlaylist){
		Log.d("DeviceLog","writeLog: "+sEntry+" "+newSong+" "+newPlaylist);

		// Empty fields are left out with their separator. For example, sEntry "x", newSong "" and
		// newPlaylist "P" give timestamp|x|P. The newline sits outside the EncryptInString call.
		String sEntryEncrypt = "\n"+UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles,createTimeStamp()+(sEntry.equals("")?"":"|"+sEntry)+(newSong.equals("")?"":"|"+newSong)+(newPlaylist.equals("")?"":"|"+newPlaylist));
		try {
			FileWriter fw = new FileWriter(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder)+"log.txt",true); //the true will append the new data
		    fw.write(sEntryEncrypt);//appends the string to the file
		    fw.flush();
		    fw.close();
		}
		catch (Exception e) {
		}
		
	}

	public synchronized String ReadLog(Context context){
		return ReadLog(context, UmixData.LOG_FILENAME);
	}

	// Shared with WriteAppLog, which passes its own file name.
	synchronized String ReadLog(Context context, String FileName){

		File file = new File(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder)+FileName);
		StringBuilder builder = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader( new FileReader (file));
			String         line = null;
			int iLineCount = 0;

			while((line = reader.readLine()) != null) {
				// Lines are joined without a leading or trailing break. A file holding "\nA\nB"
				// reads back as "\nA\nB", which is the form DeleteLog's split expects.
				if (iLineCount > 0) {
					builder.append("\n");
				}
				builder.append(line);
				iLineCount++;
			}
			reader.close();
			
		} catch (IOException e) {
		}
		// A missing or unreadable file yields "", or whatever lines were read before the error.
		return builder.toString();
	}
}
