/*
 * Helper and process-wide settings holder for the media player. It works out the app folder tree
 * on primary external storage, or on a path saved in preferences, and keeps small values in one
 * SharedPreferences file named after the database. It fills many public static strings from
 * "|Name=value" lines of parameter files. Those fields then drive the download checks: country
 * rules per song, a disk budget against free space, and whether the current time of day is inside
 * a basic or an advanced sync window. Saved last-run times feed the window checks. Callers must
 * set SerialNumber with GetSerialNumber and load parameters before the path, download and window
 * checks read them.
 */
package com.zenvilia.media.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import com.zenvilia.media.R;
import com.zenvilia.media.db.DatabaseHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Every member is static, so one copy of each value is shared across the process.
 * ParseParameterFiles overwrites many of the fields below in place.
 */
public class UmixData {
    public static final String RobotoLight = "fonts/Roboto-Light.ttf";
    public static final String RobotoBold = "fonts/Roboto-Bold.ttf";
    public static final String LOG_FILENAME = "log.txt";
    public static final String APPLOG_FILENAME = "appoutput.txt";
    public static final String EXCEPTION_LOG_FILENAME = "exceptions.txt";

    public static final String LOG_SIGNAL_FILENAME = "developer_log.txt";
    /**
     * Result codes of AllowExecutionUnderDownloadWindow, which returns 0 when neither control may
     * run. AllowUploadDownloadByUpdateControl compares its ExecutionMode argument against these
     * two values.
     */
    public static   int UpdateControlLeft=1;
    public static   int AdvanceUpdateControlRight=2;
    /**
     * Preference keys under which the last advanced and basic sync times are kept, in epoch
     * milliseconds. The window checks read them and ResetSyncExecutionVariables zeroes them.
     */
    public static    String AdvAdditionalSyncExecutionTimeVar="AdvAdditionalSyncExecutionTime";
    public static    String SyncLastExecutionVar="SyncLastExecution";
    /**
     * Cache of name and modified-date pairs from the .dnld file. ParseDNLDFile appends to it
     * rather than replacing it, so GetFileLastModifiedDate parses only when the list is empty.
     */
    public static ArrayList<DnldParameter> DnldParameterList=new ArrayList<DnldParameter>();
    public static boolean StartAppoutPutForCurrentSession=false;
    public static int FailOverCache = 500;
    /**
     * CheckAllowDownload needs strictly more than this many megabytes left in the budget. For
     * example, 501 free allows a download and 500 does not.
     */
    public static int LastAllowedMB=500;//MB

    /**
     * Returns the text between the last "[{" and the last "}]". For example, "Song[{US}].mp3"
     * gives "US". The name must contain "}]", or substring throws StringIndexOutOfBoundsException.
     */
    public static  String GetSongCountry(String fileName)
    {
        return fileName.substring(fileName.lastIndexOf("[{")+2,fileName.lastIndexOf("}]"));
    }
    //Summary - Get the path of the given folder type inside the app folder on the selected storage
    public static String GetInternalFilesPath(Context context, String FolderType){
        // Calls GetFolderPath on every call, which also creates the folder tree. The result ends
        // in a separator, so callers append file names directly, as in ".../UMIX/download/" +
        // "x.param".
        return GetFolderPath(context).getAbsolutePath() + "/" + FolderType + "/";
    }
    /**
     * Uses primary external storage whatever storage location is saved in preferences. It creates
     * only the requested folder, not the full tree that verifyAppDir builds.
     */
    public static String GetOnlyInternalFilePath(String FolderType){
        String path=Environment.getExternalStorageDirectory().getAbsolutePath() +"/" + UMixMediaFolderName + "/" + FolderType + "/";
        if(!new File(path).isDirectory()){
            new File(path).mkdirs();
        }
        return path;
    }
    /**
     * The app folder goes on the saved external path only when the stored location is 1 and the
     * saved path is non-empty. Otherwise it goes on primary external storage. verifyAppDir runs on
     * each call to create the subfolders.
     */
    public static File GetFolderPath(Context context){
        String folderPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        // -1 is the default when the key is absent, so a missing preference falls to primary
        // storage like any value other than 1.
        int stoargeLoc = GetIntegerSharedPrefValue(context, PREF_AndroidStorageLocation, -1);
        if(stoargeLoc == 1 ) {
            String extStorageLocation = GetStringSharedPrefValue(context, PREF_ExternalPathValueStr, "");
            if (extStorageLocation != null && !extStorageLocation.equals("")) {
                folderPath = extStorageLocation;
            }
        }
        String appFolderPath = folderPath + "/" + UMixMediaFolderName + "/";
        verifyAppDir(appFolderPath);
        return new File(appFolderPath);
    }

    /**
     * Set by GetSerialNumber. LoadLocalParameterFiles and ParseDNLDFile build
     * "<SerialNumber>.param" and "<SerialNumber>.dnld" from it, so it must be filled before they
     * run.
     */
    public static String SerialNumber="";
    /**
     * The number is built once, on the first call, and stored in preferences. Later calls only
     * read it back, so it stays stable across restarts even though its random parts differ per
     * install.
     */
    public static String GetSerialNumber(Context context){
        SerialNumber = GetStringSharedPrefValue(context, PREF_SerialNumber, "");
        if(SerialNumber.equals("")){
            String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A missing or empty ANDROID_ID is replaced by 12 random characters.
            if(deviceID == null || deviceID.equals("")) deviceID = GetRandomUniqueKey(12, 12);
            // Format is "UM", the upper-cased device id, "-", then six random characters. For
            // example, id "ab12" with suffix "Q7KX2M" gives "UMAB12-Q7KX2M".
            SerialNumber = "UM" + deviceID.toUpperCase() + "-" + GetRandomUniqueKey(6, 6);
            SetStringSharedPrefValue(context, PREF_SerialNumber, SerialNumber);
        }
        return SerialNumber;
    }
    /**
     * Unlike GetSerialNumber, this generates and stores nothing. A null id or any exception yields
     * the fallback text, and otherwise the id is upper-cased and trimmed.
     */
    public static String getDeviceIdentifier(Context context){
        try{
            String deviceID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(deviceID == null)
                deviceID = "Device i d not found";
            return deviceID.toUpperCase().trim();
        }catch(Exception e){
            e.printStackTrace();
        }
        return "Device i d not found";
    }

