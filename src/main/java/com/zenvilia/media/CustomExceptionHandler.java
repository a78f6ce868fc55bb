/*
 * Records crashes and caught exceptions as text reports appended to a log file, then hands a crash
 * on to the handler that was the default before it. Both static putlog overloads end in the string
 * version, which stamps the report with the date and the app version name and appends it to
 * exceptions.txt in the logs folder. The handler instance turns an uncaught throwable and its
 * cause chain into one report and sends it down the same path before forwarding. Log writing
 * depends on the static context, which only the constructor sets.
 */
package com.zenvilia.media;

import android.app.Activity;
import android.content.Context;

import com.zenvilia.media.data.UmixData;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class CustomExceptionHandler extends Activity implements Thread.UncaughtExceptionHandler {
    /**
     * Static so the static putlog methods can reach it; each new instance replaces the value for
     * all callers.
     */
    private static Context mContext;
    private Thread.UncaughtExceptionHandler defaultUEH;

    public CustomExceptionHandler(Context context) {
        mContext = context;
        // Captures whichever handler is the default at this moment, so the instance must be built
        // before it is installed as the default, or it would forward to itself.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    public static void putlog(String exceptionName) {
        Date currDate = new Date();
        String text = "\n" +"==============Error Report collected on : " + currDate.toString() + "\n";

        // A failed version lookup still produces a report, with placeholder text where the version
        // would be.
        try{text +="==============VersionName : " + UmixData.GetAppVersionName(mContext) + "\n";}
        catch (Exception ex){text +="==============VersionName : " + "Error Getting VersionNumber" + "\n";}
        text += "==============" + "Stack : " + "\n";
        text += "======= " + "\n";
        text += exceptionName;
        FileWriter fw = null;
        try {
            // The second argument true opens the file in append mode, so reports accumulate; a
            // write failure only closes the writer and is otherwise dropped.
            fw = new FileWriter(UmixData.GetInternalFilesPath(mContext, UmixData.LogsFolder) +  "exceptions.txt", true);
            fw.write(text);
            fw.flush();
            fw.close();
        } catch (Exception e) {
            try { if (fw != null) fw.close(); } catch (Exception ignored) { }
        }
    }

    public static void putlog(Exception e,String functionName) {
        StringWriter stack = new StringWriter();
        PrintWriter printWriter = new PrintWriter(stack);
        e.printStackTrace(printWriter);
        String LogString = "\nError in '" + functionName + "' Function \n Error:" +  e.getMessage() + "\n StackTrack:" + stack.toString() +"\n\n" ;
        putlog(LogString);
        printWriter.close();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            StringWriter stack = new StringWriter();
            PrintWriter printWriter = new PrintWriter(stack);
            e.printStackTrace(printWriter);
            String errorReport = "";
            errorReport += stack.toString();

            errorReport += "\n";
            errorReport += "Cause : " + "\n";
            errorReport += "======= " + "\n";

            // Walks the chain from the direct cause outward to the root, adding one trace per
            // level.
            Throwable cause = e.getCause();
            while (cause != null) {
                // Only this cause's trace is added, not the whole buffer again.
                stack.getBuffer().setLength(0);
                cause.printStackTrace(printWriter);
                errorReport += stack.toString();
                cause = cause.getCause();
            }
            printWriter.close();
            errorReport += "****  End of current Report ***";
            putlog(errorReport);
            // Forwarding after the report is written lets the platform's usual crash handling run.
            defaultUEH.uncaughtException(t, e);
        } catch (Exception exception) {
        }
    }
}
