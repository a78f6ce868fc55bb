/*
 * Opens the screen through the shared launch helper and checks what it shows once the background
 * service has delivered its data. The second test destroys the screen, clears a label and lets
 * device time run, so any refresh still reaching the dead screen would write the name back.
 */
package com.zenvilia.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

/** Job 1: the screen opens bound to its services and shows the names from the param file. */
public class LaunchJobTest extends JobTestSupport {

    @Test
    public void opensBothZonesAndShowsSubscriberAndLocation() throws Exception {
        MainActivity activity = launch();
        // A reference comparison: the static field must hold the very service instance the helper
        // started.
        assertTrue(MainActivity.mServ == services.background.get());
        assertTrue(waitFor(() -> ((TextView) activity.findViewById(R.id.SubscriberNameTV)).getText().length() > 0, 60));
        assertEquals("Corner Cafe", ((TextView) activity.findViewById(R.id.SubscriberNameTV)).getText().toString());
        assertEquals("Main Street 12", ((TextView) activity.findViewById(R.id.LocationNameTV)).getText().toString());
        assertTrue(activity.findViewById(R.id.HomeLL).isShown());
    }

    @Test
    public void destroyedScreenIsNoLongerRefreshed() throws Exception {
        MainActivity activity = launch();
        TextView subscriber = activity.findViewById(R.id.SubscriberNameTV);
        assertTrue(waitFor(() -> subscriber.getText().length() > 0, 60));
        screen.pause().stop().destroy();
        subscriber.setText("");
        // The condition never holds, so waitFor simply runs its full 2 s of device time, giving a
        // leftover refresh the chance to refill the cleared label.
        waitFor(() -> false, 2);
        assertEquals("", subscriber.getText().toString());
    }
}
