/*
 * Opens the information and support screens by clicking their drawer entries on a launched
 * MainActivity and checks the text they show. The information test compares serial, version and
 * disk figures; the support test first waits until the subscriber name is filled in, then checks
 * the phone number and that each of two link views holds one URLSpan and clickable links.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;

/** Jobs 10 and 11: the information and support screens from the drawer. */
public class InformationSupportJobTest extends JobTestSupport {

    @Test
    public void informationShowsSerialVersionAndSpace() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.ll_inforomation).performClick();
        assertTrue(activity.findViewById(R.id.InformationLL).isShown());
        assertEquals(serial, text(activity, R.id.PlayerSerialNumTV));
        assertEquals("1.0", text(activity, R.id.VersionTV));
        // The device has 8 GB free, more than the default 4 GB allotted; the player's files take under 1 MB
        assertEquals("0 MB", text(activity, R.id.UsedSpaceTV));
        assertEquals("4 GB", text(activity, R.id.TotalSpaceTV));
        // 4096 is the 4 GB total in MB, the unit the used space above is shown in.
        assertEquals(4096, ((SeekBar) activity.findViewById(R.id.DiskProgressBar)).getMax());
    }

    @Test
    public void supportShowsPhoneNumberAndTwoLinks() throws Exception {
        MainActivity activity = launch();
        // The phone number comes with the param file of the first sync
        assertTrue(waitFor(() -> text(activity, R.id.SubscriberNameTV).length() > 0, 60));
        activity.findViewById(R.id.ll_support).performClick();
        assertTrue(activity.findViewById(R.id.SupportLayout).isShown());
        assertEquals("+1 555 0100", text(activity, R.id.PhoneNumTV));
        link(activity, R.id.SubmitHelpTicketTV, "Submit a help ticket", "https://support.vendor.example/");
        link(activity, R.id.ManageYourAccountTV, "Manage your account", "https://vendor.example/");
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void link(MainActivity activity, int id, String text, String url) {
        TextView view = activity.findViewById(id);
        assertEquals(text, view.getText().toString());
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), URLSpan.class);
        // Exactly one span: a second link or none fails the check.
        assertEquals(1, spans.length);
        assertEquals(url, spans[0].getURL());
        // Without LinkMovementMethod the span would be drawn but taps would not open its URL.
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
    }
}
