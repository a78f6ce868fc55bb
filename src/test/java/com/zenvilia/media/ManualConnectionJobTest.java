package com.zenvilia.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.zenvilia.media.data.UmixData;

import org.junit.Test;

import java.time.Duration;

/** Job 4: the drawer's manual connection screen shows the sync's progress and its button starts a sync. */
public class ManualConnectionJobTest extends JobTestSupport {

    @Test
    public void showsProgressAndItsButtonStartsASync() throws Exception {
        MainActivity activity = launch();
        // the start-up sync first: its first tick may come before the start-up's manual request
        assertTrue(waitFor(() -> uploads() > 0 && ((android.os.AsyncTask<?, ?, ?>) (Object) services.background.get().dmasynctaskMain)
                .getStatus() == android.os.AsyncTask.Status.FINISHED, 60));
        long uploads = uploads();

        activity.findViewById(R.id.ll_makeconnection).performClick();
        assertTrue(activity.findViewById(R.id.ManualMakeConnLL).isShown());
        assertFalse(activity.findViewById(R.id.HomeLL).isShown());
        TextView progress = activity.findViewById(R.id.ManualConnectionTV);
        activity.findViewById(R.id.MakeManualConnBtm).performClick();
        // The screen's next pass shows the new text, which only a new sync fills again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(progress.getText().toString().contains("Log file uploaded."));
        assertTrue(waitFor(() -> progress.getText().toString().startsWith("Attempting connection to server:")
                && progress.getText().toString().contains("Connection made successfully to " + UmixData.ServerURL + ".")
                && progress.getText().toString().contains("Log file uploaded."), 60));
        assertTrue(uploads() > uploads);
    }

    /** Log uploads the server has had from this player. */
    private long uploads() {
        return server.receivedLogLines(serial).stream().filter(l -> l.startsWith("#PlayerSerialNumber=")).count();
    }
}
