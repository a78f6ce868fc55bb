package com.zenvilia.media.util;

import android.content.Context;

import com.zenvilia.media.data.UmixData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ParamUtil {

    private static DateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * True unless ApplyAdvUpdateControl is "1"; then true only inside a download window, false on
     * a time parse error.
     */
    public static synchronized boolean isSongDownloadAllowed(Context context) {

        boolean isAllowed = true;

        if(UmixData.ApplyAdvUpdateControl.equals("1")) {

            try {
                int intervals = 1;

                if (!UmixData.AdvSyncInterval.equals("")) {
                    try {
                        // AdvSyncInterval is in hours: "6.00" gives 24 / 6 = 4 windows; zero or
                        // non-numeric falls back to one.
                        intervals = 24 / Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", ""));
                    } catch (Exception ex) {
                        intervals = 1;
                    }
                }

                isAllowed = false;

                Date updateSyncTime = TIME_FORMAT.parse(UmixData.AdvSyncTime);
                // "30 minutes" becomes 30 * 60000 = 1,800,000 ms per window.
                int maxAllowedDownloadTime = Integer.parseInt(UmixData.AdvMaxDownloadTime.replace("minutes", "").replace(" ", "")) * (60 * 1000);
                // Read only for more than one window: an empty or non-numeric value gives one window
                // and no interval.
                int syncInterval = intervals > 1 ? Integer.parseInt(UmixData.AdvSyncInterval.replace(".00", "").replace(" ", "")) * (60 * 60 * 1000) : 0;

                boolean inWindow = false;

                for (int i = 0; i < intervals; i++) {

                    if (i > 0) {
                        updateSyncTime = new Date(updateSyncTime.getTime() + syncInterval);
                    }

                    Date updateSyncEndTime = new Date(updateSyncTime.getTime() + maxAllowedDownloadTime);

                    // Reparsing through HH:mm drops the date, so now is compared by time of day
                    // only; a window past midnight lies on the next day, so a time before the
                    // window's start is compared there.
                    Date now = TIME_FORMAT.parse(TIME_FORMAT.format(new Date()));
                    if (now.before(updateSyncTime)) now = new Date(now.getTime() + 24 * 60 * 60 * 1000);

                    if (!now.before(updateSyncTime) && !now.after(updateSyncEndTime)) {
                        inWindow = true;
                    }
                }

                isAllowed = inWindow;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }


        return isAllowed;
    }

}