    /**
     * Scans the kernel mount table for a removable FAT-type mount other than primary storage. It
     * returns that mount path, null when no line qualifies, or "" when reading fails.
     */
    public static String getExternalStorage(Context con) {
        String extStorage = null;
        String deviceFilepath = Environment.getExternalStorageDirectory().getPath();
        try {
            FileReader fr = new FileReader(new File("/proc/mounts"));
            BufferedReader br = new BufferedReader(fr);
            String line;
            while (((line = br.readLine()) != null)) {
                // Lines mentioning "secure" or "asec" are skipped first, so such mounts are not
                // picked even when they are FAT type.
                if(line.contains("secure") || line.contains("asec"))
                    continue;
                // The test is a plain substring of the whole line, so "vfat" matches. Only the
                // first qualifying line is used.
                if(line.contains("fat") ){
                    // Mount lines read "device mountpoint type options ...". Splitting on single
                    // whitespace makes pars[1] the mount point. For example, "/dev/block/x
                    // /storage/sdcard1 vfat rw 0 0" gives "/storage/sdcard1".
                    String[] pars = line.split("\\s");
                    if(pars.length>=2) {
                        String path = pars[1];
                        if (!path.equals(deviceFilepath)) {
                            extStorage = pars[1];
                            break;
                        }
                    }
                }
            }
            fr.close();
            br.close();
            return extStorage;
        } catch (Exception e) {
            AppLogEntry(con, "getExternalStorage", "Error:" + e.getMessage());
            return "";
        }
    }
    //Summary - Verify and create the folders required for the Player Application
    public static boolean verifyAppDir(String UMIXPath){
        //Verify Root folder
        File appDir = new File(UMIXPath);
        // UMIXPath must end with a separator because subfolder names are appended directly. The
        // checks run root first and return false at the first mkdirs failure, so folders after a
        // failing one are not attempted.
        if (!appDir.isDirectory()){
            if(!appDir.mkdirs()) return false;
        }
        //Verify Download folder
        if (!(new File(UMIXPath + DownloadFolder).isDirectory())){
            if(!(new File(UMIXPath + DownloadFolder).mkdirs())) return false;
        }
        //Logs Folder
        if (!(new File(UMIXPath + LogsFolder).isDirectory())){
            if(!(new File(UMIXPath + LogsFolder).mkdirs())) return false;
        }
        //Check MP3 Folder
        if (!(new File(UMIXPath + Mp3Folder).isDirectory())){
            if(!(new File(UMIXPath + Mp3Folder).mkdirs())) return false;
        }
        //Check Playlist Folder
        if (!(new File(UMIXPath + PlayListFolder).isDirectory())){
            if(!(new File(UMIXPath + PlayListFolder).mkdirs())) return false;
        }
        //Check Temp Folder
        if (!(new File(UMIXPath + TempFolder).isDirectory())){
            if(!(new File(UMIXPath + TempFolder).mkdirs())) return false;
        }
        return true;
    }
    /**
     * Tries mobile first, then Wi-Fi, then Ethernet, then the active network as a catch-all for
     * other types. Any exception is swallowed, and the flags found so far decide the result.
     */
    public static boolean CheckInternetConnection(Context context) {
        boolean HaveConnectedWifi = false;
        boolean HaveConnectedMobile = false;
        try{

            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo mobileNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo ethernetNetInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);

            // A null NetworkInfo, as when the device lacks that radio, counts as not connected
            // instead of throwing.
            HaveConnectedMobile = mobileNetInfo == null ? false : mobileNetInfo.isConnected();
            if(!HaveConnectedMobile)
                HaveConnectedWifi = wifiNetInfo == null ? false : wifiNetInfo.isConnected();
            // HaveConnectedWifi also records Ethernet and the active-network fallback. Only the
            // combined result returned at the end is meaningful.
            if(!HaveConnectedWifi)
                HaveConnectedWifi = ethernetNetInfo == null ? false : ethernetNetInfo.isConnected();
            if(!HaveConnectedWifi && !HaveConnectedMobile && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected())
                HaveConnectedWifi = true;

        }catch(Exception ex){

        }
        return HaveConnectedWifi || HaveConnectedMobile;
    }
    //Summary - Read the parameters from the $$$$$$$$.param file
    public static String ReadParamAttributes(Context context, String ParamFileName, String ParamitemName){
        // Reads "<ParamFileName>.param" from the download folder and returns the value of the
        // first line containing "Name=" anywhere. For example, item "UpdateTime" on line
        // "|UpdateTime=02:00  " gives "02:00". The result is "" when the file yields no lines or
        // no line matches.
        String result = "";
        String[] lines = UmixMediaCryptography.ReadAllLines(GetInternalFilesPath(context, DownloadFolder) + ParamFileName + ".param");
        if(lines != null){
            String ParamItemWithEq = ParamitemName + "=";
            for(int i = 0; i < lines.length; i++){
                String line = lines[i];
                // The match is a plain substring, so item "Time" would also match "|UpdateTime=".
                // Item names that are suffixes of other names can pick the wrong line.
                if(line.indexOf(ParamItemWithEq) > -1){
                    result = line.substring(line.indexOf(ParamItemWithEq) + ParamItemWithEq.length(), line.length() );
                    // Only trailing whitespace is stripped. Leading spaces after the "=" remain in
                    // the value.
                    result = result.replaceFirst("\\s+$", "");
                    break;
                }
            }
        }
        return result;
    }

    //Summary - Build a random key of the given length from the allowed characters
    public static String GetRandomUniqueKey(int length, int maxLength){
        char[] allowedChars = "12ABC34DEFGHI56JKLMNOPQ78RSTUVWXYZ90".toCharArray();
        byte[] randomBytes = new byte[length];
        SecureRandom random = new SecureRandom();
        random.nextBytes(randomBytes);
        random.generateSeed(length);
        StringBuilder key = new StringBuilder(length);
        for(int i = 0; i < length; i++){
            int index = randomBytes[i] % (allowedChars.length - 1);
            if(index <= 0)
                index = -index;
            key.append(allowedChars[index]);
        }
        return key.toString();
    }

    /**
     * Writes to the same preferences file as the getters and setters below. Mode 0 equals
     * MODE_PRIVATE, and commit writes synchronously before returning.
     */
    public static void setBooleanFlag(Context context,String key, boolean value) {
        SharedPreferences settings = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }
    /**
     * All the typed getters and setters here share the preferences file named by
     * DatabaseHelper.DATABASE_NAME. Getters return defVal when a key is absent. Reading a key with
     * a getter of a different type than it was stored with throws ClassCastException.
     */
    public static String GetStringSharedPrefValue(Context context, String key, String defVal){
        SharedPreferences prefs= context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE);
        return prefs.getString(key, defVal);
    }
    /**
     * commit, not apply, so the value is on disk before the method returns. That matters for
     * GetSerialNumber, whose stored serial must survive an immediate process end.
     */
    public static void SetStringSharedPrefValue(Context context, String key, String value){
        SharedPreferences settings = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
    public static void SetLongSharedPrefValue(Context context, String key, long value){
        SharedPreferences settings = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.commit();
    }
    public static void SetIntegerSharedPrefValue(Context context, String key, int value){
        SharedPreferences settings = context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
    }
    public static long GetLongSharedPrefValue(Context context, String key, long defVal){
        SharedPreferences prefs= context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE);
        return prefs.getLong(key, defVal);
    }
    public static int GetIntegerSharedPrefValue(Context context, String key, int defVal){
        SharedPreferences prefs= context.getSharedPreferences(DatabaseHelper.DATABASE_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(key, defVal);
    }
    public static String PREF_SerialNumber = "pref_serialnumber";
    public static String PREF_ExternalPathValueStr = "pref_externalpathvalue";
    public static String PREF_AndroidStorageLocation = "pref_androidstoragelocation";
    public static int NotificationID = 103;

    /**
     * Summary - Get the S3U informations by reading the xml file.
     *
     * @param context      Context of the Activity or Service
     * @param MLfilename   The filename of the MP3List name
     * @param SongName     The filename of the song
     * @param fileContent  The content of the file
     * @return S3UInfo object populated with the data in the S3U file of a corresponding song.
     */
    public static S3UInfo getS3Uinfo(Context context, String MLfilename, String SongName, String fileContent) {
        // Returns null when the list name is empty, the .s3u file is missing, or the content is
        // empty. Otherwise the object is non-null even when the song is not found or parsing
        // fails, and its fields then keep their defaults.
        S3UInfo retInfo = null;
        if (MLfilename.equals("")) return null;
        // The .s3u sidecar has the playlist's name with ".m3u" replaced. For example,
        // "Morning.m3u" becomes "Morning.s3u" in the playlist folder.
        String s3UploadFilePath = GetInternalFilesPath(context, PlayListFolder) + "/" + (MLfilename.replace(".m3u", ".s3u"));
        if (!new File(s3UploadFilePath).exists()) return null;
        // Content passed in by the caller skips the disk read. Only null or "" triggers reading
        // the file.
        if (fileContent == null || fileContent.equals(""))
            fileContent = UmixMediaCryptography.ReadAllText(s3UploadFilePath);
        if (fileContent.equals("")) return null;
        retInfo = new S3UInfo();
        try {
            XmlPullParserFactory parserFactory;
            parserFactory = XmlPullParserFactory.newInstance();
            parserFactory.setNamespaceAware(true);
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setInput(new StringReader(fileContent));
            // Moves past START_DOCUMENT so the loop below starts on the first real event.
            parser.next();
            parser.getEventType();
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Each song's element is named "s" plus the song file name without ".mp3",
                    // compared case-insensitively. For example, "Track01.mp3" matches element
                    // "strack01".
                    if (parser.getName().toLowerCase().equals("s" + SongName.toLowerCase().replace(".mp3", ""))) {
                        // Up to five following tags are read, one per known field: AlbumArt,
                        // Ending, IsTrim, StartPos and EndPos. nextText leaves the parser on the
                        // end tag, so the next nextTag moves on to the following sibling.
                        for (int i = 0; i <= 4; i++) {
                            if (parser.nextTag() == XmlPullParser.START_TAG) {
                                if (parser.getName().toLowerCase().equals("albumart"))
                                    retInfo.AlbumArt = parser.nextText();
                                else if (parser.getName().toLowerCase().equals("ending"))
                                    retInfo.Ending = parser.nextText();
                                else if (parser.getName().toLowerCase().equals("istrim")) {
                                    // Only the exact text "Yes" sets true. "yes" or "YES" gives
                                    // false.
                                    if ("Yes".equals(parser.nextText()))
                                        retInfo.IsTrim = true;
                                    else
                                        retInfo.IsTrim = false;
                                } else if (parser.getName().toLowerCase().equals("startpos"))
                                {
                                    String temtstartPos = parser.nextText();
                                    // An empty position leaves the default. A non-integer value
                                    // throws NumberFormatException, which is not among the caught
                                    // exceptions and reaches the caller.
                                    if (!temtstartPos.equals(""))
                                        retInfo.StartPos = Integer.parseInt(temtstartPos);
                                } else if (parser.getName().toLowerCase().equals("endpos"))
                                {
                                    String temtendPos = parser.nextText();
                                    if (!temtendPos.equals(""))
                                        retInfo.EndPos = Integer.parseInt(temtendPos);
                                }
                            }
                        }
                    }
                }
                // Advances the outer loop one event. After a matched song element, it continues
                // from wherever the inner reads stopped.
                parser.next();
            }
        } catch (XmlPullParserException e) {
            // XML and IO errors are only logged. The fields filled before the error are still
            // returned.
            AppLogEntry(context, "getS3Uinfo", "XmlPullParserException 1:" + e.getMessage());
        } catch (IOException e) {
            AppLogEntry(context, "getS3Uinfo", "IOException 2:" + e.getMessage());
        }
        return retInfo;
    }
    public static int GetTotalSeconds(Context context, String FileName) {
        int retValue = 0;
        try {
            // A missing file gives 0 without creating a retriever.
            if (!new File(GetInternalFilesPath(context, Mp3Folder) + FileName).exists())
                return 0;
            MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
            try {
                metaRetriever.setDataSource(GetInternalFilesPath(context, Mp3Folder) + FileName);
                String durationStr = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // The metadata duration is in milliseconds, and integer division truncates. For
                // example, "215730" gives 215 seconds. A null or unreadable duration throws and is
                // swallowed, so the result is 0.
                retValue = (int) (Long.parseLong(durationStr) / 1000);
            } finally {
                // release runs in finally, so the retriever's native resources are freed even when
                // setDataSource or parsing throws.
                metaRetriever.release();
            }
        } catch (Exception e) {
        }
        return retValue;
    }
    /**
     * Summary - Get the total size of all the files in a folder, including its sub folders.
     *
     * @param dir The folder in which the files are located.
     * @return The total size in bytes.
     */
    public static long GetDirSize(File dir) {
        // A path that does not exist gives 0.
        long size = 0;
        if (dir.exists()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length; i++) {
                // Subfolders add their own recursive total, so the result covers the whole tree,
                // not just the top level.
                if (files[i].isDirectory()) {
                    size += GetDirSize(files[i]);

                } else {
                    size += files[i].length();
                }
            }
        }
        return size;
    }

    public static long GetTotalSizeInMB(long UsedSizeInMB) {
        int totalDownloadAllowedMB;
        // AllottedDiskSpace is a whole number of gigabytes, turned into megabytes here, and empty
        // means 4096 MB. The result is the smaller of free plus used and the allotment. For
        // example, allotment "2" gives 2048. With 1500 MB free and 700 used, the sum is 2200, so
        // 2048 is returned. A non-integer allotment throws NumberFormatException.
        if (UmixData.AllottedDiskSpace == null || UmixData.AllottedDiskSpace.equals(""))
            totalDownloadAllowedMB = 1024 * 4;//default 4GB
        else
            totalDownloadAllowedMB = 1024 * Integer.parseInt(UmixData.AllottedDiskSpace);
        // Free space is measured on primary external storage by sd_card_free and truncated to
        // whole megabytes.
        long maxActual = UmixData.sd_card_free() / (1024 * 1024);
        long sum = maxActual + UsedSizeInMB;
        return sum < totalDownloadAllowedMB ? sum : totalDownloadAllowedMB;
    }
    public static  String floatForm (double d)
    {
        // At most two decimals, with trailing zeros dropped. For example, 3.14159 gives "3.14" and
        // 2.0 gives "2", using the default locale's decimal separator.
        return new DecimalFormat("#.##").format(d);
    }
    public static long sd_card_free() {
        StatFs stat_fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // The cast happens before multiplying, so the product is computed in long. For example,
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000, which is larger than an int can hold.
        return (long) stat_fs.getAvailableBlocks() * stat_fs.getBlockSize();
    }

    public static void AppLogEntry(Context con, String MethodName, String LogEntry) {
        // Every log entry here goes through the WriteAppLog singleton with its write action, so
        // callers need no log file handling of their own.
        WriteAppLog.getInstance().ReadWriteDeleteLog(WriteAppLog.LogActionWrite, con, MethodName, LogEntry);
    }

    //Summary - Path where the files to be played will be stored
    public static String GetMLTmpFilePath(Context con, String FileName){
        // Uses the app's private files directory, not external storage. mkdir creates one level,
        // which is enough because getFilesDir already exists.
        File tmpPathDir = new File(con.getFilesDir(), "tmp");
        if(!tmpPathDir.exists()){
            tmpPathDir.mkdir();
        }
        // An empty name returns the folder path with a trailing separator, which GettMLTmpSizeInMB
        // and CheckMLSongExist use to list the folder.
        if(!FileName.equals("")){
            return tmpPathDir.getAbsolutePath() + "/" + FileName;
        }else{
            return tmpPathDir.getAbsolutePath() + "/";
        }

    }

    //Decrypted failover files are kept in this folder
    public static String FailOverFolderName = "failover";
    /**
     * Same path pattern as GetMLTmpFilePath, under the "failover" folder. ClearCacheAndMLFolders
     * names this folder in its skip list.
     */
    public static String GetDecryptedFailOverPath(Context con, String FileName){
        File failOverPathDir = new File(con.getFilesDir(), FailOverFolderName);
        if(!failOverPathDir.exists()){
            failOverPathDir.mkdir();
        }
        if(!FileName.equals("")){
            return failOverPathDir.getAbsolutePath() + "/" + FileName;
        }else{
            return failOverPathDir.getAbsolutePath() + "/";
        }
    }

    //Decrypted files of the song being played are kept in this folder
    public static String PlaySongFolderName = "playsong";
    /**
     * Same path pattern as GetMLTmpFilePath, under the "playsong" folder. ClearCacheAndMLFolders
     * deletes this folder.
     */
    public static String GetDecryptedPlaySongPath(Context con, String FileName){
        File playSongPathDir = new File(con.getFilesDir(), PlaySongFolderName);
        if(!playSongPathDir.exists()){
            playSongPathDir.mkdir();
        }
        if(!FileName.equals("")){
            return playSongPathDir.getAbsolutePath() + "/" + FileName;
        }else{
            return playSongPathDir.getAbsolutePath() + "/";
        }
    }

    /**
     * Sums only the top-level entries of the tmp folder. A subfolder contributes its own
     * File.length, not its contents.
     */
    public static long GettMLTmpSizeInMB(Context con){
        long tmpSize = 0;
        File tmpDir = new File(GetMLTmpFilePath(con, ""));
        if(tmpDir.isDirectory()){
            String[] list;
            if((list = tmpDir.list()) != null){
                for(int i=0; i< list.length; i++){
                    tmpSize += new File(GetMLTmpFilePath(con, list[i])).length();
                }
            }
        }
        // Integer division truncates to whole megabytes. For example, 3,500,000 bytes gives 3, and
        // anything under 1,048,576 bytes gives 0.
        if(tmpSize > 0)
            tmpSize = tmpSize / (1024 * 1024);
        return tmpSize;
    }
    public static boolean CheckMLSongExist(Context con, String FileName)
    {
        // The name must match a listed entry exactly, case included, and still exist when checked.
        File tmpDir = new File(GetMLTmpFilePath(con, ""));
        if(tmpDir.isDirectory()) {
            String[] list = tmpDir.list();
        for (int i = 0; i < list.length; i++) {
            if (FileName.equals(list[i]) && new File(GetMLTmpFilePath(con, list[i])).exists())
                return true;
        }
        }
        return false;
    }
    public static String StartFadeOutEarly="";
    /**
     * Removes the tmp and playsong folders and their contents, passing "failover" as the only name
     * to skip. The path getters above recreate the folders on next use. Any exception is
     * swallowed.
     */
    public static void ClearCacheAndMLFolders(Context context){

        try{
            File tmpPathDir = new File(context.getFilesDir(), "tmp");
            if(tmpPathDir.isDirectory()){
                deleteDir(tmpPathDir, "," + FailOverFolderName + ",");
            }

            File PlaySongDir = new File(context.getFilesDir(), PlaySongFolderName);
            if(PlaySongDir.isDirectory()){
                deleteDir(PlaySongDir, "," + FailOverFolderName + ",");
            }
        }catch(Exception ex){}
    }
    public static boolean deleteDir(File dir, String ExceptList) {
        // ExceptList holds names wrapped in commas, such as ",failover,". Wrapping the directory
        // name the same way makes only whole names match, so "failover2" does not match.
        if (dir != null &&  dir.isDirectory() && ExceptList.indexOf("," + dir.getName() + ",") < 0) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]), ExceptList);
                if (!success) {
                    return false;
                }
            }
        }
        // A plain file is just deleted. For an excepted directory, delete is still called and
        // succeeds only if it is empty. Any false result stops the parent's loop and propagates
        // upward, leaving the remaining siblings and the parent in place.
        return dir.delete();
    }

    /**
     * Accumulates status text built by ManualMakeConnectionMessage. It is never cleared here.
     */
    public static String UpdateMessage = "";

    public static void ManualMakeConnectionMessage(String Msg, boolean NewLineStart){
        // NewLineStart true starts a new line, except on an empty buffer. False indents the text
        // under the last line. For example, "A", then "B" with false, then "C" with true gives
        // "A\n\tB\nC".
        String connSep = "";
        if(NewLineStart)
            connSep = UpdateMessage.equals("") ?  "" : "\n";
        else
            connSep = "\n\t";
        UpdateMessage += connSep + Msg;
    }
    public static void LoadLocalParameterFiles(Context context){
        //Read parameter files
        String fileName = SerialNumber + ".param";
        // Reads "<SerialNumber>.param" from the download folder and feeds every line to
        // ParseParameterFiles, so GetSerialNumber must have run. A null result from ReadAllLines
        // leaves all fields unchanged.
        String[] lines = UmixMediaCryptography.ReadAllLines(UmixData.GetInternalFilesPath(context, UmixData.DownloadFolder) + "/" + fileName);
        if(lines != null){
            for(int a = 0; a < lines.length; a++){
                ParseParameterFiles(context, lines[a], true);
            }
        }
    }

    /**
     * Subfolder names under the app folder. verifyAppDir creates them, and GetInternalFilesPath
     * joins them with the app folder path.
     */
    public static String UMixMediaFolderName = "UMIX";
    public static String DownloadFolder = "download";
    public static String LogsFolder = "logs";
    public static String Mp3Folder = "Mp3s";
    public static String PlayListFolder = "Playlists";
    public static String TempFolder = "temp";

    /**
     * Returns everything after the first "=" in the line. For example, "|ServerPort=8080" gives
     * "8080". A line without "=" returns whole, because indexOf gives -1 and the substring starts
     * at 0.
     */
    private static String GetGlobaVariableValue(String line){
        return line.substring(line.indexOf("=") + 1, line.length());
    }
    /**
     * A file or folder named TEST at the root of primary external storage selects the test
     * endpoint, and UAT selects the UAT one. TEST wins when both exist, and the production
     * endpoint is used when neither exists.
     */
    public static String GetAPIURLBasedOnEnvironment(){
        return  new File(Environment.getExternalStorageDirectory() + "/" + "TEST").exists() ? "https://apitest.media-service.example/" : new File(Environment.getExternalStorageDirectory() + "/" + "UAT").exists() ? "https://apiuat.media-service.example/" : "https://api.media-service.example/";
    }

    /**
     * Uses the same TEST-then-UAT order as GetAPIURLBasedOnEnvironment, returning "" when neither
     * marker exists.
     */
    public static String GetTitleBasedOnEnvironment(){
        return  new File(Environment.getExternalStorageDirectory() + "/" + "TEST").exists() ? "TEST" : new File(Environment.getExternalStorageDirectory() + "/" + "UAT").exists() ? "UAT" : "";
    }
    /**
     * Same marker check as the two methods above, returning a color resource id instead of text.
     */
    public static int GetColorBasedOnEnvironment(){
        return  new File(Environment.getExternalStorageDirectory() + "/" + "TEST").exists() ? R.color.TEST : new File(Environment.getExternalStorageDirectory() + "/" + "UAT").exists() ? R.color.UAT : R.color.primary;
    }
    /**
     * ReadHelperLog passes this value to UmixMediaCryptography.EncryptInString as the key.
     */
    public static String UniqueKeyForLogFiles = "LOG_FILE_KEY_000";
    public static String SaltKeyForLogFiles = "LOG_FILE_SALT_00";

    /**
     * Volume levels per zone, starting at 70. ParseParameterFiles overwrites them from the
     * matching integer lines.
     */
    public static int MessageVolumeZoneA=70;
    public static int MessageVolumeZoneB=70;
    public static int MusicVolumeZoneA=70;
    public static int MusicVolumeZoneB=70;
    public static String ChannelAName="ChannelA";
    public static String ChannelBName="ChannelB";

    public static String HELPER_APPLOG_FILENAME = "log_helper.txt";
    public static String HelperAppPkgName = "com.zenvilia.mediahelper";
    public static String CommandWaitUntill = "WaitUntil";
    public static String CommandPlayFromList = "PlayFromList";
    public static String CommandPlayMp3 = "PlayMP3";
    public static String CommandPlayCmd = "PlayCmd";
    public static Boolean CloseApp = false;
    public static String SupportPhoneNumber = "";
    public static int AndroidStorageLocation=0;
    /**
     * Filled when the class loads, from the environment markers. A "|ServerURL=" parameter line
     * overrides it afterwards.
     */
    public static String ServerURL=GetAPIURLBasedOnEnvironment();
    public static String ServerIP="";
    public static String DefaultPrimaryDNSIP="";
    public static String DefaultSecondaryDNSIP="";
    public static String ServerUserName="";
    public static String ServerPassword="";
    public static String ServerPort="";
    /**
     * Time of day in "HH:mm" when the first basic download window starts.
     * IsUnderLeftDownloadWindow parses it.
     */
    public static String UpdateTime="";
    public static String DownloadRateLimit="";
    /**
     * Length of each basic window in minutes. An optional "minutes" word and spaces are stripped
     * before parsing, so "20 minutes" means 20.
     */
    public static String DownloadTimeLimit="";
    /**
     * Hours between basic windows, parsed as a float, so "0.50" is half an hour.
     * ParseParameterFiles turns a decimal comma into a dot.
     */
    public static String ConnectionInterval="";
    /**
     * Gigabytes allowed for downloads, read by GetTotalSizeInMB.
     */
    public static String AllottedDiskSpace="";
    public static String StreamingSize="";
    public static String ShowAlbumArt="";
    public static String FailoverPlaylist="";
    public static String CrossFade="";
    public static String ShowMusicPlayer="";
    public static String HideMusicPlayer="";
    public static String ApplyAdvUpdateControl="";
    /**
     * Advanced-control settings: the first window start as "HH:mm", the hours between windows, and
     * the window length in minutes.
     */
    public static String AdvSyncTime="";
    public static String AdvSyncInterval="";
    public static String AdvMaxDownloadTime="";
    public static String AdvDownloadRateLimit="";
    public static String AdvDownloadPriority="";
    public static String AdvStreamingSize="";
    public static String RestrictAllTraffic="";
    public static String RestrictAppUpdate="";
    public static String PlayerSerialNumber="";
    public static String PlayerCROSVersion="";
    public static String LogFileType="";
    public static String IncludePlaylistFiles="";
    public static String IncludeSongFiles="";
    public static String IncludeAllFiles="";
    public static String PlayerMode="";
    public static String PlayerStatus="";
    public static String EventListRestartFlag="";
    public static String PlaylistPointerA="";
    public static String PlaylistPointerB="";
    public static String PlayerSongFileLimit="";
    public static String AdminPassword="";
    public static String SubscriberName="";
    public static String LocationName="";
    public static String SubscriberCopyrightCountries="";
    public static String SubscriberNonCopyrightCountries="";
    public static String GMTTime="";
    public static String GMTDate="";
    public static String PlayerTime="";
    public static String PlayerDate="";
    public static String PlayerTimeZoneAdder="";
    public static String PlayerTimeZone="";
    public static String ServerMusicFolder="";
    public static String ServerPlaylistFolder="";
    public static String ServerLogfileFolder="";
    public static String ServerPlayerFolder="";
    public static String EnableVisual="";
    public static String ServerVisualFolder="";
    public static String ServerVisuallistFolder="";
    public static String DownloadPriority="";
    public static String PlaylistPointerV="";
    public static String LogoFileFullPath="";

    public static String VisualAutoStartup="";
    public static  String OSPlatForm="";
    public static  String OSPlatFormVersion="";
    public static  String StartInStartup="";
    //Summary - Set the global variable named in a "|Name=value" line of a parameter file
    public static void ParseParameterFiles(Context context, String line, boolean IsLocalFile){
        // Each key is tested separately, with no else, and unknown keys are ignored. The leading
        // "|" in every pattern stops suffix clashes, so "|DownloadRateLimit=" does not match
        // "|AdvDownloadRateLimit=". The value is taken after the line's first "=".
        if(line.indexOf("|AndroidStorageLocation=") >-1){
            String LocationValue = GetGlobaVariableValue(line);
            if(LocationValue == null || LocationValue.equals(""))
            {
                // An empty storage value means 0.
                LocationValue = "0";
            }

            // A non-integer value is logged and leaves the previous setting. The log shows that
            // previous value, not the text that failed to parse.
            try{
                AndroidStorageLocation=Integer.parseInt(LocationValue);
            }
            catch(Exception e){
                AppLogEntry(context, "UmixData", "AndroidStorageLocation:" + AndroidStorageLocation );
            }
        }
        // Unlike AndroidStorageLocation, these volume parses are not guarded. A non-integer value
        // throws NumberFormatException to the caller, and later keys on that call are not applied.
        if(line.indexOf("|MusicVolumeZoneA=") >-1){
            MusicVolumeZoneA=Integer.parseInt(GetGlobaVariableValue(line));
        }
        if(line.indexOf("|MessageVolumeZoneA=") >-1){
            MessageVolumeZoneA=Integer.parseInt(GetGlobaVariableValue(line));
        }
        if(line.indexOf("|MusicVolumeZoneB=") >-1){
            MusicVolumeZoneB=Integer.parseInt(GetGlobaVariableValue(line));
        }
        if(line.indexOf("|MessageVolumeZoneB=") >-1){
            MessageVolumeZoneB=Integer.parseInt(GetGlobaVariableValue(line));
        }
        if(line.indexOf("|SubscriberCopyrightCountries=") >-1){
            String CopyrightCountries = GetGlobaVariableValue(line);
            if(CopyrightCountries != null && !CopyrightCountries.equals("")){
                // Braces are stripped, so "{US},{GB}" becomes "US,GB" for
                // CheckAllowToDownloadByCountry. An empty value leaves the previous list in place
                // rather than clearing it.
                SubscriberCopyrightCountries = CopyrightCountries.replace("{","").replace("}","");
            }
        }
        if(line.indexOf("|SubscriberNonCopyrightCountries=") >-1){
            String NonCopyrightCountries = GetGlobaVariableValue(line);
            if(NonCopyrightCountries != null && !NonCopyrightCountries.equals("")){
                SubscriberNonCopyrightCountries = NonCopyrightCountries.replace("{","").replace("}","");
            }
        }

        if(line.indexOf("|ServerURL=") >-1)
            ServerURL = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerIP=") >-1)
            ServerIP = GetGlobaVariableValue(line);
        if(line.indexOf("|DefaultPrimaryDNSIP=") >-1)
            DefaultPrimaryDNSIP = GetGlobaVariableValue(line);
        if(line.indexOf("|DefaultSecondaryDNSIP=") >-1)
            DefaultSecondaryDNSIP = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerUserName=") >-1)
            ServerUserName = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerPassword=") >-1)
            ServerPassword = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerPort=") >-1)
            ServerPort = GetGlobaVariableValue(line);
        if(line.indexOf("|UpdateTime=") >-1)
            UpdateTime = GetGlobaVariableValue(line);
        if(line.indexOf("|DownloadRateLimit=") >-1)
            DownloadRateLimit = GetGlobaVariableValue(line);
        if(line.indexOf("|DownloadTimeLimit=") >-1)
            DownloadTimeLimit = GetGlobaVariableValue(line);
        // A decimal comma becomes a dot so Float.parseFloat accepts it. For example, "0,50"
        // becomes "0.50", which IsUnderLeftDownloadWindow treats as 48 windows a day.
        if(line.indexOf("|ConnectionInterval=") >-1)
            ConnectionInterval = GetGlobaVariableValue(line).replace(",",".");
        if(line.indexOf("|AllottedDiskSpace=") >-1)
            AllottedDiskSpace = GetGlobaVariableValue(line);
        if(line.indexOf("|StreamingSize=") >-1)
            StreamingSize = GetGlobaVariableValue(line);
        if(line.indexOf("|ShowAlbumArt=") >-1)
            ShowAlbumArt = GetGlobaVariableValue(line);
        if(line.indexOf("|FailoverPlaylist=") >-1)
            FailoverPlaylist = GetGlobaVariableValue(line);
        if(line.indexOf("|CrossFade=") >-1)
            CrossFade = GetGlobaVariableValue(line);
        if(line.indexOf("|ShowMusicPlayer=") >-1)
            ShowMusicPlayer = GetGlobaVariableValue(line);
        if(line.indexOf("|HideMusicPlayer=") >-1)
            HideMusicPlayer = GetGlobaVariableValue(line);
        if(line.indexOf("|ApplyAdvUpdateControl=") >-1)
            ApplyAdvUpdateControl = GetGlobaVariableValue(line);
        if(line.indexOf("|AdvSyncTime=") >-1)
            AdvSyncTime = GetGlobaVariableValue(line);
        if(line.indexOf("|AdvSyncInterval=") >-1)
            AdvSyncInterval = GetGlobaVariableValue(line).replace(",",".");
        if(line.indexOf("|AdvMaxDownloadTime=") >-1)
            AdvMaxDownloadTime = GetGlobaVariableValue(line);
        if(line.indexOf("|AdvDownloadRateLimit=") >-1)
            AdvDownloadRateLimit = GetGlobaVariableValue(line);
        if(line.indexOf("|AdvDownloadPriority=") >-1)
            AdvDownloadPriority = GetGlobaVariableValue(line);
        if(line.indexOf("|AdvStreamingSize=") >-1)
            AdvStreamingSize = GetGlobaVariableValue(line);
        if(line.indexOf("|RestrictAllTraffic=") >-1)
            RestrictAllTraffic = GetGlobaVariableValue(line);
        if(line.indexOf("|RestrictAppUpdate=") >-1)
            RestrictAppUpdate = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerSerialNumber=") >-1)
            PlayerSerialNumber = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerCROSVersion=") >-1)
            PlayerCROSVersion = GetGlobaVariableValue(line);
        if(line.indexOf("|LogFileType=") >-1)
            LogFileType = GetGlobaVariableValue(line);
        if(line.indexOf("|IncludePlaylistFiles=") >-1)
            IncludePlaylistFiles = GetGlobaVariableValue(line);
        if(line.indexOf("|IncludeSongFiles=") >-1)
            IncludeSongFiles = GetGlobaVariableValue(line);
        if(line.indexOf("|IncludeAllFiles=") >-1)
            IncludeAllFiles = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerMode=") >-1)
            PlayerMode = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerStatus=") >-1)
            PlayerStatus = GetGlobaVariableValue(line);
        if(line.indexOf("|EventListRestartFlag=") >-1)
            EventListRestartFlag = GetGlobaVariableValue(line);
        if(line.indexOf("|PlaylistPointerA=") >-1)
            PlaylistPointerA = GetGlobaVariableValue(line);
        if(line.indexOf("|PlaylistPointerB=") >-1)
            PlaylistPointerB = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerSongFileLimit=") >-1)
            PlayerSongFileLimit = GetGlobaVariableValue(line);
        if(line.indexOf("|AdminPassword=") >-1)
            AdminPassword = GetGlobaVariableValue(line);

        if(line.indexOf("|SupportPhoneNumber=") >-1)
            SupportPhoneNumber = GetGlobaVariableValue(line);
        if(line.indexOf("|SubscriberName=") >-1)
            SubscriberName = GetGlobaVariableValue(line);
        if(line.indexOf("|LocationName=") >-1)
            LocationName = GetGlobaVariableValue(line);
        if(line.indexOf("|GMTTime=") >-1)
            GMTTime = GetGlobaVariableValue(line);
        if(line.indexOf("|GMTDate=") >-1)
            GMTDate = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerTime=") >-1)
            PlayerTime = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerDate=") >-1)
            PlayerDate = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerTimeZoneAdder=") >-1)
            PlayerTimeZoneAdder = GetGlobaVariableValue(line);
        if(line.indexOf("|PlayerTimeZone=") >-1)
            PlayerTimeZone = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerMusicFolder=") >-1)
            ServerMusicFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerPlaylistFolder=") >-1)
            ServerPlaylistFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerLogfileFolder=") >-1)
            ServerLogfileFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerPlayerFolder=") >-1)
            ServerPlayerFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|EnableVisual=") >-1)
            EnableVisual = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerVisualFolder=") >-1)
            ServerVisualFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|ServerVisuallistFolder=") >-1)
            ServerVisuallistFolder = GetGlobaVariableValue(line);
        if(line.indexOf("|DownloadPriority=") >-1)
            DownloadPriority = GetGlobaVariableValue(line);
        if(line.indexOf("|PlaylistPointerV=") >-1)
            PlaylistPointerV = GetGlobaVariableValue(line);
        if(line.indexOf("|LogoFileFullPath=") >-1)
            LogoFileFullPath =GetGlobaVariableValue(line);
        if(line.indexOf("|StartFadeOutEarly=") >-1)
            StartFadeOutEarly =GetGlobaVariableValue(line);
        if(line.indexOf("|VisualAutoStartup=") >-1)
            VisualAutoStartup =GetGlobaVariableValue(line);
        if(line.indexOf("|OSPlatForm=") >-1)
            OSPlatForm =GetGlobaVariableValue(line);
        if(line.indexOf("|OSPlatFormVersion=") >-1)
            OSPlatFormVersion =GetGlobaVariableValue(line);
        if(line.indexOf("|StartInStartup=") >-1)
            StartInStartup =GetGlobaVariableValue(line);
    }
    public static boolean CheckAllowToDownloadByCountry(String SongName){
        if(SubscriberCopyrightCountries.equals("") && SubscriberNonCopyrightCountries.equals("")) return true;
        if(!SubscriberCopyrightCountries.equals("")){
            String CopyCountry = GetSongCountry(SongName);
            // Wrapping both sides in commas matches whole entries only. For example, list "US,GB"
            // and country "US" gives ",US,GB," containing ",US,", while "U" would not match. The
            // match is case-sensitive.
            return ("," + SubscriberCopyrightCountries + ",").indexOf("," + CopyCountry + ",") > -1;

        }else if(!SubscriberNonCopyrightCountries.equals("")){
            String CopyCountry = GetSongCountry(SongName);
            return ("," + SubscriberNonCopyrightCountries + ",").indexOf("," + CopyCountry + ",") > -1 ? false : true;
        }else{
            return true;
        }
    }

    /**
     * A missing package gives "" rather than throwing.
     */
    public static String GetAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    public static boolean CheckAllowDownload(Context con){
        long usedSizeInMB = GetUsedSizeInMB(con);

        long totalSizeInMB = GetTotalSizeInMB(usedSizeInMB);

        // Because the budget is the smaller of free plus used and the allotment, this equals the
        // smaller of free space and allotment minus used. For example, a 2048 budget with 1600
        // used leaves 448.
        long AvailableSizeInMB = (totalSizeInMB - usedSizeInMB);

        // 448 is not above LastAllowedMB (500), so that example gives false.
        return (AvailableSizeInMB > LastAllowedMB ? true : false);

    }

    /**
     * Adds three parts in megabytes: the app folder tree, the tmp folder, and the top-level
     * entries of the cache directory. Each part is truncated separately, so up to just under 1 MB
     * per part can be lost.
     */
    public static long GetUsedSizeInMB(Context con){
        long currentFileSize = 0;

        currentFileSize  = UmixData.GetDirSize(GetFolderPath(con));
        // The app folder is measured on the storage GetFolderPath chooses, which can differ from
        // the primary storage measured by sd_card_free.
        currentFileSize = currentFileSize / (1024 * 1024);//-convert to MB

        long tmpsize =0;
        tmpsize = GettMLTmpSizeInMB(con);
        currentFileSize += tmpsize;

        File cacheFolder = con.getCacheDir();
        long cachesize=0;
        File[] filesarr = cacheFolder.listFiles();
        // Only the direct entries of the cache directory are counted, and a subfolder adds its
        // File.length rather than its contents.
        for(File f:filesarr)
        {
            cachesize+=f.length();
        }
        cachesize = cachesize/(1024*1024);
        currentFileSize+=cachesize;
        return currentFileSize;
    }

    /**
     * Synchronized on the class, so two callers do not read the helper log at the same time
     * through this method. A missing or unreadable file is swallowed and gives "".
     */
    public static synchronized String ReadHelperLog(Context context, String FileName) {
        File file = new File(GetInternalFilesPath(context, LogsFolder) + FileName);
        StringBuilder text = new StringBuilder();
        String retStr = "";
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            String line;
            int lineCount = 0;
            while ((line = br.readLine()) != null) {
                // Lines are joined with "\n" and no trailing newline, so the text differs from the
                // file's when the file ends in a newline.
                if (lineCount > 0)
                    text.append("\n");
                text.append(line);
                lineCount += 1;
            }
            br.close();
        } catch (IOException e) {
        }
        // Only non-empty text is encrypted. Empty content returns "" and not an encrypted empty
        // string.
        if (!text.toString().equals(""))
            retStr = UmixMediaCryptography.EncryptInString(UniqueKeyForLogFiles, text.toString());
        return retStr;

    }
    public static ArrayList<DnldParameter> ParseDNLDFile(Context context){
        String dnldFilePath = GetInternalFilesPath(context, DownloadFolder) + SerialNumber + ".dnld";
        // A missing .dnld file returns the shared list unchanged, which may already hold entries.
        if(new File(dnldFilePath).exists()==false) return UmixData.DnldParameterList;
        String[] dnldlines = UmixMediaCryptography.ReadAllLines(dnldFilePath);
        if(dnldlines != null){
            for(int i = 0; i < dnldlines.length; i++){
                // Each line is lower-cased before use, so stored names and dates are lower case,
                // and GetFileLastModifiedDate needs lower-case names to match.
                String line = dnldlines[i].toLowerCase();
                // Keeps lines naming an .mp3 that do not start with "msg_", and any line
                // mentioning "t_albumart". Other lines are skipped.
                if((line.indexOf(".mp3") > -1 && !line.startsWith("msg_")) || line.indexOf("t_albumart") > -1){
                    DnldParameter dParam=new DnldParameter();
                    // The name is the text before the first space, and the date is the text
                    // between the first and last double quote. For example, line 'track01.mp3 1234
                    // "<date>"' gives name "track01.mp3" and date "<date>".
                    dParam.FileName = line.substring(0, line.indexOf(" "));
                    dParam.ModifiedDate = line.substring(line.indexOf("\"") + 1,line.lastIndexOf("\"") );
                    UmixData.DnldParameterList.add(dParam);
                }
            }
        }
        return UmixData.DnldParameterList;
    }
    public static String GetFileLastModifiedDate(Context context, String FileName){
        String retStr="";

        // An empty list triggers a parse. A non-empty list is reused as is, so later changes to
        // the .dnld file are not seen.
        if(UmixData.DnldParameterList.size()==0)
            UmixData.DnldParameterList=ParseDNLDFile(context);

        for(int i = 0; i < UmixData.DnldParameterList.size(); i++){
            DnldParameter dnldParam = UmixData.DnldParameterList.get(i);
            // Exact, case-sensitive comparison against the lower-cased names. The first match wins
            // and "" means not found.
            if(dnldParam!=null && dnldParam.FileName.equals(FileName))
                return dnldParam.ModifiedDate;
        }
        return retStr;
    }
    //Summary - Returns the update control (left or advanced right) that allows a sync now, or 0 when none does
    public static int AllowExecutionUnderDownloadWindow(Context context,boolean IsSyncQueueHasFile,long KnownFailSyncDOwnloadCompletedTime){
        // iSync is the number of advanced windows per day, 24 divided by the interval in hours.
        // For example, "6.00" becomes "6" and gives 4. A value that does not parse as an integer,
        // such as "1.50", falls back to 1.
        int iSync=1;
        if(AdvSyncInterval.equals(""))
            iSync=1;
        else
        {
            try{
                iSync= 24/Integer.parseInt(AdvSyncInterval.replace(".00",""));
            }catch(Exception e){
                iSync=1;
            }
        }
        int isAllowExecution=0;
        // The advanced path applies only when ApplyAdvUpdateControl is exactly "1". Any other
        // value uses the basic check below.
        if(ApplyAdvUpdateControl.equals("1")) {
            // Last advanced run in epoch milliseconds, 0 if never stored. With 0, the 30-minute
            // gap below is already over.
            long AdvSyncLastExecution = GetLongSharedPrefValue(context, AdvAdditionalSyncExecutionTimeVar, 0);
            long currntExecutionTime = Calendar.getInstance().getTimeInMillis();
            // AdvMaxDownloadTime must be an integer once "minutes" and spaces are removed. For
            // example, "30 minutes" gives 1,800,000 ms. A bad value throws NumberFormatException,
            // which the ParseException catch does not handle.
            int AdvSyncMAXDownloadTimeMiliSeconds =60* 1000*Integer.parseInt(AdvMaxDownloadTime.replace("minutes","").replace(" ",""));

            // The window start and the current time both go through the same "HH:mm" format, so
            // they land on the same base date in the default time zone and compare by time of day
            // only. A window past midnight lies on the next day, so a time before a window's start
            // is compared there too.
            DateFormat df = new SimpleDateFormat("HH:mm");
            try {
                Date SyncTimestart = df.parse(AdvSyncTime);
                // Window i starts at AdvSyncTime plus i intervals. For example, with a 22:00
                // start, a 6-hour interval and 30 minutes, starts fall at 22:00, 28:00, 34:00 and
                // 40:00 on the base day. At 04:10 the shifted time 28:10 lands in the second
                // window.
                for (int i = 0; i < iSync; i++) {
                    if(i>0){
                        int AdvSyncTimeMiliSecondsSec = 60* 60* 1000*Integer.parseInt(AdvSyncInterval.replace(".00","").replace(" ",""));
                        SyncTimestart=new Date(SyncTimestart.getTime() + AdvSyncTimeMiliSecondsSec);
                    }
                    Date syncTimeEnd = new Date(SyncTimestart.getTime() + AdvSyncMAXDownloadTimeMiliSeconds);
                    // Current time is recomputed and shifted per window because each window has
                    // its own start. 23:00 against the 28:00 start becomes 47:00 and misses that
                    // window.
                    Date currentDate = df.parse(df.format(new Date()));
                    if (currentDate.before(SyncTimestart))
                        currentDate = new Date(currentDate.getTime() + 24 * 60 * 60 * 1000);
                    if (currentDate.getTime() >=SyncTimestart.getTime() && currentDate.getTime() <= syncTimeEnd.getTime()) {
                        long expireTime = AdvSyncLastExecution + (30 * 60 * 1000);
                        // Inside a window, advanced sync runs only if the last advanced run was
                        // over 30 minutes ago, or a failed sync completed at least 5 minutes ago.
                        // The false argument skips the basic-window test for that second case.
                        if(currntExecutionTime>expireTime|| AllowExecutionDuetoPrevFailSync(KnownFailSyncDOwnloadCompletedTime,false)) {
                            isAllowExecution = AdvanceUpdateControlRight;
                            break;
                        }
                    }
                }
            } catch (ParseException e) {
                // An unparsable AdvSyncTime is printed and leaves the result 0, so the basic
                // fallback below decides.
                e.printStackTrace();
            }
            // Outside every advanced window, the basic control is tried. A queued file wins at
            // once. Otherwise it also needs 30 minutes since the last advanced run, so basic sync
            // does not start right after an advanced one.
            if(isAllowExecution==0) {
                if(IsSyncQueueHasFile) {
                    isAllowExecution = UpdateControlLeft;
                }else
                {
                        long expireTime = AdvSyncLastExecution + (30 * 60 * 1000);
                        if(currntExecutionTime>expireTime) {
                            // Passes false, so a previous failed sync can allow the basic control
                            // here without being inside a basic window.
                            isAllowExecution=AllowLeftExecutionUnderDownloadWindow(context,KnownFailSyncDOwnloadCompletedTime,false);
                        }
                }
            }
        }
        else {
            // Without advanced control, a queued file runs at once. Otherwise the basic check runs
            // with true, so a previous failed sync only counts inside a basic window.
            if(IsSyncQueueHasFile)
                isAllowExecution = UpdateControlLeft;
            else
                isAllowExecution=AllowLeftExecutionUnderDownloadWindow(context,KnownFailSyncDOwnloadCompletedTime,true);
        }

        // Makes sure a queued file yields at least UpdateControlLeft whatever path ran above.
        if(isAllowExecution==0 && IsSyncQueueHasFile)
            isAllowExecution = UpdateControlLeft;
        return isAllowExecution;
    }
    /**
     * True only when a failed sync's completion time is known, meaning greater than 0, and at
     * least 5 minutes have passed. When IsLeftWindow is true, the current time must also be inside
     * a basic window. For example, completion at T gives false at T+4 minutes and true at T+5
     * minutes.
     */
    private static boolean AllowExecutionDuetoPrevFailSync (long KnownFileCompletedTime,boolean IsLeftWindow)
    {
        boolean AllowExecution=false;
        if(KnownFileCompletedTime>0 && (IsLeftWindow==false ||(IsLeftWindow==true && IsUnderLeftDownloadWindow()==true)) ) {
            long CurrentTimeStamp = Calendar.getInstance().getTimeInMillis();
            if (CurrentTimeStamp >= KnownFileCompletedTime + (5 * 60 * 1000))
                AllowExecution = true;
        }
        return AllowExecution;
    }
    private static boolean IsUnderLeftDownloadWindow()
    {
        boolean AllowExecution=false;
        int iSync=0;
        // ConnectionInterval and DownloadTimeLimit are parsed before the try. An empty or
        // non-numeric value, or an interval that rounds to 0 and divides by zero, throws to the
        // caller.
        iSync= Math.round(Float.parseFloat(ConnectionInterval));
        float MiliSecondsSr = Float.parseFloat(ConnectionInterval)*60*60*1000;
        iSync=24/iSync;
        // "0.50" rounds up to 1, which would give 24 windows. Half-hour spacing needs 48 to cover
        // the whole day.
        if(ConnectionInterval.equals("0.50"))
            iSync=48;
        int DownloadTimeLimitMiliSeconds;
        // Window length in milliseconds. For example, "20 minutes" gives 1,200,000.
        DownloadTimeLimitMiliSeconds=60* 1000*Integer.parseInt(DownloadTimeLimit.replace("minutes","").replace(" ",""));

        DateFormat df = new SimpleDateFormat("HH:mm");
        try {
            // As in the advanced check, both times are reduced to time of day on one base date.
            // Here the shift is done once, against the first window's start.
            Date currentDate = df.parse(df.format(new Date()));
            Date SyncTimestart = df.parse(UpdateTime);
            // Windows past midnight lie on the next day, where times before the first window are.
            if (currentDate.before(SyncTimestart))
                currentDate = new Date(currentDate.getTime() + 24 * 60 * 60 * 1000);
            // Windows start at UpdateTime plus i times the interval in hours, rounded to whole
            // milliseconds. For example, with 01:00, "2.00" and 20 minutes, there are 12 windows,
            // so 03:15 is inside one and 03:25 is not.
            for (int i = 0; i < iSync; i++) {
                if(i>0)
                    SyncTimestart=new Date(SyncTimestart.getTime() + Math.round(MiliSecondsSr));

                Date syncTimeEnd = new Date(SyncTimestart.getTime() + DownloadTimeLimitMiliSeconds);
                if (currentDate.getTime() >=SyncTimestart.getTime() && currentDate.getTime() <= syncTimeEnd.getTime()) {
                    AllowExecution = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return AllowExecution;
    }
    /**
     * An empty or unparsable DownloadTimeLimit means no window limit, and the basic control is
     * allowed outright. Otherwise it needs more than ConnectionInterval hours since the last basic
     * run, or the failed-sync rule. For example, with "4.00" and a last run at T, it allows from
     * T+4h+1ms.
     */
    private static int AllowLeftExecutionUnderDownloadWindow(Context context,long KnownFailSyncDOwnloadCompletedTime,boolean IsNewExecutionOutsideDownloadWindow){
        int isAllowExecution=0;
            long currentexecutionTime = Calendar.getInstance().getTimeInMillis();
            long syncLastExecution = GetLongSharedPrefValue(context, SyncLastExecutionVar, 0L);
            long DownloadTimeLimitMiliSecondsSec = 0;
            // A parse failure is logged and treated like an empty limit, so it also allows
            // execution.
            try{
                if (DownloadTimeLimit.equals("") == false)
                    DownloadTimeLimitMiliSecondsSec = 60 * 1000 * Integer.parseInt(DownloadTimeLimit.replace("minutes", "").replace(" ", ""));
            }catch(Exception e){
                    AppLogEntry(context, "DownloadManager", "DownloadTimeLimit:"+DownloadTimeLimitMiliSecondsSec);
                DownloadTimeLimitMiliSecondsSec=0;
            }

            if(DownloadTimeLimitMiliSecondsSec> 0) {
                // ConnectionInterval must parse as a float whenever a limit is set. The interval
                // is converted to milliseconds and truncated to int.
                if(currentexecutionTime>syncLastExecution+ (int)(Float.parseFloat(ConnectionInterval)*60*60*1000) ||AllowExecutionDuetoPrevFailSync(KnownFailSyncDOwnloadCompletedTime,IsNewExecutionOutsideDownloadWindow))
                    isAllowExecution=UpdateControlLeft;
            }
            else
                isAllowExecution=UpdateControlLeft;
        return isAllowExecution;
    }
    /**
     * Reports whether the current sync should count as over its time. With an empty
     * DownloadTimeLimit, the answer is false. Advanced control starts from true and clears it only
     * inside an advanced window. Basic control delegates to ExceedLeftExecutionDownloadWindow.
     */
    public static boolean ExceedExecutionUnderDownloadWindow(Context context){
        boolean IsExceed=false;
        if(DownloadTimeLimit.equals("")==false)
        {
            // Under advanced control the default is over time, and only the window test below can
            // clear it.
            IsExceed=true;
            int iSync=1;
            if(AdvSyncInterval.equals(""))
                iSync=1;
            else
            {
                try{
                    iSync= 24/Integer.parseInt(AdvSyncInterval.replace(".00",""));
                }catch(Exception e){
                    iSync=1;
                }
            }
            if(ApplyAdvUpdateControl.equals("1")) {
                long AdvSyncLastExecution = GetLongSharedPrefValue(context, AdvAdditionalSyncExecutionTimeVar, 0);
                long currntExecutionTime = Calendar.getInstance().getTimeInMillis();
                int AdvSyncMAXDownloadTimeMiliSeconds =60* 1000*Integer.parseInt(AdvMaxDownloadTime.replace("minutes","").replace(" ",""));

                DateFormat df = new SimpleDateFormat("HH:mm");
                try {
                    Date SyncTimestart = df.parse(AdvSyncTime);
                    // Uses the same window layout as AllowExecutionUnderDownloadWindow. The loop
                    // does not break, but once any window clears the flag, later windows cannot
                    // set it back.
                    for (int i = 0; i < iSync; i++) {
                        if (i > 0) {
                            int AdvSyncTimeMiliSecondsSec = 60 * 60 * 1000 * Integer.parseInt(AdvSyncInterval.replace(".00", "").replace(" ", ""));
                            SyncTimestart = new Date(SyncTimestart.getTime() + AdvSyncTimeMiliSecondsSec);
                        }
                        Date syncTimeEnd = new Date(SyncTimestart.getTime() + AdvSyncMAXDownloadTimeMiliSeconds);
                        Date currentDate = df.parse(df.format(new Date()));
                        if (currentDate.before(SyncTimestart))
                            currentDate = new Date(currentDate.getTime() + 24 * 60 * 60 * 1000);
                        if (currentDate.getTime() >= SyncTimestart.getTime() && currentDate.getTime() <= syncTimeEnd.getTime()) {
                            long expireTime = AdvSyncLastExecution + (30 * 60 * 1000);
                            // Inside a window, the run is within time only if the last advanced
                            // run started less than 30 minutes ago. The same 30-minute gap that
                            // allows a new advanced run ends this one.
                            if(currntExecutionTime<expireTime) {
                                IsExceed = false;
                            }
                        }
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            else {
                IsExceed=ExceedLeftExecutionDownloadWindow(context);
            }
        }
        return IsExceed;
    }
    /**
     * True once ConnectionInterval hours or DownloadTimeLimit minutes have passed since the last
     * basic run, so the shorter of the two decides. For example, with 4 hours and 30 minutes and a
     * last run at T, it turns true at T+30 minutes.
     */
    private static boolean ExceedLeftExecutionDownloadWindow(Context context){
        long currentexecutionTime = Calendar.getInstance().getTimeInMillis();
        // This literal is the same key that SyncLastExecutionVar holds, so it reads the value the
        // other basic checks use.
        long syncLastExecution = GetLongSharedPrefValue(context, "SyncLastExecution", 0L);
        long DownloadTimeLimitMiliSecondsSec = 0;
        try{
            if (DownloadTimeLimit.equals("") == false)
                DownloadTimeLimitMiliSecondsSec = 60 * 1000 * Integer.parseInt(DownloadTimeLimit.replace("minutes", "").replace(" ", ""));
        }catch(Exception e){
            AppLogEntry(context, "DownloadManager", "DownloadTimeLimit:"+DownloadTimeLimitMiliSecondsSec);
            DownloadTimeLimitMiliSecondsSec=0;
        }

        // A zero or unparsable limit gives false, meaning a run with no limit never counts as over
        // time here.
        if(DownloadTimeLimitMiliSecondsSec> 0) {
            if(currentexecutionTime>=syncLastExecution+ (int)(Float.parseFloat(ConnectionInterval)*60*60*1000) || currentexecutionTime>=syncLastExecution+ (int)DownloadTimeLimitMiliSecondsSec)
                return true;
        }
        return false;
    }

    public static boolean CheckToDownloadFile(Context context, String SourceFileName){
        boolean Downloadfile=false;
        File mp3File = new File(GetInternalFilesPath(context, Mp3Folder), SourceFileName);
        // A missing local file always needs a download. An existing one is compared with the .dnld
        // date.
        if(mp3File.exists()==false)
            Downloadfile=true;
        else {
            String filepath = GetInternalFilesPath(context, Mp3Folder) + SourceFileName;
            java.io.File fileToCheck = new java.io.File(filepath);
            // Both dates are reduced to whole days in "MM/dd/yyyy", so time of day plays no part.
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
            String lmTime = dateFormat.format(fileToCheck.lastModified());
            // SourceFileName must be lower case to find its date, since the .dnld entries are
            // lower-cased. An unmatched name gives "" and skips the date comparison.
            String dnldFileModifieddate = UmixData.GetFileLastModifiedDate(context, SourceFileName);
            if (dnldFileModifieddate.equals("") == false && lmTime.equals("") == false) {
                SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
                try {
                    // .dnld dates use "-" as separator and are rewritten to "/" to fit the
                    // pattern. An unparsable date is swallowed and leaves the file as not needing
                    // a download.
                    Date date1FutureS3 = formatter.parse(dnldFileModifieddate.replace("-", "/"));
                    Date date2CurrentLocal = formatter.parse(lmTime);

                    long diff = date1FutureS3.getTime() - date2CurrentLocal.getTime();
                    // The difference is divided as long, so only whole days count. For example, a
                    // server date 2 days after the local modified day gives 2 and triggers a
                    // download, while the same day gives 0.
                    float daysBetween = (diff / (1000*60*60*24));
                    if(daysBetween>0)
                        Downloadfile=true;

                } catch (ParseException e) {
                }
            }
        }
        return Downloadfile;
    }
    /**
     * Manual transfers and runs without advanced control are always allowed. Under advanced
     * control, mode 2 is allowed and modes other than 1 and 2 are refused. Mode 1 is allowed for a
     * file-availability check unless RestrictAppUpdate is "1", and for a start-file upload unless
     * RestrictAllTraffic is "1".
     */
    public static boolean AllowUploadDownloadByUpdateControl(boolean ManualUpload,int ExecutionMode,boolean CheckFileAvailability,boolean UploadStartFile){
        Log.d("DownloadManager", ApplyAdvUpdateControl + " - " + ManualUpload + " - " + ExecutionMode + " - " + CheckFileAvailability + " - " + UploadStartFile);
        if(ManualUpload)
            return true;
        if(ApplyAdvUpdateControl.equals("1")){
            if(ExecutionMode==UpdateControlLeft){
                // CheckFileAvailability is tested before UploadStartFile, so when both are true
                // only RestrictAppUpdate matters.
                if(CheckFileAvailability==true){
                    if(RestrictAppUpdate.equals("1"))
                        return false;
                    else
                        return true;
                }
                if(UploadStartFile)
                {
                    if(RestrictAllTraffic.equals("1"))
                        return false;
                    else
                        return true;
                }

            }
            else if(ExecutionMode==AdvanceUpdateControlRight)
                return true;
            else
                return false;
        }
        else
            return true;
        // Reached only in mode 1 when neither CheckFileAvailability nor UploadStartFile is set,
        // which refuses the transfer.
        return false;
    }

    /**
     * Zeroes any stored last-run time that lies after the current clock. Such a value would keep
     * "now minus last run" negative and block the 30-minute and interval checks until the clock
     * caught up.
     */
    public static void ResetSyncExecutionVariables(Context context){
        long executionTime = GetLongSharedPrefValue(context, AdvAdditionalSyncExecutionTimeVar, 0);
        long syncTime = GetLongSharedPrefValue(context, SyncLastExecutionVar, 0);
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // A value of 0 means never run and is left alone. Only positive times later than now are
        // reset.
        if(executionTime>0 && executionTime > currentTime)
        {
            SetLongSharedPrefValue(context, AdvAdditionalSyncExecutionTimeVar, 0);
        }
        if(syncTime>0 && syncTime> currentTime)
        {
            SetLongSharedPrefValue(context, SyncLastExecutionVar, 0);
        }
    }
    /**
     * Logs at error level so the output stands out in logcat. Null input writes nothing.
     */
    public static void printData(Object data){
        if(data != null){
            Log.e("UMixData", "printData: " + data);
        }
    }
}
