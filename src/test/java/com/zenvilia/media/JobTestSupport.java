package com.zenvilia.media;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;
import standin.ServerStandIn;

/**
 * A device with the player's files and a server stand-in holding today's content for it, as the
 * start command sets them up. The services start only when a test calls startServices.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestSupport {
    /** The player's settings that a param file sets, back to empty before each test. */
    private static final String[] PARAM_FIELDS = {"SerialNumber", "UpdateTime", "DownloadTimeLimit", "ConnectionInterval",
            "ShowAlbumArt", "FailoverPlaylist", "ApplyAdvUpdateControl", "AdvSyncTime", "AdvSyncInterval", "AdvMaxDownloadTime",
            "RestrictAllTraffic", "RestrictAppUpdate", "LogFileType", "SubscriberName", "LocationName", "SupportPhoneNumber",
            "SubscriberCopyrightCountries", "SubscriberNonCopyrightCountries", "UpdateMessage", "AllottedDiskSpace"};

    @Rule
    public TemporaryFolder folders = new TemporaryFolder();

    protected Application app;
    protected ServerStandIn server;
    protected File content;
    protected String serial;
    protected DeviceStandIn.Services services;
    protected ActivityController<MainActivity> screen;

    @Before
    public void prepareDeviceAndServer() throws Exception {
        for (String name : PARAM_FIELDS)
            UmixData.class.getField(name).set(null, "");
        UmixData.DnldParameterList.clear();
        UmixData.CloseApp = false;
        UmixData.AndroidStorageLocation = 0;
        UmixData.MusicVolumeZoneA = UmixData.MusicVolumeZoneB = UmixData.MessageVolumeZoneA = UmixData.MessageVolumeZoneB = 70;
        MainActivity.mServ = null;
        Field helper = DatabaseHelper.class.getDeclaredField("instance");
        helper.setAccessible(true);
        helper.set(null, null);

        app = RuntimeEnvironment.getApplication();
        // saved playlist pointers start empty, so each zone plays its playlist from the top
        app.deleteDatabase(DatabaseHelper.DATABASE_NAME);
        content = folders.newFolder("content");
        server = new ServerStandIn(content).start();
        serial = DeviceStandIn.prepareDevice(app, folders.newFolder("storage"), server.url(), server.hubUrl());
        DeviceStandIn.writeContent(content, serial, server.url(), server.hubUrl());
        UmixData.ServerURL = server.url();
    }

    @After
    public void stopDeviceAndServer() throws Exception {
        if (services != null)
            services.background.get().StopServices();
        server.close();
    }

    /** Creates the services as the system does when the screen binds them; their loop starts. */
    protected BackgroundService startServices() {
        services = DeviceStandIn.startServices(app);
        return services.background.get();
    }

    /** Starts the services and opens the screen bound to them. */
    protected MainActivity launch() {
        startServices();
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.get();
    }

    /**
     * Lets device time pass in 100 ms steps (with real time for the app's threads) until the
     * condition holds; false when it still fails after the given device seconds.
     */
    protected boolean waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
        for (int step = 0; step < seconds * 10; step++) {
            if (condition.getAsBoolean())
                return true;
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return condition.getAsBoolean();
    }
}
