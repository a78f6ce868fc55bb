/*
 * Runs the app's own MainActivity, BackgroundService and SignalRService under Robolectric as if on
 * a device, driven by typed commands. Session.run prepares storage, serial and the local param
 * file through prepareDevice, writes content with writeContent when no folder is given, binds the
 * services through startServices, then plays the script. Time, media durations and system events
 * come from this harness rather than from a device, and the comments below note where they differ.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.TextView;

import com.zenvilia.media.BackgroundService;
import com.zenvilia.media.BootRecievier;
import com.zenvilia.media.MainActivity;
import com.zenvilia.media.NotificationReturnSlot;
import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.data.UmixMediaCryptography;
import com.zenvilia.media.services.SignalRService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ThreadLocalRandom;

import javax.imageio.ImageIO;

/**
 * Stand-in for an Android device, and the README's start command. It runs the real app under
 * Robolectric against the server stand-in: it gives the device an ANDROID_ID, keeps external
 * storage in a folder that lasts between runs, writes the player's local param file (pointing at
 * the server stand-in) when it is missing, creates BackgroundService and SignalRService for the
 * app's bindings as the system does, gives Robolectric's MediaPlayer a duration for each song,
 * opens MainActivity and plays a script of typed commands (see {@link Session#run}).
 * Without a content folder it writes one for today for this player, as the server's operator
 * would. The device-preparation and content methods are public for the project's tests.
 * Start: mvn -q test-compile exec:exec -Dplayer.script="show; wait 30; show" (README.md).
 * Properties: player.script (a file or commands split by ';' or new lines), player.content (the
 * server's content folder; default: written to target/content), player.storage (the device's
 * external storage, default target/device), player.port (server port, default 8780).
 */
public class DeviceStandIn {

    /** Device time a song plays, and a message ("Msg_…"), in Robolectric's MediaPlayer. */
    public static final int SONG_MILLIS = 60_000;
    /**
     * Every song reports SONG_MILLIS and every name with "Msg_" reports MESSAGE_MILLIS as its
     * duration, whatever the file holds; a real MediaPlayer takes the duration from the file
     * itself.
     */
    public static final int MESSAGE_MILLIS = 10_000;
    /** Real milliseconds that `wait` lets pass per second of device time. */
    static final int REAL_MILLIS_PER_SECOND = 200;
    /** Where the device keeps its serial between runs (Robolectric's preferences do not last). */
    static final String SERIAL_FILE = "standin-serial.txt";
    static final String[] PANELS = {"HomeLL", "ManualMakeConnLL", "InformationLL", "VolumeLayout", "SupportLayout", "ZoneBLL", "PopupLL"};

    private static final String PARAM_TIME = "MM-dd-yyyy:HH:mm:ss";

    /** The services that the system would create for the app's bindings. */
    public static final class Services {
        public final ServiceController<BackgroundService> background;
        public final ServiceController<SignalRService> signalR;

        Services(ServiceController<BackgroundService> background, ServiceController<SignalRService> signalR) {
            this.background = background;
            this.signalR = signalR;
        }
    }

