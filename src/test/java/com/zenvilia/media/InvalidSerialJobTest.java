package com.zenvilia.media;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.zenvilia.media.util.AppState;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

/**
 * Job 3: a serial the server no longer knows stops the loop and the players and shows the popup;
 * registered again, a manual connection hides it and the zones play again.
 */
public class InvalidSerialJobTest extends JobTestSupport {

    @Test
    public void unregisteredSerialStopsLoopAndPlayersUntilRegisteredAgain() throws Exception {
        // A player that connected before
        AppState.setHasMadeFirstConnection(app, true);
        MainActivity activity = launch();
        BackgroundService service = services.background.get();
        TextView title = activity.findViewById(R.id.NowPlayingSongNameTV);
        assertTrue(waitFor(() -> title.getText().length() > 0, 90));
        View popup = activity.findViewById(R.id.PopupLL);
        assertFalse(popup.isShown());

        File param = new File(content, serial + ".param");
        byte[] registration = Files.readAllBytes(param.toPath());
        param.delete();
        service.ManualMakeConnection();
        assertTrue(waitFor(() -> service.timer == null && popup.isShown(), 60));
        assertTrue(service.PlayerManagerZoneA.PlayerIsStopped() && service.PlayerManagerZoneB.PlayerIsStopped());
        assertFalse(service.PlayerManagerZoneA.mPlayer.isPlaying() || service.PlayerManagerZoneB.mPlayer.isPlaying());
        assertTrue(waitFor(() -> title.getText().length() == 0, 1));
        // The loop's last tick started one more sync: it gets its (invalid) answer before the serial is registered again
        Thread.sleep(1000);

        Files.write(param.toPath(), registration);
        activity.findViewById(R.id.ll_makeconnection).performClick();
        activity.findViewById(R.id.MakeManualConnBtm).performClick();
        assertTrue(waitFor(() -> !popup.isShown(), 60));
        // The loop runs again and so do the players
        assertNotNull(service.timer);
        assertTrue(waitFor(() -> service.PlayerManagerZoneA.mPlayer.isPlaying(), 30));
    }
}
