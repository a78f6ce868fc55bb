/*
 * Main player screen for two audio zones, A and B, each with its own player inside the bound
 * BackgroundService. Once that service connects, one repeating 500 ms refresh chain per zone
 * copies the player state into the views: position, duration, titles, album art and the next
 * songs. The same pass logs each song that reaches its end and skips to the next one, and the
 * per-tick button update applies the zone volumes as left and right channel gains. Drawer items
 * choose which content panel is visible and inflate fresh panels for manual sync, information,
 * volume settings and support. The service reference is static and shared with the static control
 * methods, so those methods only work after binding completes. A notification panel replaces the
 * screen while it is paused.
 */
package com.zenvilia.media;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvilia.media.callbacks.SignalRCallback;
import com.zenvilia.media.data.PlayListPointer;
import com.zenvilia.media.data.UmixData;
import com.zenvilia.media.data.UmixMediaCryptography;
import com.zenvilia.media.data.WriteLog;
import com.zenvilia.media.db.DatabaseHelper;
import com.zenvilia.media.services.SignalRService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Timer;

/**
 * Serves as the click listener for every control wired in initControls, and as the callback the
 * hub service reports to.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener, SignalRCallback {

	/**
	 * Created when the activity is constructed, so it posts to the main thread and runA and runB
	 * can touch views. Both zones' chains share this handler, so each is cancelled with its own
	 * Runnable.
	 */
	private Handler seekHandler = new Handler();
	private TextView TVPlayListName, NowPlayingSongNameTV,NowPlayingSongArtistTV,TVPlayListCaption,SeekStartTimeTV,SeekEndTimeTV;
	private TextView TVPlayListName2, NowPlayingSongNameTV2,NowPlayingSongArtistTV2,TVPlayListCaption2,SeekStartTimeTV2,SeekEndTimeTV2;
	private TextView SubscriberNameTV,LocationNameTV,ByTV,ByTV2;
	private TextView DownloadingInfoTV,DownloadingInfoTV2;
	private SeekBar playseekbar,playseekbar2;
	/**
	 * Set when BackgroundService connects and cleared on disconnect. It is static so the static
	 * methods SkipMusic, MuteUnMute, SetZoneAVolume, ResumeMusic and PauseMusic can reach the
	 * players without an activity instance.
	 */
	public static BackgroundService mServ;
	/**
	 * Keeps doUnbindService from unbinding unless doBindService ran, and from unbinding twice.
	 */
	private boolean mIsBound = false;
	ImageView PauseBtn, ResumeBtn,SkipBtn;
	private ImageView IVAlbumArt;
	ImageView PauseBtn2, ResumeBtn2,SkipBtn2;
	private ImageView IVAlbumArt2;
	private Context mContext = this;
	private DrawerLayout mDrawerLayout; 
	private ActionBarDrawerToggle mDrawerToggle;
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private LinearLayout mLeftDrawerLinearLayout,ll_home,ll_makeconnection,ll_inforomation,ll_volume,ll_support,ll_OffPlayer;
	private LinearLayout HomeLL,ManualMakeConnLL,InformationLL,VolumeLayout,SupportLayout,VolumLL,ZoneBLL,UpNextSongsll_bottom,
						UpNextSongsll_left,UpNextSongsll2,VolumLL2;
	private View manualconnection,information,volume_layout,support_layout,leftview,upNextline1;
	private LinearLayout upNextll_bottom,upNextll_left;
	private Typeface RobotoLightTF,RobotoBoldTF;
	private SeekBar MusicSeekBarA,MessageSeekBarA,MusicSeekBarB,MessageSeekBarB; 
	private TextView MusicSeekBarATV,MessageSeekBarATV,MusicSeekBarBTV,MessageSeekBarBTV;
	private NotificationPanel nPanel;
	/**
	 * Its visibility is zone A's mute state: VISIBLE means sound is on and INVISIBLE means muted.
	 * It is static because the static MuteUnMute and SetZoneAVolume read it.
	 */
	private static ImageView IV_VolumLevel;
	private ImageView IV_VolumLevel2;
	/**
	 * Assigned at the end of initControls. Read only when zone A is idle, to take the mute flag
	 * for the notification from the system music stream.
	 */
	static AudioManager audioManager;
	/**
	 * IsMute is worked out again on every refresh before it goes to the notification. ExecuteOnce
	 * makes sure the invalid serial popup is shown at most once per activity instance.
	 */
	private boolean IsMute = false,ExecuteOnce = false;	
	Timer timer = new Timer();
    private LinearLayout PopupLL; 
    private ImageView PopupLL_Close;
    private SignalRService signalRService;
    
    /**
     * The first seekUpdationA and seekUpdationB calls here start the two refresh chains, because
     * each of those methods posts its own next tick.
     */
    private ServiceConnection Scon = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			Log.d("Jonas", "ServiceConnection");
			// The cast works only for a local binder from BackgroundService in the same process.
			mServ = ((BackgroundService.ServiceBinder) binder).getService();	
			seekUpdationA();
			seekUpdationB();
			ChangeButtonStateA();
			ChangeButtonStateB();
		}
		public void onServiceDisconnected(ComponentName name) {
			Log.d("Jonas", "onServiceDisconnected");
			mServ = null;
		}
	};

	/**
	 * The hub service reports pushes for this player through the SignalRCallback this screen
	 * implements.
	 */
	private ServiceConnection SignalRCon = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			signalRService = ((SignalRService.LocalBind) binder).service;
			signalRService.setSignalCallback(MainActivity.this);
		}
		public void onServiceDisconnected(ComponentName name) {
			signalRService = null;
		}
	};
	
	/**
	 * As part of On Create Function-
	 * 1.Installing the exception handler and reading the serial number and parameters
	 * 2.Setting up activity layout
	 * 3.Loading the local parameter files
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps matters. The exception handler goes in before anything else can
		// throw. The serial number is read before it is passed on. setContentView runs before
		// initControls looks up views. Binding comes last because the connection callback
		// refreshes those views.
		Log.d("Jonas", "onCreate");
		// The power-off dialog sets this flag, and StartNotification refuses to run while it is
		// set. It is reset here so a new screen in the same process can show notifications again.
		UmixData.CloseApp = false;
		super.onCreate(savedInstanceState);

		// Adding Error handling mechanism
        Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(mContext));
    	// This fills UmixData.SerialNumber, which the next call passes on.
    	UmixData.GetSerialNumber(mContext);
    	UmixData.ReadParamAttributes(mContext, UmixData.SerialNumber,"FailoverPlaylist"); 
    	
		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);		
		
		// Called for its effect. The returned helper is not kept here.
		DatabaseHelper.getHelper(mContext);
		UmixData.LoadLocalParameterFiles(mContext);
		
		// initControls must finish before binding, since onServiceConnected uses the views it
		// finds.
		initControls();
		doBindService();
	}

	/**
	 * A push from the hub for this player starts a sync, as the manual connection button does.
	 */
	@Override
	public void updateRoutine() {
		// A push that arrives before BackgroundService is bound is dropped.
		if (mServ != null)
			mServ.ManualMakeConnection();
	}

	@Override
	public void signalRStatus(String conectStatus) {
		// Each status change becomes one line in the signal log with a fixed prefix.
		WriteLog.getInstance().writeSignalLog(mContext, "SignalR status: " + conectStatus);
	}
	
	/**
	 * The title is the text after the first comma, up to the first "<", else up to "[{", else to
	 * the end. For example, "01,Song<Artist>" gives "Song". Without a comma, indexOf returns -1,
	 * so the start is 0 and the text from the beginning is used. A marker at index 0 does not
	 * count because the tests use "> 0".
	 */
	public static String GetSongTitle(String filename) {
		String SongTitle = "";
		if (filename.indexOf("<") > 0)
			SongTitle = filename.substring(filename.indexOf(",") + 1, filename.indexOf("<"));
		else if (filename.indexOf("[{") > 0)
			SongTitle = filename.substring(filename.indexOf(",") + 1, filename.indexOf("[{"));
		else 
			SongTitle = filename.substring(filename.indexOf(",") + 1,filename.length());
		return SongTitle;
	}

	/**
	 * Returns the text between the first "<" and the first ">". For example, "01,Song<Artist>"
	 * gives "Artist". It returns "" when either marker is missing or "<" is the first character.
	 */
	public static String GetAuthorName(String filename) {
		String AuthorName = "";
		if (filename.indexOf("<") > 0 && filename.indexOf(">") >0 ) {
			AuthorName = filename.substring(filename.indexOf("<") + 1, filename.indexOf(">"));
		}
		return AuthorName;
	}

	/**
	 * Literal separators give the form month-day-year, a colon, then hours:minutes:seconds in
	 * 24-hour time. That is the prefix used on parameter lines.
	 */
	private String createTimeStamp() {
		return (new SimpleDateFormat("MM'-'dd'-'yyyy':'HH':'mm':'ss").format(new Date()));
	}
	
	/**
	 * Reads the plain .param lines and replaces each line that carries one of the four volume keys
	 * with a fresh timestamp plus key=value. It joins all lines with newlines, encrypts the text
	 * with a key from GetRandomUniqueKey(16, 16), and writes the result to a separate
	 * SerialNumber_Encrypted.param file. It then reads that file back and logs it. The source
	 * .param file itself is not rewritten.
	 */
	private void UpdateVolumeInParameterFile( String newMessageVolumeA, String newMessageVolumeB,String newMusicVolumeA, String newMusicVolumeB) { 
		String ParamFile = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder) + UmixData.SerialNumber + ".param";
		String TimeStamp = createTimeStamp();
		String[] ParamLines = UmixMediaCryptography.ReadAllLines(ParamFile);
		// With no readable lines there is nothing to update, and no encrypted file is written.
		if (ParamLines == null || ParamLines.length <= 0)
			return;

		// Replacing updated attributes
		for (int ndx = 0; ndx < ParamLines.length; ndx++) {
			// Keys are matched as "|Key=", so lines are expected as "timestamp|Key=value". A
			// matching line is rebuilt whole, and its old timestamp is replaced.
			if (ParamLines[ndx].indexOf("|MessageVolumeZoneA=") > -1)
				ParamLines[ndx] = TimeStamp + "|MessageVolumeZoneA=" + newMessageVolumeA;
			if (ParamLines[ndx].indexOf("|MessageVolumeZoneB=") > -1)
				ParamLines[ndx] = TimeStamp + "|MessageVolumeZoneB=" + newMessageVolumeB;
			if (ParamLines[ndx].indexOf("|MusicVolumeZoneA=") > -1)
				ParamLines[ndx] = TimeStamp + "|MusicVolumeZoneA=" + newMusicVolumeA;
			if (ParamLines[ndx].indexOf("|MusicVolumeZoneB=") > -1)
				ParamLines[ndx] = TimeStamp + "|MusicVolumeZoneB=" + newMusicVolumeB;
		}

		// Rebuilding the file contents
		StringBuffer ParamContents = new StringBuffer();
		for (int ndx = 0; ndx < ParamLines.length; ndx++)
			ParamContents.append(ParamLines[ndx] + "\n");

		// Converting text to encrypted byte value
		byte[] ParamEncrtBytes = UmixMediaCryptography.EncryptFileData(UmixData.GetRandomUniqueKey(16, 16),ParamContents.toString());
		ParamContents = null;

		// Creating new Parameter File
		try {
			String EncrParamFile = UmixData.GetInternalFilesPath(mContext, UmixData.DownloadFolder)
								+ UmixData.SerialNumber+ "_Encrypted.param";
			// Any earlier encrypted copy is removed before the new bytes are written.
			if (new File(EncrParamFile).exists()) 
				new File(EncrParamFile).delete();

			FileOutputStream ParamFileStream = new FileOutputStream(EncrParamFile);
			ParamFileStream.write(ParamEncrtBytes);
			ParamFileStream.close();
			
			// Validation
			String[] WrittenParamLines = UmixMediaCryptography.ReadAllLines(EncrParamFile);
			Log.d("Jonas", "WrittenParamLines.length: " + WrittenParamLines.length);
			if(WrittenParamLines != null && WrittenParamLines.length > 0){
				for (int ndx = 0; ndx < WrittenParamLines.length; ndx++){
					Log.d("Jonas", "test: " + WrittenParamLines[ndx]);
				}				
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Runs after every zone A refresh in runA. It disables skip while the player is stopped, then
	 * reapplies zone A's volume so the level follows the current song type on each tick.
	 */
	private void ChangeButtonStateA() {
        if (mServ == null)
                return;
        
        if(mServ.PlayerManagerZoneA.PlayerIsStopped()) { 
        	SkipBtn.setEnabled(false);
        }
        else { 
           	SkipBtn.setEnabled(true);
        }
		SetZoneAVolume();
	}

	/**
	 * IsPlayerConfigured of -1 or 0 means zone B is not in use. In that case zone B's panel is
	 * hidden and zone A's next songs sit at the bottom. Otherwise they move to a left column
	 * beside zone B. seekUpdationA and SetZoneAVolume use the same test to choose the list
	 * container and the channel split.
	 */
	private void ChangeButtonStateB() {
        if (mServ == null)
                return;

          if(mServ.PlayerManagerZoneB.IsPlayerConfigured == -1 || mServ.PlayerManagerZoneB.IsPlayerConfigured == 0) { 
        	  upNextll_bottom.setVisibility(View.VISIBLE);
        	  upNextline1.setVisibility(View.GONE);
        	  upNextll_left.setVisibility(View.GONE);
        	  SkipBtn2.setEnabled(false);
        	  ZoneBLL.setVisibility(View.GONE);        	  
        }
        else {
        	SkipBtn2.setEnabled(true);
        	  upNextline1.setVisibility(View.VISIBLE);
        	  upNextll_left.setVisibility(View.VISIBLE);
        	  upNextll_bottom.setVisibility(View.GONE);
        	  ZoneBLL.setVisibility(View.VISIBLE);
        }
        SetZoneBVolume();
	}
	
	/**
	 * Refreshes the shared header and zone A. While zone A has an active player and no skip in
	 * progress, it shows times, titles, art and the next songs, and it skips the song once it
	 * reaches its end. In every other case it clears the zone A views.
	 */
	public void seekUpdationA() {
		Log.d("Jonas", "seekUpdation Start");
		
		// Both "by" labels start hidden on each pass. This method and seekUpdationB show them
		// again only when their current song has an author.
		ByTV.setVisibility(View.INVISIBLE);
		ByTV2.setVisibility(View.INVISIBLE);		

		// An empty name leaves whatever the view already shows.
		if (UmixData.SubscriberName.equals("") == false) { 
			SubscriberNameTV.setText(UmixData.SubscriberName);
		}
		
		if (UmixData.LocationName.equals("") == false) {
			LocationNameTV.setText(UmixData.LocationName);
		}
		
		// manualconnection is the panel inflated when that drawer item was chosen. Its status text
		// is refreshed on each pass while the panel is visible.
		if (ManualMakeConnLL.getVisibility() == View.VISIBLE) {  			
			TextView ManualConnectionTV = ((TextView) manualconnection.findViewById(R.id.ManualConnectionTV));
			ManualConnectionTV.setText(UmixData.UpdateMessage);
		}
		
		if(mServ.PlayerManagerZoneA.PlayerActivated && mServ.PlayerManagerZoneA.mPlayer != null && 
				mServ.PlayerManagerZoneA.SongSkippedProcess == false){    	

			// This is the current song's index in songsList. The next-songs list starts one place
			// after it.
			int nextSongIndex = mServ.PlayerManagerZoneA.currentPosition;
			
			PlayListPointer CurrentSongPlayListPointerObj = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer; 
			
			int SongTotalTime = 0,SongCurrentTime = 0;
			// A non-null waiting object means the current song's info is still pending. The
			// downloading label is shown, the bar is zeroed, and both times stay 0, which displays
			// as "00:00".
			if (mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo == null) {
				DownloadingInfoTV.setVisibility(View.GONE);
				SongTotalTime = mServ.PlayerManagerZoneA.mPlayer.getDuration();
				SongCurrentTime = mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition();
				
				// A positive EndPos, in the same milliseconds as getCurrentPosition, replaces the
				// file's duration. For example, with a duration of 240000 and an EndPos of 180000,
				// the bar ends at 180000 and the song is treated as finished at 3:00.
				if (CurrentSongPlayListPointerObj.SongS3UInfo != null && CurrentSongPlayListPointerObj.SongS3UInfo.EndPos > 0)
					SongTotalTime = CurrentSongPlayListPointerObj.SongS3UInfo.EndPos;
				
				playseekbar.setMax(SongTotalTime);
				playseekbar.setProgress(mServ.PlayerManagerZoneA.mPlayer.getCurrentPosition());					
			}
			else {
				DownloadingInfoTV.setVisibility(View.VISIBLE);
				playseekbar.setMax(0);
				playseekbar.setProgress(0);
			}
			 
	
			 // Worked example: a total of 245000 ms gives mins = 245000 % 3600000 / 60000 = 4 and
			 // secs = 245000 % 60000 / 1000 = 5, which is shown as "04:05".
			 int mins = SongTotalTime%(1000*60*60)/(1000*60);
			 int secs = SongTotalTime%(1000*60)/(1000);
			 int progress_mins = SongCurrentTime%(1000*60*60)/(1000*60);
			 int progress_secs = SongCurrentTime%(1000*60)/(1000);
			 
			 String progress_min_string= String.valueOf(progress_mins);
			 String progress_sec_string= String.valueOf(progress_secs);
			 
			 // Single digits get a leading zero, so 4 becomes "04".
			 if(progress_min_string.length() == 1)
				 progress_min_string="0"+progress_mins;
			 if(progress_sec_string.length() == 1)
				 progress_sec_string="0"+progress_secs;
			 
			 String min_string= String.valueOf(mins);
			 String sec_string= String.valueOf(secs);
			 
			 if(min_string.length() == 1)
				 min_string="0"+mins;
			 if(sec_string.length() == 1)
				 sec_string="0"+secs;
			 
			 String progress_string = progress_min_string+":"+progress_sec_string;		     
			 String total_string = min_string+":"+sec_string;

			// The elapsed label stops updating once the position reaches the total, unless both
			// are zero, so it keeps its last value. The total label is set on every pass.
			if (SongTotalTime > SongCurrentTime || (SongTotalTime ==0 && SongCurrentTime ==0) ) { 
				SeekStartTimeTV.setText(progress_string);
			}
			SeekEndTimeTV.setText(total_string);
			
			HideShowPauseResumeButtons();
			
			// The container depends on whether zone B is in use, the same test ChangeButtonStateB
			// uses for the layout.
			if(mServ.PlayerManagerZoneB.IsPlayerConfigured == -1 || mServ.PlayerManagerZoneB.IsPlayerConfigured == 0)
				FillNextSongs(mServ.PlayerManagerZoneA.songsList,( nextSongIndex + 1),UpNextSongsll_bottom); 
			else 
				FillNextSongs(mServ.PlayerManagerZoneA.songsList,( nextSongIndex + 1),UpNextSongsll_left);			
				 
			// End detection happens only when the song info is present. Once the position reaches
			// the total, including an EndPos cut, the play is logged and a skip starts. Because
			// checks run every 500 ms, the cut can come about half a second late.
			if (mServ.PlayerManagerZoneA.ObjWaitingCurrentSongInfo == null) {
				if(SongCurrentTime >= SongTotalTime) { 
		        	mServ.PlayerManagerZoneA.SongPlayedLogEntry(CurrentSongPlayListPointerObj.SongName,CurrentSongPlayListPointerObj.PlayList,
		        			mServ.PlayerManagerZoneA.mPlayer.PlayFromFailOver);	
		        	SkipMusic();
				}
			} 
			
			String PlayListName = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayListName; 
			String SongTitle = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongTitle; 
			String Author = mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.Author;
			
			// A title starting with "Msg_" blanks the playlist caption. Volume selection tests the
			// same prefix on SongName instead.
			if(SongTitle.startsWith("Msg_")){
				TVPlayListCaption.setText(""); 
			}else
				TVPlayListCaption.setText(getResources().getString(R.string.PlaylistAStr)); 
			
			TVPlayListName.setText(PlayListName); 
			NowPlayingSongNameTV.setText(SongTitle); 
			NowPlayingSongArtistTV.setText(Author);		
			 
			
			if (Author.equals("") == false) {
				ByTV.setVisibility(View.VISIBLE);				
			}
			
			// Album art is looked up by name in the Mp3Folder and decoded again on every pass. If
			// the file is missing or not set, the image is cleared.
			String albumArtPath = "";
			if(CurrentSongPlayListPointerObj.SongS3UInfo != null && CurrentSongPlayListPointerObj.SongS3UInfo.AlbumArt.equals("") == false)
				albumArtPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + CurrentSongPlayListPointerObj.SongS3UInfo.AlbumArt;
			if(albumArtPath.equals("") == false && new File(albumArtPath).exists()) {
				Bitmap bmp = BitmapFactory.decodeFile(albumArtPath);
				IVAlbumArt.setImageBitmap(bmp);				
			}
			else 
				IVAlbumArt.setImageDrawable(null);
			
			// nPanel exists only between onPause and onResume. While it does, each pass pushes the
			// current texts, button visibilities and mute state to it. Mute here is read from the
			// zone A level icon.
			if (nPanel != null) {
				IsMute = false;
				if (IV_VolumLevel.getVisibility() != View.VISIBLE)
					IsMute = true;
				nPanel.ChangeNotificationLayout(mContext, PlayListName, SongTitle, Author,progress_string,
						total_string, ResumeBtn.getVisibility(),PauseBtn.getVisibility(),IsMute,0,0);
			}
		}
		else {
			// No active song, so every zone A field is emptied, including both possible next-songs
			// containers.
			playseekbar.setMax(0);   
			playseekbar.setProgress(0);
			SeekStartTimeTV.setText("");
			SeekEndTimeTV.setText("");
			TVPlayListName.setText("");
			NowPlayingSongNameTV.setText(""); 
			NowPlayingSongArtistTV.setText("");
			IVAlbumArt.setImageDrawable(null);
			HideShowPauseResumeButtons();
			UpNextSongsll_bottom.removeAllViews();
			UpNextSongsll_left.removeAllViews();
			
			if (nPanel != null) {
				IsMute = false;
				// With nothing playing, mute is judged by the system music volume being 0 rather
				// than by the zone A icon.
				if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0)
					IsMute = true;
				nPanel.ChangeNotificationLayout(mContext, "", "", "","", "",0,0,IsMute,0,0);
				
			}
		}
		

		Log.d("Jonas", "seekUpdation Start");
		// This is what keeps the display refreshing. Each pass posts runA, and runA calls this
		// method again, so the zone A screen updates about every 500 ms for as long as the chain
		// runs. If a pass throws before it reaches this line, runA posts the next tick itself.
		seekHandler.postDelayed(runA, 500);
	}
	
	/**
	 * One zone A tick: the display refresh, then the button and volume update. On success,
	 * seekUpdationA has already queued the next tick.
	 */
	Runnable runA = new Runnable(){
		@Override
	    public void run() {
	    	// Exceptions are written to the app log instead of reaching the default handler. A pass
	    	// that threw posts the next tick here, once, so the refresh goes on.
	    	try{
	    		seekUpdationA();
	    		ChangeButtonStateA();
	    	}catch(Exception ex){
	    		StringWriter errors = new StringWriter();
	    		ex.printStackTrace(new PrintWriter(errors));
	    		UmixData.AppLogEntry(mContext, "MainActivity", "Runnable: " + ex.getMessage() + " - " + errors.toString());
	    		// If ChangeButtonStateA throws after seekUpdationA has posted, a tick is already
	    		// queued. Removing it first keeps exactly one pending runA.
	    		seekHandler.removeCallbacks(runA);
	    		seekHandler.postDelayed(runA, 500);
	    	}
	    }
	};
	/**
	 * Zone B's tick, the same as runA. seekUpdationB queues the next one at its end.
	 */
	Runnable runB = new Runnable(){
		@Override
	    public void run() {
	    	try{
	    		seekUpdationB();
	    		ChangeButtonStateB();
	    	}catch(Exception ex){
	    		StringWriter errors = new StringWriter();
	    		ex.printStackTrace(new PrintWriter(errors));
	    		UmixData.AppLogEntry(mContext, "MainActivity", "Runnable: " + ex.getMessage() + " - " + errors.toString());
	    		// Removing first keeps a single pending runB when the throw came after
	    		// seekUpdationB had already posted.
	    		seekHandler.removeCallbacks(runB);
	    		seekHandler.postDelayed(runB, 500);
	    	}
	    }
	};
	
	/**
	 * Works like zone A's refresh, with these differences: there is no header or manual-connection
	 * text, there is one next-songs container, and there is no notification update. It also
	 * manages the invalid serial popup before queuing runB.
	 */
	private void seekUpdationB() {
		
		if(mServ.PlayerManagerZoneB.PlayerActivated && mServ.PlayerManagerZoneB.mPlayer != null && 
					mServ.PlayerManagerZoneB.SongSkippedProcess == false){    		

				int nextSongIndexB = mServ.PlayerManagerZoneB.currentPosition;
				PlayListPointer CurrentSongPlayListPointerObjB = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer;
				
				int SongTotalTime = 0,SongCurrentTime = 0;
				// As in zone A, a pending waiting object shows the downloading label and leaves
				// both times at zero.
				if (mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo == null) {
					DownloadingInfoTV2.setVisibility(View.GONE);
					SongTotalTime = mServ.PlayerManagerZoneB.mPlayer.getDuration();
					SongCurrentTime = mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition();
					
					// A positive EndPos replaces the file duration, so the song can end early.
					if (CurrentSongPlayListPointerObjB.SongS3UInfo != null && CurrentSongPlayListPointerObjB.SongS3UInfo.EndPos > 0)
						SongTotalTime = CurrentSongPlayListPointerObjB.SongS3UInfo.EndPos;
					
					playseekbar2.setMax(SongTotalTime);
					playseekbar2.setProgress(mServ.PlayerManagerZoneB.mPlayer.getCurrentPosition());						
				}
				else {
					DownloadingInfoTV2.setVisibility(View.VISIBLE);
					playseekbar2.setMax(0);
					playseekbar2.setProgress(0);
				}
				 
		
				 int mins = SongTotalTime%(1000*60*60)/(1000*60);
				 int secs = SongTotalTime%(1000*60)/(1000);
				 
				 int progress_mins = SongCurrentTime%(1000*60*60)/(1000*60);
				 int progress_secs = SongCurrentTime%(1000*60)/(1000);
				 
				 String progress_min_string= String.valueOf(progress_mins);
				 String progress_sec_string= String.valueOf(progress_secs);
				 
				 if(progress_min_string.length() == 1)
					 progress_min_string="0"+progress_mins;
				 if(progress_sec_string.length() == 1)
					 progress_sec_string="0"+progress_secs;
				 
				 String min_string= String.valueOf(mins);
				 String sec_string= String.valueOf(secs);
				 
				 if(min_string.length() == 1)
					 min_string="0"+mins;
				 if(sec_string.length() == 1)
					 sec_string="0"+secs;
				 
				 String progress_string = progress_min_string+":"+progress_sec_string;
				 String total_string = min_string+":"+sec_string;
				
				// Once the position passes the total, the elapsed label keeps its last value.
				if (SongTotalTime > SongCurrentTime || (SongTotalTime ==0 && SongCurrentTime ==0)) { 
					SeekStartTimeTV2.setText(progress_string);
				}
				SeekEndTimeTV2.setText(total_string);
				
				HideShowPauseResumeButtons();
				FillNextSongs(mServ.PlayerManagerZoneB.songsList,(nextSongIndexB + 1),UpNextSongsll2);
				
				// This one condition does the same as zone A's nested checks: log and skip only
				// when the song info is present and the end is reached.
				if (mServ.PlayerManagerZoneB.ObjWaitingCurrentSongInfo == null && SongCurrentTime >= SongTotalTime) {
					mServ.PlayerManagerZoneB.SongPlayedLogEntry(CurrentSongPlayListPointerObjB.SongName,
				        		CurrentSongPlayListPointerObjB.PlayList,mServ.PlayerManagerZoneB.mPlayer.PlayFromFailOver);	
	
			        	SkipMusicB();
				} 
				
				// Changing play list title, song title and song author title
				String PlayListName = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayListName; 
				String SongTitle = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongTitle;
				String Author = mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.Author;
				
				// Message titles ("Msg_" prefix) show no playlist caption.
				if(SongTitle.startsWith("Msg_")){
					TVPlayListCaption2.setText(""); 
				}else
					TVPlayListCaption2.setText(getResources().getString(R.string.PlaylistBStr)); 
				
				TVPlayListName2.setText(PlayListName); 
				NowPlayingSongNameTV2.setText(SongTitle); 
				NowPlayingSongArtistTV2.setText(Author);	
				if (Author.equals("") == false) 
					ByTV2.setVisibility(View.VISIBLE);
				
				// Album art is loaded from the Mp3Folder when named and present, and cleared
				// otherwise.
				String albumArtPath = "";
				if(CurrentSongPlayListPointerObjB.SongS3UInfo != null && CurrentSongPlayListPointerObjB.SongS3UInfo.AlbumArt.equals("") == false)
					albumArtPath = UmixData.GetInternalFilesPath(mContext, UmixData.Mp3Folder) + CurrentSongPlayListPointerObjB.SongS3UInfo.AlbumArt;

				if(albumArtPath.equals("") == false && new File(albumArtPath).exists()) {
					Bitmap bmp = BitmapFactory.decodeFile(albumArtPath);
					IVAlbumArt2.setImageBitmap(bmp);				
				} 
				else 
					IVAlbumArt2.setImageDrawable(null);
				
		}
		else {  
			// Zone B is idle or mid-skip, so its display is cleared.
			playseekbar2.setMax(0);  
			playseekbar2.setProgress(0);
			SeekStartTimeTV2.setText("");
			SeekEndTimeTV2.setText("");
			TVPlayListName2.setText("");
			NowPlayingSongNameTV2.setText(""); 
			NowPlayingSongArtistTV2.setText("");
			IVAlbumArt2.setImageDrawable(null);
			HideShowPauseResumeButtons();
			UpNextSongsll2.removeAllViews();
		}
		

		// The popup appears the first time the download manager reports an invalid serial number.
		// After that it is hidden once the flag clears. Because ExecuteOnce stays true, it is not
		// shown again by this activity instance.
		if (ExecuteOnce == false) {
			if (mServ != null && mServ.DownloadManagerMain != null && mServ.DownloadManagerMain.InvalidSerialNumber) {
				ExecuteOnce = true;
				PopupLL.setVisibility(View.VISIBLE);
			}
		} else if (PopupLL.getVisibility() == View.VISIBLE) {
			if (mServ != null && mServ.DownloadManagerMain != null && mServ.DownloadManagerMain.InvalidSerialNumber == false) 
				PopupLL.setVisibility(View.GONE);
		}
		
		seekHandler.postDelayed(runB, 500);
	}

	/**
	 * Adds one inflated row for each of up to three songs, starting at index count. Each row shows
	 * the title and "Author (ExtraInfo)". For example, with 10 songs and count 8, rows are added
	 * for 8 and 9 only. A count at or past the end leaves the container empty. A null list leaves
	 * it untouched.
	 */
	private void FillNextSongs(List<PlayListPointer> InitPlayListPointerObj,int count,LinearLayout AddToLayoutParent) {
		if(InitPlayListPointerObj == null) 
			return; 
		
		// Cleared on every call so the twice-a-second refresh does not stack rows.
		AddToLayoutParent.removeAllViews();
		int NextSongs = 3;
		
		for(int i = count;i<InitPlayListPointerObj.size();i++) {
			if(i  >= count + NextSongs)
				break;
			
			View upnext = LayoutInflater.from(mContext).inflate(R.layout.up_next_item, null);
			TextView SongNameTV = ((TextView) upnext.findViewById(R.id.SongNameTV));
			TextView SongArtistTV = ((TextView) upnext.findViewById(R.id.SongArtistTV));
			SongNameTV.setText(InitPlayListPointerObj.get(i).SongTitle); 
			SongArtistTV.setText(InitPlayListPointerObj.get(i).Author+" ("+ InitPlayListPointerObj.get(i).ExtraInfo+")"); 
			AddToLayoutParent.addView(upnext);
		}
	}
	
	/**
	 * No options menu is shown
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}
	
	/**
	 * Action Performed When Item Is Seleted From Menu;
	 * the home item opens or closes the left drawer
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		 
        case android.R.id.home:
        	// The home item opens the drawer if it is closed and closes it if it is open. The
        	// default handling still runs afterwards.
        	if(mDrawerLayout.isDrawerOpen(mLeftDrawerLinearLayout)){
        		mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
			}else{ 
				mDrawerLayout.openDrawer(mLeftDrawerLinearLayout); 
			}
            break;
        default:break;
        } 
		 
        return super.onOptionsItemSelected(item); 
	}
	 
	/**
	 * When App Resume It Will Close Notification 
	 */
	@Override
	protected void onResume(){ 
		super.onResume();
		// While the screen is visible, the notification is removed and nPanel is dropped, which
		// stops seekUpdationA's notification updates.
		CloseNotification();
	}

	/**
	 * When App Going Minimize
	 * It will create notification panel to maintain music operation 
	 */
	@Override
	protected void onPause(){ 
		super.onPause(); 
		Log.d("Jonas", "onPause");
		// Nothing here stops the refresh chains, so they keep running in the background and feed
		// the new notification panel.
		StartNotification();		
	} 
	 
	/**
	 * Clearing cache folders and unbinding the service
	 */
	@Override
	protected void onDestroy() {
		Log.d("Jonas", "onDestroy");
		super.onDestroy();

		// The app cache directory and the folders handled by ClearCacheAndMLFolders are emptied
		// when the screen is destroyed.
		File CacheDir = mContext.getCacheDir();
		if (CacheDir != null && CacheDir.isDirectory())
			UmixData.deleteDir(CacheDir, "");

		UmixData.ClearCacheAndMLFolders(mContext);
		
		// The refresh chain holds this screen and its views, so it ends with it.
		seekHandler.removeCallbacks(runA);
		seekHandler.removeCallbacks(runB);
		doUnbindService();
	}

	
	/**
	 * When Back pressed it will send the app in background
	 */
	@Override
    public void onBackPressed() {
		// moveTaskToBack keeps the activity alive instead of finishing it. onPause then shows the
		// notification.
		this.moveTaskToBack(true); 
    }
	
	/**
	 * Service and main class bind
	 */
	private void doBindService() {
    	// Binding is asynchronous, so mServ and signalRService stay null until their callbacks
    	// run. BIND_AUTO_CREATE starts each service if it is not already running.
    	Intent S_intent = new Intent(mContext, BackgroundService.class);
        bindService(S_intent,Scon,BIND_AUTO_CREATE);
        bindService(new Intent(mContext, SignalRService.class),SignalRCon,BIND_AUTO_CREATE);
        mIsBound = true;
    }

	/**
	 * Service and main class unbind
	 */
    private void doUnbindService() {
        // Both connections were bound together, so they are unbound together, and only once.
        if(mIsBound) {
            unbindService(Scon);
            unbindService(SignalRCon);
            mIsBound = false;
        }
    }
    
    /**
	 * Skips the current song of zone A
	 */
    public static void SkipMusic() {
		// The SongSkippedProcess check makes sure that overlapping requests start only one skip,
		// such as end detection during a refresh and a button press. The player is paused before
		// the skip is requested, and mServ must already be bound.
		if (!mServ.PlayerManagerZoneA.SongSkippedProcess) {
			Log.d("Jonas", "SkipMusic A Called...!!!");
			mServ.PlayerManagerZoneA.mPlayer.pause();
			mServ.PlayerManagerZoneA.skipMusic("skipMusic a");
		}
    }

    /**
   	 * Skips the current song of zone B
   	 */
    public static void SkipMusicB() {
		// The zone B counterpart of SkipMusic, with the same one-skip-at-a-time guard and the same
		// need for a bound service.
		if (!mServ.PlayerManagerZoneB.SongSkippedProcess) {
			Log.d("Jonas", "SkipMusic B Called...!!!");
			mServ.PlayerManagerZoneB.mPlayer.pause();
			mServ.PlayerManagerZoneB.skipMusic("skipMusic b");
		}
    }
    
    /**
     * Static so it can be called without the activity instance. It is a no-op until IV_VolumLevel
     * has been assigned and zone A's player exists. Unmuting goes through SetZoneAVolume, so the
     * current song's priority rules apply again.
     */
    public static void MuteUnMute() {

		if (IV_VolumLevel != null && mServ != null && mServ.PlayerManagerZoneA.mPlayer != null) { 
			if (IV_VolumLevel.getVisibility() == View.VISIBLE) {
				Log.d("Jonas", "UmixData.MusicVolumeZoneA: 00");
				IV_VolumLevel.setVisibility(View.INVISIBLE);
				mServ.PlayerManagerZoneA.mPlayer.setVolume(0f, 0f);				
			}
			else {
				Log.d("Jonas", "UmixData.MusicVolumeZoneA:" + UmixData.MusicVolumeZoneA);
				IV_VolumLevel.setVisibility(View.VISIBLE);
				SetZoneAVolume();
			}
		}
		
	}
    
    /**
     * The level starts at zone A's music volume. It changes to the message volume when SongName
     * starts with "Msg_", and a non-empty PlayCmdVolume overrides both. For example, a message
     * song carrying PlayCmdVolume "40" plays at 40 rather than the message volume. Nothing is
     * applied while zone A is muted, that is, while the level icon is hidden.
     */
    private static void SetZoneAVolume() {
		if (mServ != null && mServ.PlayerManagerZoneA.mPlayer != null && IV_VolumLevel.getVisibility() == View.VISIBLE) {
			int VolumPara = UmixData.MusicVolumeZoneA;
			if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer != null) { 
				if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_")) 
					VolumPara = UmixData.MessageVolumeZoneA;
				
				if (mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals("") == false)
					VolumPara = Integer.parseInt(mServ.PlayerManagerZoneA.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);			
			}
			
			// Volumes are stored on a 0 to 100 scale, so 80 becomes 0.8f. While zone B is not in use
			// (IsPlayerConfigured -1 or 0, as ChangeButtonStateB tests it) zone A plays on both
			// channels. Otherwise it plays on the left channel only, so that zone B can use the right.
			if(mServ.PlayerManagerZoneB.IsPlayerConfigured == -1 || mServ.PlayerManagerZoneB.IsPlayerConfigured == 0)
				mServ.PlayerManagerZoneA.mPlayer.setVolume((float) VolumPara / 100, (float) VolumPara / 100);
			else
				mServ.PlayerManagerZoneA.mPlayer.setVolume((float) VolumPara / 100, 0f);
			
		}
	}
    
    /**
     * Picks the level the same way as zone A, but zone B always plays only on the right channel.
     * For example, a music volume of 60 gives setVolume(0, 0.6). Nothing is applied while its
     * level icon is hidden.
     */
    private void SetZoneBVolume() {
    	if (mServ != null && mServ.PlayerManagerZoneB.mPlayer != null && IV_VolumLevel2.getVisibility() == View.VISIBLE) {
	    	int VolumPara = UmixData.MusicVolumeZoneB; 
			if (mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer != null) { 
				if (mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.SongName.startsWith("Msg_")) 
					VolumPara = UmixData.MessageVolumeZoneB;
				
				if (mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume.equals("") == false)
					VolumPara = Integer.parseInt(mServ.PlayerManagerZoneB.mPlayer.CurrentSongPlayListPointer.PlayCmdVolume);			
			}
    	
			// The left gain stays 0 because zone A uses the left channel when zone B is in use.
			mServ.PlayerManagerZoneB.mPlayer.setVolume(0f, (float) VolumPara / 100);
    	}
	}
    
    /**
     * Resumes the zone A player
     */
    public static void ResumeMusic() { 
    	// Depends on mServ being bound, since there is no null check.
    	mServ.PlayerManagerZoneA.resumeMusic();    	
    }
    
	/**
	 * Pauses the zone A player
	 */
	public static void PauseMusic(){
		mServ.PlayerManagerZoneA.pauseMusic();
    }
	
	/**
	 * While a player is playing its pause button is shown,
	 * otherwise its resume button is shown
	 */
	private void HideShowPauseResumeButtons() {
		// Each zone shows pause while its player is playing and resume otherwise. Any exception is
		// logged and not rethrown, so the calling refresh pass goes on.
		try {
			if (mServ.PlayerManagerZoneA.mPlayer != null && mServ.PlayerManagerZoneA.mPlayer.isPlaying()) {
				PauseBtn.setVisibility(View.VISIBLE);
				ResumeBtn.setVisibility(View.GONE); 
			} else {
				ResumeBtn.setVisibility(View.VISIBLE);
				PauseBtn.setVisibility(View.GONE); 
			}
			
			if (mServ.PlayerManagerZoneB.mPlayer != null && mServ.PlayerManagerZoneB.mPlayer.isPlaying()) {
				PauseBtn2.setVisibility(View.VISIBLE);
				ResumeBtn2.setVisibility(View.GONE); 
			} else {  
				ResumeBtn2.setVisibility(View.VISIBLE);
				PauseBtn2.setVisibility(View.GONE); 
			}
		}catch(Exception ex){ 
 			StringWriter errors = new StringWriter(); 
 			ex.printStackTrace(new PrintWriter(errors));
 			UmixData.AppLogEntry(mContext, "MainActivity", "HideShowPauseResumeButtons: " + ex.getMessage() + " - " + errors.toString());
 		}
	}

	/**
	 * All Button Click Functions Executed Here
	 */
	@Override
	public void onClick(View v) { 
		// Pause and resume swap the buttons right away instead of waiting for the next refresh,
		// which sets them from isPlaying.
		if (v.getId() == R.id.PauseBtn) {
			mServ.PlayerManagerZoneA.pauseMusic();	
			ResumeBtn.setVisibility(View.VISIBLE);
			PauseBtn.setVisibility(View.GONE); 
		}else if (v.getId() == R.id.PauseBtn2) {
			mServ.PlayerManagerZoneB.pauseMusic();	
			ResumeBtn2.setVisibility(View.VISIBLE);
			PauseBtn2.setVisibility(View.GONE); 
		}
		else if (v.getId() == R.id.ResumeBtn) {
			mServ.PlayerManagerZoneA.resumeMusic();
			PauseBtn.setVisibility(View.VISIBLE);
			ResumeBtn.setVisibility(View.GONE); 
		}else if (v.getId() == R.id.ResumeBtn2) {
			mServ.PlayerManagerZoneB.resumeMusic();
			PauseBtn2.setVisibility(View.VISIBLE);
			ResumeBtn2.setVisibility(View.GONE); 
		}
		else if(v.getId() == R.id.SkipBtn){ 
			Log.d("Jonas", "SkipBtn Clicked...!!!");
			// Skips zone A's current song, and only when no skip is already running.
			SkipMusic();
		}
		else if(v.getId() == R.id.SkipBtn2){ 
			SkipMusicB(); 
		}
		else if (v.getId() == R.id.VolumLL) { 
			// VolumLL is zone A's mute toggle.
			MuteUnMute();	    	 
	    } 
		else if (v.getId() == R.id.VolumLL2) { 
	    	 // IV_VolumLevel2 is zone B's mute flag, in the same way IV_VolumLevel is for zone A.
	    	 // Unmuting restores the level computed by SetZoneBVolume rather than any earlier
	    	 // value. Like zone A's, it is a no-op until zone B's player exists.
	    	 if (mServ == null || mServ.PlayerManagerZoneB.mPlayer == null)
	    		 return;
	    	 if(IV_VolumLevel2.getVisibility() == View.VISIBLE){
	    		 IV_VolumLevel2.setVisibility(View.INVISIBLE);
	 			mServ.PlayerManagerZoneB.mPlayer.setVolume(0f, 0f);

	    	 }else{
	    		 IV_VolumLevel2.setVisibility(View.VISIBLE);
	    		 SetZoneBVolume();
	    	 }
				    		
		    }
		else if(v.getId() == R.id.ll_home){ 
			// Each drawer item hides the other content panels, shows its own, and closes the
			// drawer.
			InformationLL.setVisibility(View.GONE);
			ManualMakeConnLL.setVisibility(View.GONE);
			VolumeLayout.setVisibility(View.GONE);
			SupportLayout.setVisibility(View.GONE);
			
			HomeLL.setVisibility(View.VISIBLE);
			mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
		}
		else if(v.getId() == R.id.ll_makeconnection){ 
			HomeLL.setVisibility(View.GONE); 
			InformationLL.setVisibility(View.GONE); 
			VolumeLayout.setVisibility(View.GONE); 
			SupportLayout.setVisibility(View.GONE);
			 
			// Adding manual connection layout
			ManualMakeConnLL.removeAllViews();
			manualconnection = LayoutInflater.from(mContext).inflate(R.layout.manualconnection, null);
			Button MakeManualConnBtm = ((Button) manualconnection.findViewById(R.id.MakeManualConnBtm));
			MakeManualConnBtm.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View button) {
	            	// Asks the bound service to run a sync, the same thing a hub push does through
	            	// updateRoutine.
	            	mServ.ManualMakeConnection();	            		
	            }
				});
			
			ManualMakeConnLL.addView(manualconnection);
			TextView ManualConnectionTV = ((TextView) manualconnection.findViewById(R.id.ManualConnectionTV));
			ManualConnectionTV.setText(UmixData.UpdateMessage);
			
			ManualMakeConnLL.setVisibility(View.VISIBLE); 
			mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
		}
		else if(v.getId() == R.id.ll_inforomation){ 
			HomeLL.setVisibility(View.GONE); 
			ManualMakeConnLL.setVisibility(View.GONE); 
			VolumeLayout.setVisibility(View.GONE);
			SupportLayout.setVisibility(View.GONE);
			
			// The information panel is inflated again each time, so its values are current when
			// opened.
			information = LayoutInflater.from(mContext).inflate(R.layout.information, null);
			TextView PlayerSerialNumTV = ((TextView) information.findViewById(R.id.PlayerSerialNumTV));
			TextView UsedSpaceTV = ((TextView) information.findViewById(R.id.UsedSpaceTV));
			TextView TotalSpaceTV = ((TextView) information.findViewById(R.id.TotalSpaceTV));
			
			PlayerSerialNumTV.setText(UmixData.GetSerialNumber(mContext));
			
			String AppVersionName = UmixData.GetAppVersionName(mContext);
			((TextView) information.findViewById(R.id.VersionTV)).setText(AppVersionName);
			
			// Displaying player's hard disk space usage
			long UsedSpaceMB = UmixData.GetUsedSizeInMB(mContext);
			// The total is derived from the used size. Both are cast to int because SeekBar takes
			// int values.
			long TotalSpaceMB = UmixData.GetTotalSizeInMB(UsedSpaceMB);
			SeekBar DiskProgressBar = ((SeekBar) information.findViewById(R.id.DiskProgressBar));
			DiskProgressBar.setMax((int)TotalSpaceMB);
			DiskProgressBar.setProgress((int)UsedSpaceMB);
			DiskProgressBar.setOnSeekBarChangeListener(null);
			// The disk usage bar is display only
			DiskProgressBar.setOnTouchListener(new View.OnTouchListener() {
		        @Override
		        public boolean onTouch(View v, MotionEvent event) {
		            return true; 
		        }
		    });

			// Above 1024 MB, used space is shown in whole GB through integer division. For
			// example, 2500 MB gives 2500 / 1024 = 2, shown as "2 GB".
			if (UsedSpaceMB > 1024) 				
				UsedSpaceTV.setText(Math.round(UsedSpaceMB / 1024) + " GB");
			else 
				UsedSpaceTV.setText(Math.round(UsedSpaceMB) + " MB");
			
			TotalSpaceTV.setText(UmixData.floatForm(TotalSpaceMB/1024.0) + " GB");
			
			
			// Adding program info layout
			InformationLL.removeAllViews();
			InformationLL.addView(information);  
			InformationLL.setVisibility(View.VISIBLE);
			
			mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
		}
		else if(v.getId() == R.id.ll_volume){ 
			HomeLL.setVisibility(View.GONE); 
			ManualMakeConnLL.setVisibility(View.GONE); 
			SupportLayout.setVisibility(View.GONE); 
			InformationLL.setVisibility(View.GONE);
			// A fresh volume panel replaces the bar and label fields, so BtnSave always reads the
			// panel currently shown.
			volume_layout = LayoutInflater.from(mContext).inflate(R.layout.volume_layout, null);
			MusicSeekBarA = ((SeekBar) volume_layout.findViewById(R.id.MusicSeekBarA));
			MessageSeekBarA = ((SeekBar) volume_layout.findViewById(R.id.MessageSeekBarA));
			MusicSeekBarB = ((SeekBar) volume_layout.findViewById(R.id.MusicSeekBarB));
			MessageSeekBarB = ((SeekBar) volume_layout.findViewById(R.id.MessageSeekBarB));
			
			MusicSeekBarATV = ((TextView) volume_layout.findViewById(R.id.MusicSeekBarATV));
			MessageSeekBarATV = ((TextView) volume_layout.findViewById(R.id.MessageSeekBarATV));
			MusicSeekBarBTV = ((TextView) volume_layout.findViewById(R.id.MusicSeekBarBTV));
			MessageSeekBarBTV = ((TextView) volume_layout.findViewById(R.id.MessageSeekBarBTV));
			
			Button BtnSave = ((Button) volume_layout.findViewById(R.id.BtnSave));
			
			// Each bar is set before its listener is attached, so these setProgress calls do not
			// go through the listener. The labels are filled directly instead, already rounded
			// down to a multiple of 5.
			MusicSeekBarATV.setText(String.valueOf(UmixData.MusicVolumeZoneA));
			MusicSeekBarA.setProgress(UmixData.MusicVolumeZoneA);
			SetVolumeByProgress(MusicSeekBarA, UmixData.MusicVolumeZoneA);

			MusicSeekBarBTV.setText(String.valueOf(UmixData.MusicVolumeZoneB));
			MusicSeekBarB.setProgress(UmixData.MusicVolumeZoneB);
			SetVolumeByProgress(MusicSeekBarB, UmixData.MusicVolumeZoneB);

			MessageSeekBarATV.setText(String.valueOf(UmixData.MessageVolumeZoneA));
			MessageSeekBarA.setProgress(UmixData.MessageVolumeZoneA);
			SetVolumeByProgress(MessageSeekBarA, UmixData.MessageVolumeZoneA);

			MessageSeekBarBTV.setText(String.valueOf(UmixData.MessageVolumeZoneB));
			MessageSeekBarB.setProgress(UmixData.MessageVolumeZoneB); 
			SetVolumeByProgress(MessageSeekBarB, UmixData.MessageVolumeZoneB); 
			 
			MusicSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);
			MessageSeekBarA.setOnSeekBarChangeListener(SeekBarChangeListener);
			MusicSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);
			MessageSeekBarB.setOnSeekBarChangeListener(SeekBarChangeListener);  
			// The Save button sends clicks back into this onClick, where its id is handled below.
			BtnSave.setOnClickListener(this);	
			
			VolumeLayout.removeAllViews();
			VolumeLayout.addView(volume_layout);  
			 
			VolumeLayout.setVisibility(View.VISIBLE);
			mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
		}
		else if(v.getId() == R.id.BtnSave){ 
			
			// Save reads the labels, not the bars, so a stored volume is always a multiple of 5. A
			// bar at 83 is saved as 80.
			int MusicVolumeZoneA = Integer.parseInt(MusicSeekBarATV.getText().toString());
			int MessageVolumeZoneA = Integer.parseInt(MessageSeekBarATV.getText().toString()); 
			int MusicVolumeZoneB = Integer.parseInt(MusicSeekBarBTV.getText().toString());
			int MessageVolumeZoneB = Integer.parseInt(MessageSeekBarBTV.getText().toString()); 

			// Storing and logging only the volumes that changed
			if (UmixData.MusicVolumeZoneA != MusicVolumeZoneA) {
				UmixData.SetIntegerSharedPrefValue(mContext, "MusicVolumeZoneA",MusicVolumeZoneA);
				UmixData.MusicVolumeZoneA = MusicVolumeZoneA;
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite,mContext,"SYNCPARA", "Update Param Routine", "MusicVolumeZoneA=" + UmixData.MusicVolumeZoneA);
			}
			if (UmixData.MessageVolumeZoneA != MessageVolumeZoneA) {
				UmixData.SetIntegerSharedPrefValue(mContext, "MessageVolumeZoneA",MessageVolumeZoneA);
				UmixData.MessageVolumeZoneA = MessageVolumeZoneA;

				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite,mContext,"SYNCPARA", "Update Param Routine", "MessageVolumeZoneA=" + UmixData.MessageVolumeZoneA);
			}
			if (UmixData.MusicVolumeZoneB != MusicVolumeZoneB) {
				UmixData.SetIntegerSharedPrefValue(mContext, "MusicVolumeZoneB",MusicVolumeZoneB);
				UmixData.MusicVolumeZoneB = MusicVolumeZoneB;
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite,mContext,"SYNCPARA", "Update Param Routine", "MusicVolumeZoneB=" + UmixData.MusicVolumeZoneB);

			}
			if (UmixData.MessageVolumeZoneB != MessageVolumeZoneB) {
				UmixData.SetIntegerSharedPrefValue(mContext, "MessageVolumeZoneB",MessageVolumeZoneB);
				UmixData.MessageVolumeZoneB = MessageVolumeZoneB;
				WriteLog.getInstance().ReadWriteDeleteLog(WriteLog.LogActionWrite,mContext,"SYNCPARA", "Update Param Routine", "MessageVolumeZoneB=" + UmixData.MessageVolumeZoneB);
			}
			// The toast appears even when no value changed.
			Toast.makeText(getApplicationContext(), "Volumes have been updated successfully!", Toast.LENGTH_LONG).show();
		}
		else if(v.getId() == R.id.ll_support){ 
			HomeLL.setVisibility(View.GONE); 
			ManualMakeConnLL.setVisibility(View.GONE); 
			VolumeLayout.setVisibility(View.GONE); 
			InformationLL.setVisibility(View.GONE); 
			
			// The support panel shows the phone number and two HTML links. LinkMovementMethod lets
			// the anchors be tapped.
			support_layout = LayoutInflater.from(mContext).inflate(R.layout.support_layout, null);
			((TextView) support_layout.findViewById(R.id.PhoneNumTV)).setText(UmixData.SupportPhoneNumber);
			TextView SubmitHelpTicketTV = ((TextView) support_layout.findViewById(R.id.SubmitHelpTicketTV));
			SubmitHelpTicketTV.setClickable(true);
			SubmitHelpTicketTV.setMovementMethod(LinkMovementMethod.getInstance());
			SubmitHelpTicketTV.setText(Html.fromHtml("<a href=" + "'https://support.vendor.example/'" 
					+ ">" + mContext.getString(R.string.SubmitHelpTicketURLStr) + "</a>"));
			
			TextView ManageYourAccountTV = ((TextView) support_layout.findViewById(R.id.ManageYourAccountTV));
			ManageYourAccountTV.setClickable(true);
			ManageYourAccountTV.setMovementMethod(LinkMovementMethod.getInstance());
			ManageYourAccountTV.setText(Html.fromHtml("<a href=" + "'https://vendor.example/'" 
					+ ">" + mContext.getString(R.string.UmixMediaComStr) + "</a>"));
			
			SupportLayout.removeAllViews();
			SupportLayout.addView(support_layout); 
			SupportLayout.setVisibility(View.VISIBLE);
			mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout); 
		}
		else if(v.getId() == R.id.ll_OffPlayer){
	    	 // Asks for confirmation before powering the player off. No does nothing.
	    	 new AlertDialog.Builder(this) 
         	.setMessage(R.string.OffPlayerWarningStr)
            .setPositiveButton(R.string.yesStr, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                	// CloseApp is set first so that the onPause triggered by finish does not
                	// create a notification. Both chains are then cancelled and the service is
                	// stopped before the screen finishes.
                	UmixData.CloseApp = true;
                	seekHandler.removeCallbacks(runA);
                	seekHandler.removeCallbacks(runB);
                	if (mServ != null) {
                		mServ.StopServices();
                		mServ.stopSelf();
                	}
                	mDrawerLayout.closeDrawer(mLeftDrawerLinearLayout);
         	        MainActivity.this.finish();
                 }
             })
             .setNegativeButton(R.string.noStr, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 }
             })
             .show(); 
	 
		}
	}
	
	
	/**
	 * One listener is shared by all four volume bars. Dragging only updates the labels, and the
	 * players change only after Save.
	 */
	SeekBar.OnSeekBarChangeListener SeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() { 
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			SetVolumeByProgress(seekBar, progress);
		}
	};
	
	// Shows the progress rounded down to a multiple of 5
	private void SetVolumeByProgress(SeekBar seekBar, int progress) {
		
		// Each bar writes its rounded value to its own label. For example, a progress of 47 gives
		// 47 / 5 * 5 = 45.
		if (seekBar.getId() == R.id.MusicSeekBarA) 
			MusicSeekBarATV.setText(String.valueOf(Math.abs((progress / 5) * 5)));
		
		if (seekBar.getId() == R.id.MessageSeekBarA) 
			MessageSeekBarATV.setText(String.valueOf(Math.abs((progress / 5) * 5)));
		
		if (seekBar.getId() == R.id.MusicSeekBarB) 
			MusicSeekBarBTV.setText(String.valueOf(Math.abs((progress / 5) * 5)));
		
		if (seekBar.getId() == R.id.MessageSeekBarB) 
			MessageSeekBarBTV.setText(String.valueOf(Math.abs((progress / 5) * 5)));
	}
	
	/**
	 * Skipped when the service is not bound or the player is powering off. A non-null nPanel is
	 * what lets seekUpdationA push updates to the notification.
	 */
	private void StartNotification() {
		if (mServ == null || UmixData.CloseApp)
			return;

		nPanel = new NotificationPanel(mContext, mServ);
	}
	
	/**
	 * The notification is cancelled by its fixed ID, and only if a panel was created.
	 */
	private void CloseNotification() {
		if (nPanel != null) {
			nPanel = null;
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(UmixData.NotificationID);
		}
	}
	
    /**
     * Must run after setContentView, since every lookup searches the inflated activity layout.
     */
    private void initControls()
    {
    	mDrawerLayout = (DrawerLayout) findViewById(R.id.mDrawerLayout);
    	mLeftDrawerLinearLayout = (LinearLayout) findViewById(R.id.mLeftDrawerLinearLayout);
    	ll_home = (LinearLayout) findViewById(R.id.ll_home);
    	ll_makeconnection = (LinearLayout) findViewById(R.id.ll_makeconnection);
    	ll_inforomation = (LinearLayout) findViewById(R.id.ll_inforomation);
    	ll_volume = (LinearLayout) findViewById(R.id.ll_volume);
    	ll_support = (LinearLayout) findViewById(R.id.ll_support);
    	ll_OffPlayer = (LinearLayout) findViewById(R.id.ll_OffPlayer);
    	HomeLL = (LinearLayout) findViewById(R.id.HomeLL);
    	ManualMakeConnLL = (LinearLayout) findViewById(R.id.ManualMakeConnLL);
    	InformationLL = (LinearLayout) findViewById(R.id.InformationLL);
    	VolumeLayout = (LinearLayout) findViewById(R.id.VolumeLayout);
    	SupportLayout = (LinearLayout) findViewById(R.id.SupportLayout);
    	PopupLL = (LinearLayout) findViewById(R.id.PopupLL);
    	SubscriberNameTV = (TextView) findViewById(R.id.SubscriberNameTV);
    	LocationNameTV = (TextView) findViewById(R.id.LocationNameTV);
    	ZoneBLL = (LinearLayout) findViewById(R.id.ZoneBLL);
    	upNextline1 = findViewById(R.id.upNextline1);
    	upNextll_bottom = (LinearLayout) findViewById(R.id.upNextll_bottom);
    	upNextll_left = (LinearLayout) findViewById(R.id.upNextll_left);
    	UpNextSongsll_bottom = (LinearLayout) findViewById(R.id.UpNextSongsll_bottom);
    	UpNextSongsll_left = (LinearLayout) findViewById(R.id.UpNextSongsll_left);
    	UpNextSongsll2 = (LinearLayout) findViewById(R.id.UpNextSongsll2);

    	// Zone A
    	TVPlayListCaption = (TextView) findViewById(R.id.TVPlayListCaption);
    	TVPlayListName = (TextView) findViewById(R.id.TVPlayListName);
    	NowPlayingSongNameTV = (TextView) findViewById(R.id.NowPlayingSongNameTV);
    	NowPlayingSongArtistTV = (TextView) findViewById(R.id.NowPlayingSongArtistTV);
    	ByTV = (TextView) findViewById(R.id.ByTV);
    	SeekStartTimeTV = (TextView) findViewById(R.id.SeekStartTimeTV);
    	SeekEndTimeTV = (TextView) findViewById(R.id.SeekEndTimeTV);
    	DownloadingInfoTV = (TextView) findViewById(R.id.DownloadingInfoTV);
    	playseekbar = (SeekBar) findViewById(R.id.playseekbar);
    	IVAlbumArt = (ImageView) findViewById(R.id.IVAlbumArt);
    	PauseBtn = (ImageView) findViewById(R.id.PauseBtn);
    	ResumeBtn = (ImageView) findViewById(R.id.ResumeBtn);
    	SkipBtn = (ImageView) findViewById(R.id.SkipBtn);
    	VolumLL = (LinearLayout) findViewById(R.id.VolumLL);
    	IV_VolumLevel = (ImageView) findViewById(R.id.IV_VolumLevel);

    	// Zone B
    	TVPlayListCaption2 = (TextView) findViewById(R.id.TVPlayListCaption2);
    	TVPlayListName2 = (TextView) findViewById(R.id.TVPlayListName2);
    	NowPlayingSongNameTV2 = (TextView) findViewById(R.id.NowPlayingSongNameTV2);
    	NowPlayingSongArtistTV2 = (TextView) findViewById(R.id.NowPlayingSongArtistTV2);
    	ByTV2 = (TextView) findViewById(R.id.ByTV2);
    	SeekStartTimeTV2 = (TextView) findViewById(R.id.SeekStartTimeTV2);
    	SeekEndTimeTV2 = (TextView) findViewById(R.id.SeekEndTimeTV2);
    	DownloadingInfoTV2 = (TextView) findViewById(R.id.DownloadingInfoTV2);
    	playseekbar2 = (SeekBar) findViewById(R.id.playseekbar2);
    	IVAlbumArt2 = (ImageView) findViewById(R.id.IVAlbumArt2);
    	PauseBtn2 = (ImageView) findViewById(R.id.PauseBtn2);
    	ResumeBtn2 = (ImageView) findViewById(R.id.ResumeBtn2);
    	SkipBtn2 = (ImageView) findViewById(R.id.SkipBtn2);
    	VolumLL2 = (LinearLayout) findViewById(R.id.VolumLL2);
    	IV_VolumLevel2 = (ImageView) findViewById(R.id.IV_VolumLevel2);

    	// Every control in this array sends its clicks to onClick. BtnSave is not listed because
    	// it exists only inside the volume panel, where it is wired separately.
    	View[] clickable = {PauseBtn, ResumeBtn, SkipBtn, VolumLL, PauseBtn2, ResumeBtn2, SkipBtn2, VolumLL2,
    			ll_home, ll_makeconnection, ll_inforomation, ll_volume, ll_support, ll_OffPlayer};
    	for (View view : clickable)
    		view.setOnClickListener(this);

    	// Fetched here for the idle-zone mute check in seekUpdationA.
    	audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }
}
