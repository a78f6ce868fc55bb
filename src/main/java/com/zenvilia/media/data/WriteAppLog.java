package com.zenvilia.media.data;

import android.content.Context;

import java.io.FileWriter;

/**
 * The app log, UmixData.APPLOG_FILENAME in the logs folder, kept like WriteLog's log.txt: each
 * entry is "\n" plus one encrypted line "timestamp|method|entry". Reading and deleting uploaded
 * lines are WriteLog's.
 */
public class WriteAppLog {

	private WriteAppLog() {}

	private static final WriteAppLog instance = new WriteAppLog();

	public static WriteAppLog getInstance()
	{
		return instance;
	}

	public static String LogActionWrite = "write";
	public static String LogActionRead = "read";
	public static String LogActionDelete = "delete";

	/**
	 * For a write, MethodName and LogEntry make the line; for a delete, MethodName holds the lines
	 * a read returned. Only a read returns anything but "".
	 */
	public synchronized String ReadWriteDeleteLog(String Action, Context context, String MethodName, String LogEntry) {
		if (Action.equals(LogActionWrite)) {
			writeLog(context, MethodName, LogEntry);
		} else if (Action.equals(LogActionRead)) {
			return WriteLog.getInstance().ReadLog(context, UmixData.APPLOG_FILENAME);
		} else if (Action.equals(LogActionDelete)) {
			WriteLog.getInstance().DeleteLog(context, MethodName, UmixData.APPLOG_FILENAME);
		}
		return "";
	}

	// Written only while DownloadManager uploads the file: LogFileType "full" or this session's flag.
	private void writeLog(Context context, String MethodName, String LogEntry) {
		if (!UmixData.LogFileType.equalsIgnoreCase("full") && !UmixData.StartAppoutPutForCurrentSession)
			return;
		String sEntryEncrypt = "\n" + UmixMediaCryptography.EncryptInString(UmixData.UniqueKeyForLogFiles, WriteLog.getInstance().createTimeStamp() + "|" + MethodName + "|" + LogEntry);
		try {
			FileWriter fw = new FileWriter(UmixData.GetInternalFilesPath(context, UmixData.LogsFolder) + UmixData.APPLOG_FILENAME, true);
			fw.write(sEntryEncrypt);
			fw.close();
		} catch (Exception e) {
		}
	}
}