    /**
     * Sets ANDROID_ID and the external storage folder (keeping the serial in it, so a folder used
     * again is the same player), gives MediaPlayer its durations, and writes the local param file
     * with |ServerURL= and |SignalRURL= when it is missing. Returns the player's serial.
     */
    public static String prepareDevice(Application app, File storage, String serverUrl, String hubUrl) throws IOException {
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        File serialFile = new File(storage, SERIAL_FILE);
        String androidId;
        if (serialFile.isFile()) {
            String serial = new String(Files.readAllBytes(serialFile.toPath()), StandardCharsets.US_ASCII).trim();
            UmixData.SetStringSharedPrefValue(app, UmixData.PREF_SerialNumber, serial);
            androidId = serial.substring(2, serial.lastIndexOf('-')).toLowerCase(Locale.US);
        } else {
            // On a first run ANDROID_ID is a random value written as 16 hex digits, whereas a
            // device keeps one fixed id; later runs rebuild it from the stored serial, taking the
            // text after its first two characters up to the last '-'.
            androidId = String.format("%016x", ThreadLocalRandom.current().nextLong());
        }
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        String serial = UmixData.GetSerialNumber(app);
        Files.write(serialFile.toPath(), serial.getBytes(StandardCharsets.US_ASCII));

        // A device with room for its songs (the app checks the free space before each download)
        ShadowStatFs.registerStats(storage, 4 * 1024 * 1024, 2 * 1024 * 1024, 2 * 1024 * 1024);
        // Every source gets its duration from the name alone, and the second MediaInfo argument is
        // 0 for all of them.
        ShadowMediaPlayer.setMediaInfoProvider(source ->
                new ShadowMediaPlayer.MediaInfo(source.toString().contains("Msg_") ? MESSAGE_MILLIS : SONG_MILLIS, 0));

        File param = new File(UmixData.GetInternalFilesPath(app, UmixData.DownloadFolder) + serial + ".param");
        if (!param.exists()) {
            String time = new SimpleDateFormat(PARAM_TIME).format(new Date());
            String text = time + "|ServerURL=" + serverUrl + "\n" + time + "|SignalRURL=" + hubUrl + "\n";
            Files.write(param.toPath(), UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16), text));
            // Set up on an earlier day: the server's param is newer, so the first sync installs it.
            param.setLastModified(System.currentTimeMillis() - 24L * 60 * 60 * 1000);
        }
        return serial;
    }

    /**
     * Creates BackgroundService and SignalRService and registers their binders, so that the app's
     * bindService calls connect as on a device (Robolectric creates no service on bind).
     */
    public static Services startServices(Application app) {
        ServiceController<BackgroundService> background = Robolectric.buildService(BackgroundService.class).create();
        Intent toBackground = new Intent(app, BackgroundService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toBackground, toBackground.getComponent(), background.get().onBind(toBackground));
        ServiceController<SignalRService> signalR = Robolectric.buildService(SignalRService.class).create();
        Intent toSignalR = new Intent(app, SignalRService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(toSignalR, toSignalR.getComponent(), signalR.get().onBind(toSignalR));
        return new Services(background, signalR);
    }

    /** Zone A's playlist: the GB song is left out by the param's SubscriberCopyrightCountries. */
    public static final String[] SONGS_A = {"1001,MorningLight<TheAmbers>[{US}].mp3", "1002,CityWalk<NorthRoad>[{US}].mp3",
            "1003,FarAway<OtherBand>[{GB}].mp3", "1004,SlowRiver<TheAmbers>[{CA}].mp3", "1005,GoldenHour<Luma>[{US}].mp3"};
    public static final String[] SONGS_B = {"2001,SeaBreeze<Coastline>[{US}].mp3", "2002,OpenSky<Coastline>[{CA}].mp3",
            "2003,Lanterns<Mira>[{US}].mp3"};
    /** Failover songs have names an s3u element can carry, so they have album art. */
    public static final String[] SONGS_FAILOVER = {"Failover01.mp3", "Failover02.mp3"};
    public static final String PLAYLIST_A = "Lounge.m3u", PLAYLIST_B = "Terrace.m3u", PLAYLIST_FAILOVER = "Failover.m3u";
    public static final String MESSAGE = "Msg_Welcome.mp3";

    /**
     * Writes a server content folder for today for this serial, as the server's operator would:
     * plain files (the server stand-in encrypts on serving). Zone A plays Lounge.m3u and zone B
     * Terrace.m3u from 00:00; Msg_Welcome.mp3 is due in zone A two minutes from now; the failover
     * playlist has album art in its s3u. Returns the message's time (HH:mm).
     */
    public static String writeContent(File folder, String serial, String serverUrl, String hubUrl) throws IOException {
        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("MM-dd-yyyy").format(now.getTime());
        String stamp = new SimpleDateFormat(PARAM_TIME).format(now.getTime());
        Calendar next = (Calendar) now.clone();
        next.add(Calendar.DATE, 1);
        String tomorrow = new SimpleDateFormat("MM-dd-yyyy").format(next.getTime());
        Calendar due = (Calendar) now.clone();
        due.add(Calendar.MINUTE, 2);
        String messageTime = new SimpleDateFormat("HH:mm").format(due.getTime());

        StringBuilder param = new StringBuilder();
        String[][] values = {{"ServerURL", serverUrl}, {"SignalRURL", hubUrl}, {"UpdateTime", "00:00"}, {"ConnectionInterval", "2"},
                {"DownloadTimeLimit", "60 minutes"}, {"FailoverPlaylist", PLAYLIST_FAILOVER}, {"ShowAlbumArt", "1"},
                {"SubscriberName", "Corner Cafe"}, {"LocationName", "Main Street 12"}, {"SupportPhoneNumber", "+1 555 0100"},
                {"MusicVolumeZoneA", "70"}, {"MessageVolumeZoneA", "90"}, {"MusicVolumeZoneB", "60"}, {"MessageVolumeZoneB", "90"},
                {"SubscriberCopyrightCountries", "{US},{CA}"}};
        for (String[] value : values) {
            param.append(stamp).append('|').append(value[0]).append('=').append(value[1]).append('\n');
        }
        write(folder, serial + ".param", param.toString());
        write(folder, serial + "_A.evt", "#" + today + "\n00:00|PlayFromList \"" + PLAYLIST_A + "\"\n" + messageTime + "|PlayMP3 \"" + MESSAGE + "\"\n"
                + "#" + tomorrow + "\n00:00|PlayFromList \"" + PLAYLIST_A + "\"\n#End\n");
        write(folder, serial + "_B.evt", "#" + today + "\n00:00|PlayFromList \"" + PLAYLIST_B + "\"\n"
                + "#" + tomorrow + "\n00:00|PlayFromList \"" + PLAYLIST_B + "\"\n#End\n");
        StringBuilder dnld = new StringBuilder();
        List<String> songs = new ArrayList<>();
        songs.addAll(Arrays.asList(SONGS_A));
        songs.addAll(Arrays.asList(SONGS_B));
        songs.addAll(Arrays.asList(SONGS_FAILOVER));
        for (String song : songs) {
            dnld.append(song).append(" \"").append(today).append("\"\n");
            byte[] data = new byte[4096 + song.length()];
            byte[] head = ("ID3 stand-in song " + song + "\n").getBytes(StandardCharsets.UTF_8);
            System.arraycopy(head, 0, data, 0, head.length);
            writeBytes(folder, "EMaster/" + song, data);
        }
        write(folder, serial + ".dnld", dnld.toString());
        write(folder, serial + ".vevt", "");
        write(folder, serial + ".vdnld", "");

        write(folder, PLAYLIST_A, String.join("\n", SONGS_A) + "\n");
        write(folder, PLAYLIST_B, String.join("\n", SONGS_B) + "\n");
        write(folder, PLAYLIST_FAILOVER, String.join("\n", SONGS_FAILOVER) + "\n");
        // Song elements are named "s" + the song's name; names with "," "<" "[" cannot be elements
        String emptyS3u = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Playlist>\n</Playlist>\n";
        write(folder, PLAYLIST_A.replace(".m3u", ".s3u"), emptyS3u);
        write(folder, PLAYLIST_B.replace(".m3u", ".s3u"), emptyS3u);
        StringBuilder s3u = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Playlist>\n");
        int colour = 0;
        for (String song : SONGS_FAILOVER) {
            String name = song.replace(".mp3", "");
            s3u.append("  <s").append(name.toLowerCase(Locale.US)).append(">\n    <AlbumArt>").append(name).append(".jpg</AlbumArt>\n")
                    .append("    <IsTrim>No</IsTrim>\n    <StartPos>0</StartPos>\n    <EndPos>0</EndPos>\n    <Ending></Ending>\n  </s")
                    .append(name.toLowerCase(Locale.US)).append(">\n");
            writeAlbumArt(new File(folder, "Songs_Images/" + name + ".jpg"), colour++ == 0 ? 0x2E7D32 : 0x1565C0);
        }
        write(folder, PLAYLIST_FAILOVER.replace(".m3u", ".s3u"), s3u.append("</Playlist>\n").toString());

        writeBytes(folder, "Master/" + MESSAGE, ("ID3 stand-in message " + MESSAGE + "\n").getBytes(StandardCharsets.UTF_8));
        write(folder, "testconnection.html", "<html><body>OK</body></html>\n");
        return messageTime;
    }

    private static void write(File folder, String name, String text) throws IOException {
        writeBytes(folder, name, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void writeBytes(File folder, String name, byte[] data) throws IOException {
        File f = new File(folder, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    private static void writeAlbumArt(File f, int rgb) throws IOException {
        f.getParentFile().mkdirs();
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 64; y++) {
            for (int x = 0; x < 64; x++) {
                image.setRGB(x, y, (x / 16 + y / 16) % 2 == 0 ? rgb : 0xFFFFFF);
            }
        }
        ImageIO.write(image, "jpg", f);
    }

    /** The PendingIntent that RemoteViews.setOnClickPendingIntent set on that view. */
    public static PendingIntent pendingIntentOf(RemoteViews views, int viewId) throws Exception {
        Field actionsField = RemoteViews.class.getDeclaredField("mActions");
        actionsField.setAccessible(true);
        List<?> actions = (List<?>) actionsField.get(views);
        if (actions == null) {
            return null;
        }
        for (Object action : actions) {
            if (!action.getClass().getSimpleName().startsWith("SetOnClick")) {
                continue;
            }
            if ((int) field(action, "mViewId") != viewId) {
                continue;
            }
            Object response = field(action, "mResponse");
            Object pending = response != null ? field(response, "mPendingIntent") : field(action, "pendingIntent");
            if (pending instanceof PendingIntent) {
                return (PendingIntent) pending;
            }
        }
        return null;
    }

    private static Object field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the super class
            }
        }
        return null;
    }

    /** The start command: runs {@link Play} under Robolectric. */
    public static void main(String[] args) {
        Result result = new JUnitCore().run(Play.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("device: " + failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The app on the device: one test that plays the script, then ends the process. */
    @RunWith(RobolectricTestRunner.class)
    @Config(sdk = 35, qualifiers = "w800dp-h480dp-land-mdpi")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Play {
        @Test
        public void play() throws Exception {
            boolean ok = new Session().run();
            System.out.flush();
            // The app's Timer and AsyncTask threads would keep the process alive
            System.exit(ok ? 0 : 1);
        }
    }

    /** One run of the start command. */
    static class Session {
        private final Application app = RuntimeEnvironment.getApplication();
        private ServerStandIn server;
        private String serial;
        private ActivityController<MainActivity> screen;
        /** resumed, stopped or destroyed */
        private String screenState = "destroyed";

        boolean run() throws Exception {
            File storage = new File(property("player.storage", "target/device")).getAbsoluteFile();
            String contentProperty = property("player.content", "");
            File content = new File(contentProperty.isEmpty() ? "target/content" : contentProperty).getAbsoluteFile();
            server = new ServerStandIn(content).start(Integer.parseInt(property("player.port", "8780")));
            serial = prepareDevice(app, storage, server.url(), server.hubUrl());
            System.out.println("device: player serial " + serial + ", storage " + storage);
            if (contentProperty.isEmpty()) {
                String messageTime = writeContent(content, serial, server.url(), server.hubUrl());
                System.out.println("device: content for today written to " + content + " (message due " + messageTime + ")");
            }
            System.out.println("device: server stand-in at " + server.url() + ", hub at " + server.hubUrl());
            startServices(app);
            screen = Robolectric.buildActivity(MainActivity.class).setup();
            screenState = "resumed";
            idle();
            System.out.println("device: MainActivity open");

            List<String> commands = script(property("player.script", ""));
            boolean ok = true;
            if (commands.isEmpty()) {
                System.out.println("device: no script, the player runs until stopped (Ctrl-C)");
                for (;;) {
                    ok &= play("show");
                    ok &= play("wait 30");
                }
            }
            for (String command : commands) {
                ok &= play(command);
            }
            System.out.println("device: script done");
            return ok;
        }

        private static String property(String name, String fallback) {
            String value = System.getProperty(name);
            return value == null || value.trim().isEmpty() ? fallback : value.trim();
        }

        /** A file's lines, or the text itself split on ';' and new lines; blanks and # lines skipped. */
        static List<String> script(String text) throws IOException {
            File f = new File(text);
            if (!text.isEmpty() && f.isFile()) {
                text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
            }
            List<String> commands = new ArrayList<>();
            for (String line : text.split("[;\n]")) {
                if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
                    commands.add(line.trim());
                }
            }
            return commands;
        }

        boolean play(String command) {
            System.out.println("> " + command);
            String[] words = command.split("\\s+", 2);
            String arg = words.length > 1 ? words[1].trim() : "";
            try {
                switch (words[0]) {
                    case "tap": tap(arg); break;
                    case "seek": seek(arg); break;
                    case "dialog": dialog(arg); break;
                    case "back": back(); break;
                    case "home": home(); break;
                    case "open": open(); break;
                    case "notify": notify(arg); break;
                    case "boot": boot(); break;
                    case "timechange": timeChange(); break;
                    case "push": push(arg); break;
                    case "wait": waitDevice(Double.parseDouble(arg)); break;
                    case "show": show(); break;
                    case "shot": shot(arg); break;
                    default: throw new IllegalArgumentException("unknown command " + words[0]);
                }
                closeIfFinishing();
                return true;
            } catch (Throwable e) {
                System.out.println("  error: " + e);
                return false;
            }
        }

        private MainActivity activity() {
            if (screen == null || screenState.equals("destroyed")) {
                throw new IllegalStateException("the screen is closed (open starts it)");
            }
            return screen.get();
        }

        private void idle() {
            shadowOf(Looper.getMainLooper()).idle();
        }

        private int id(String name) {
            int id = app.getResources().getIdentifier(name, "id", app.getPackageName());
            if (id == 0) {
                throw new IllegalArgumentException("no view id " + name);
            }
            return id;
        }

        /** The shown view with that id, else the first one. */
        private View view(String name) {
            View root = activity().getWindow().getDecorView();
            List<View> found = new ArrayList<>();
            collect(root, id(name), found);
            for (View v : found) {
                if (v.isShown()) {
                    return v;
                }
            }
            if (found.isEmpty()) {
                throw new IllegalArgumentException("no view " + name + " on the screen");
            }
            return found.get(0);
        }

        private static void collect(View v, int id, List<View> found) {
            if (v.getId() == id) {
                found.add(v);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    collect(((ViewGroup) v).getChildAt(i), id, found);
                }
            }
        }

        private void tap(String name) {
            View v = view(name);
            boolean shown = v.isShown();
            // performClick runs the click listener even on a view that is not shown, which a real
            // touch cannot reach, so the output marks such taps.
            v.performClick();
            idle();
            System.out.println("  tapped " + name + (shown ? "" : " (not shown)"));
        }

        private void seek(String arg) throws Exception {
            String[] parts = arg.split("\\s+");
            View v = view(parts[0]);
            if (!(v instanceof SeekBar)) {
                throw new IllegalArgumentException(parts[0] + " is no seek bar");
            }
            // As a drag does: the listener hears fromUser = true
            Method set = ProgressBar.class.getDeclaredMethod("setProgressInternal", int.class, boolean.class, boolean.class);
            set.setAccessible(true);
            set.invoke(v, Integer.parseInt(parts[1]), true, false);
            idle();
            System.out.println("  " + parts[0] + " at " + ((SeekBar) v).getProgress());
        }

        private void dialog(String answer) {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d == null || !d.isShowing()) {
                throw new IllegalStateException("no dialog shows");
            }
            CharSequence message = shadowOf(d).getMessage();
            boolean yes = answer.equalsIgnoreCase("yes");
            if (!yes && !answer.equalsIgnoreCase("no")) {
                throw new IllegalArgumentException("dialog yes|no");
            }
            d.getButton(yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
            System.out.println("  \"" + message + "\" answered " + (yes ? "yes" : "no"));
        }

        private void back() {
            activity().onBackPressed();
            idle();
            if (!activity().isFinishing()) {
                // moveTaskToBack: the system stops the screen
                toBackground();
                System.out.println("  the screen went to the background");
            }
        }

        private void home() {
            activity();
            screen.userLeaving();
            toBackground();
            System.out.println("  the screen went to the background");
        }

        private void toBackground() {
            if (screenState.equals("resumed")) {
                screen.pause().stop();
                screenState = "stopped";
                idle();
            }
        }

        private void open() {
            if (screen == null || screenState.equals("destroyed")) {
                screen = Robolectric.buildActivity(MainActivity.class).setup();
                System.out.println("  MainActivity started");
            } else if (screenState.equals("stopped")) {
                screen.restart().resume();
                System.out.println("  MainActivity back in front");
            } else {
                System.out.println("  MainActivity already in front");
            }
            screenState = "resumed";
            idle();
        }

        /** A screen that finished itself goes away as the system would take it. */
        private void closeIfFinishing() {
            if (screen != null && !screenState.equals("destroyed") && screen.get().isFinishing()) {
                if (screenState.equals("resumed")) {
                    screen.pause();
                }
                screen.stop().destroy();
                screenState = "destroyed";
                idle();
                System.out.println("  MainActivity closed");
            }
        }

        private Notification notification() {
            NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification n = shadowOf(manager).getNotification(UmixData.NotificationID);
            return n == null || n.contentView == null ? null : n;
        }

        /** The notification's layout as the status bar would show it. */
        private View notificationView(Notification n) {
            return n.contentView.apply(app, new FrameLayout(app));
        }

        private void notify(String name) throws Exception {
            Notification n = notification();
            if (n == null) {
                throw new IllegalStateException("no player notification is posted");
            }
            int id = id(name);
            View button = notificationView(n).findViewById(id);
            if (button == null) {
                throw new IllegalArgumentException("the notification has no " + name);
            }
            PendingIntent pending = pendingIntentOf(n.contentView, id);
            if (pending == null) {
                throw new IllegalStateException(name + " has no PendingIntent");
            }
            shadowOf(app).clearNextStartedActivities();
            pending.send();
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null || started.getComponent() == null
                    || !started.getComponent().getClassName().equals(NotificationReturnSlot.class.getName())) {
                throw new IllegalStateException("the PendingIntent opened " + started);
            }
            Robolectric.buildActivity(NotificationReturnSlot.class, started).setup();
            idle();
            System.out.println("  " + name + " opened NotificationReturnSlot (DO=" + started.getStringExtra("DO") + ")");
        }

        private void boot() {
            // The package was replaced (or the device started): the old screen is gone
            if (screen != null && !screenState.equals("destroyed")) {
                toBackground();
                screen.destroy();
                screenState = "destroyed";
                ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
                idle();
            }
            shadowOf(app).clearNextStartedActivities();
            // Both a device start and a package update are imitated with
            // ACTION_MY_PACKAGE_REPLACED alone; ACTION_BOOT_COMPLETED, which a device sends when
            // it starts, is never sent here.
            app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
            idle();
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started == null) {
                throw new IllegalStateException(BootRecievier.class.getSimpleName() + " started no activity");
            }
            if (!started.getComponent().getClassName().equals(MainActivity.class.getName())) {
                throw new IllegalStateException(BootRecievier.class.getSimpleName() + " started " + started);
            }
            // The recorded intent only names MainActivity; the activity is built from it here,
            // where a device would start it by itself.
            screen = Robolectric.buildActivity(MainActivity.class, started).setup();
            screenState = "resumed";
            idle();
            System.out.println("  " + BootRecievier.class.getSimpleName() + " opened MainActivity");
        }

        private void timeChange() {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            idle();
            System.out.println("  ACTION_TIME_CHANGED sent");
        }

        private void push(String text) {
            server.push(serial, text);
            System.out.println("  the hub pushed \"" + text + "\" to " + serial);
        }

        /** Device time passes in steps of 100 ms; real time passes too, for the app's threads. */
        private void waitDevice(double seconds) throws InterruptedException {
            long steps = Math.round(seconds * 10);
            for (long i = 0; i < steps; i++) {
                // Each 100 ms of device time costs REAL_MILLIS_PER_SECOND / 10 = 20 ms of real
                // sleep, so "wait 30" moves the main looper 30 s in about 6 s of real time; the
                // app's own threads run on real time and so see only a fifth of it.
                Thread.sleep(REAL_MILLIS_PER_SECOND / 10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            idle();
        }

        private void show() {
            if (screen == null || screenState.equals("destroyed")) {
                System.out.println("  the screen is closed");
            } else {
                List<String> lines = new ArrayList<>();
                texts(activity().getWindow().getDecorView(), lines, true);
                for (String line : lines) {
                    System.out.println("  " + line);
                }
                StringBuilder panels = new StringBuilder();
                for (String panel : PANELS) {
                    View v = activity().findViewById(id(panel));
                    if (v != null && v.isShown()) {
                        panels.append(' ').append(panel);
                    }
                }
                System.out.println("  panels:" + panels + (screenState.equals("resumed") ? "" : " (screen " + screenState + ")"));
            }
            Notification n = notification();
            if (n != null) {
                List<String> lines = new ArrayList<>();
                texts(notificationView(n), lines, false);
                System.out.println("  notification: " + String.join(", ", lines));
            }
        }

        /** id=text of each shown (or, off-window, visible) text view with an id and a text. */
        private void texts(View v, List<String> lines, boolean attached) {
            boolean visible = attached ? v.isShown() : v.getVisibility() == View.VISIBLE;
            if (!visible) {
                return;
            }
            if (v instanceof TextView && v.getId() != View.NO_ID && ((TextView) v).getText().length() > 0) {
                lines.add(app.getResources().getResourceEntryName(v.getId()) + "=" + ((TextView) v).getText().toString().replace("\n", " | "));
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    texts(((ViewGroup) v).getChildAt(i), lines, attached);
                }
            }
        }

        private void shot(String file) throws IOException {
            View root = activity().getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File f = new File(file).getAbsoluteFile();
            if (f.getParentFile() != null) {
                f.getParentFile().mkdirs();
            }
            try (OutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  " + root.getWidth() + "x" + root.getHeight() + " picture written to " + f);
        }
    }
}
