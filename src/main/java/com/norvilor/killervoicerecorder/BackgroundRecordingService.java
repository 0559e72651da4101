/*
 * Records audio in the background with MediaRecorder and turns each take into a named file in a
 * recordings folder. onCreate picks the folder and loadUserSettings reads the preferences.
 * startRecording then builds a recorder from those settings, writes to a temp file and starts a
 * timer that updates two activities' timer views. stopRecording stops the recorder, renames the
 * temp file after its start time and length, and drops tiny files. For a kept file it updates the
 * notification and may upload it to Dropbox or add it to the media store. The static flags
 * serviceStarted, notiStartedStatus and finalFileName are shared across instances.
 */
package com.norvilor.killervoicerecorder;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.TokenPair;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class BackgroundRecordingService extends Service {
	
	boolean shouldVibrate = true;
	/**
	 * Guards both entry points: startRecording builds a recorder only while it is false, and
	 * stopRecording acts only while it is true.
	 */
	boolean isRecording=false;
	static boolean serviceStarted=false;
	/**
	 * Codes as stored in the preferences; fileFormat is the file extension that goes with the
	 * output format chosen in startRecording.
	 */
	String audioSource="1",fileFormat=".3gp";
	String encodingType="2";
	String storeLoc="";
	final static int NOTIFY_ID=1101;
	static NotificationManager mNManager;
	Notification msg;
	boolean notification=true;
	String filetype="0";
	MediaRecorder recorder;
	Date startTime;
	boolean insertIntoMedia=false;
	static final String REC_DIR = "/Killer Voice Recordings Pro/";
	String localrecPath;
	File path,to,audioFile;
	Long recordingDuration;
	Long startTimeInMilli;
	/**
	 * Name of the last kept recording, used in the completion notification's intent extras.
	 */
	static String finalFileName="";
	/**
	 * Tracks whether the NOTIFY_ID notification is currently shown, so a new one is always
	 * preceded by a cancel.
	 */
	static boolean notiStartedStatus=false;
	boolean autoSave=false,wifiOnly=false;
	
	// Cloud save
	final static String APP_KEY = "YOUR_APP_KEY";
    final static String APP_SECRET = "YOUR_APP_SECRET";
    final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
    DropboxAPI<AndroidAuthSession> mApi;
    private static final String ACCOUNT_PREFS_NAME = "prefs";
	private static final String ACCESS_KEY_NAME = "ACCESS_KEY";
	private static final String ACCESS_SECRET_NAME = "ACCESS_SECRET";
	
	boolean simpleMode;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	@Override
	public void onCreate() {
		 super.onCreate();
		 // On KitKat and later the folder sits under the app's own Android/data directory on the
		 // chosen storage; older versions use a top-level folder.
		 if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			 localrecPath = "/Android/data/com.norvilor.killervoicerecorder/KillerVoiceRecordingsPro/";
			  
		 }else{
			 localrecPath = "/KillerVoiceRecordingsPro/";
		 }
		 getExternal();
		 // The saved prefChosenDir, if any, replaces the storeLoc just computed; with no saved
		 // value the computed one stays.
		 loadUserSettings(getApplicationContext());
	}
	
	/**
	 * Joins every mount path from RecordingActivity.getExternalMounts into one string and uses it
	 * only if it is non-empty, contains a slash and has no "]". With a single mount
	 * "/storage/sdcard1" the folder becomes that path plus localrecPath. In every other case, and
	 * on any exception, the primary external storage directory is used instead.
	 */
	private void getExternal(){
		// External Storage Directory
		  try{
	          StringBuilder sB = new StringBuilder();
	          for(String item : RecordingActivity.getExternalMounts()){
	        	  sB.append(item);
	          }
	          String externalHackPath = sB.toString();
	          if(!externalHackPath.equals("") && externalHackPath.contains("/") && !externalHackPath.contains("]")){
	        	  storeLoc = externalHackPath+localrecPath;
	          }else{
	        	  storeLoc = Environment.getExternalStorageDirectory().getAbsolutePath()+localrecPath;
	          }
		  }catch(Exception e){
			   storeLoc=Environment.getExternalStorageDirectory().getAbsolutePath()+localrecPath; 
		  }
	}
	
	/**
	 * Lets a bound client get this instance and call startRecording and stopRecording on it
	 * directly.
	 */
	public class BackgroundRecordingServiceBinder extends Binder {
		BackgroundRecordingService getService(){
			return BackgroundRecordingService.this;
		}
	}
	
	private final IBinder binder = new BackgroundRecordingServiceBinder();
	
	@Override
	public void onDestroy() {
		// Static so other classes can check whether the service is running.
		serviceStarted = false;
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		serviceStarted = true;
		// Each start command begins a recording stamped with the current time; while one is
		// running, isRecording keeps a second recorder from being built.
		startRecording(new Date(),getApplicationContext());
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		serviceStarted = true;
		startRecording(new Date(),getApplicationContext());
		// START_STICKY asks the system to recreate the service if it is killed, and the
		// redelivered start command begins a fresh recording.
		return START_STICKY;
	}
	
	@SuppressLint({ "InlinedApi", "NewApi" })
	public void startRecording(Date startTime,Context context){
		 // Skip if the shake service has already started a recording
	     if(!ShakeToRecordService.recordingStarted){
		 // Load user settings into variables
		 loadUserSettings(context);
		 // Should vibrate user
		 if(shouldVibrate){
	    	 ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150); 	 
	     }
		 if(notification){
			// mNManager and msg exist only when notifications are enabled; showNotification relies
			// on both.
			mNManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			msg = new Notification(R.drawable.rec_noti,"",System.currentTimeMillis());
		}
		path = new File(storeLoc);
		if (!path.exists()) {
			// mkdirs also creates missing parent folders; before KitKat only the last folder is
			// created.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			 path.mkdirs();
			}else{
 		     path.mkdir();
	        }
	    }
		if(!isRecording){
	        recorder = new MediaRecorder();
	        this.startTime = startTime;
	        // Audio Resource
		    if(audioSource.equals("0")){
		         recorder.setAudioSource(MediaRecorder.AudioSource.MIC);    	
  	        }else if(audioSource.equals("1")){
   	             recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
  	        }else if(audioSource.equals("2")){
  	        	 recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_UPLINK);
  	        }else if(audioSource.equals("3")){
  	        	 recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_DOWNLINK);
  	        }else if( audioSource.equals("4") ){
  	        	 recorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION); 
  	        }
	        // Output Format
	        if(filetype.equals("0")){
 			     recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
 			     fileFormat=".3gp";
 			}else if(filetype.equals("1")){
			     recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			      fileFormat=".mp4";
 			}else if(filetype.equals("2")){
			 	 recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			 	 fileFormat=".amr";
 			}
            // Encoding Type
            try{
	            if(encodingType.equals("0")){
	            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	            }else if( encodingType.equals("1") ){
	            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
 	            }else if( encodingType.equals("2") ){
 	            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
             }
            }catch(Exception e){
            	try{
            	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            	}catch(IllegalStateException ie){}
            }
            // Audio bit rate and sampling rate
            try{
	            // Requested bit rate and sample rate; if either is rejected the device defaults
	            // stay in effect.
	            recorder.setAudioEncodingBitRate(320000);
	            recorder.setAudioSamplingRate(44100);
            }catch(Exception e){
	        }
            // Temp File
            try {
	            // Gives a unique "temp…" file with the current extension in path; stopRecording
	            // renames it later.
	            audioFile = File.createTempFile("temp", fileFormat, path);
            } catch (IOException e) {
	        	// Fall back to the default storage path
	        	storeLoc=Environment.getExternalStorageDirectory().getAbsolutePath()+localrecPath;
	        	path = new File(storeLoc);
	    		if (!path.exists()) {
	    			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
	    			 path.mkdirs();
	    			}else{
 		              path.mkdir();
 	                }
	    	    }
	    		try {
	                audioFile = File.createTempFile("temp", fileFormat, path);
                } catch (IOException e1) {
	                throw new RuntimeException("Oops!, Couldn't create recording audio file", e);
                }
	    		// The fallback folder is saved as both the chosen and the saved directory, so
	    		// later loads of prefChosenDir use it.
	    		SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
	    		SharedPreferences.Editor editor = sPrefs.edit();
	    		editor.putString("prefChosenDir", storeLoc);
	    		editor.putString("prefSavedDir", storeLoc);
	    		editor.putBoolean("prefInternalHidden", true);
	    		editor.commit();
            }
           // Second chance when the temp file was returned but is not on disk: the same fallback
           // to primary storage and the same preference update.
           if(!audioFile.exists()){
        	   // Fall back to the default storage path
        	storeLoc=Environment.getExternalStorageDirectory().getAbsolutePath()+localrecPath;
        	path = new File(storeLoc);
    		if (!path.exists()) {
    			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){
			       path.mkdirs();
			    }else{
		           path.mkdir();
	            }
	    	}
        	
        	try {
                audioFile = File.createTempFile("temp", fileFormat, path);
            } catch (IOException e1) {
                throw new RuntimeException("Hmmm!, Couldn't create recording audio file", e1);
            }
        	SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(context);
    		SharedPreferences.Editor editor = sPrefs.edit();
    		editor.putString("prefChosenDir", storeLoc);
    		editor.putString("prefSavedDir", storeLoc);
    		editor.putBoolean("prefInternalHidden", true);
    		editor.commit();
           }
           recorder.setOutputFile(audioFile.getAbsolutePath());
           try {
        	   recorder.prepare();
        	   recorder.start();
        	   // The uptime start drives the on-screen timer, and the wall-clock start in
        	   // startTimeInMilli gives the duration used in the file name.
        	   startHTime = SystemClock.uptimeMillis();
               customHandler.postDelayed(updateTimerThread, 0);
               startTimeInMilli=System.currentTimeMillis();
               isRecording=true;
               if(RecordingActivity.recAnim!=null){
                if(!RecordingActivity.recAnim.isRunning()){
         		   RecordingActivity.recAnim.start();
         	    }
               }
               
               if(SimpleRecsActivity.recAnim!=null){
            	if(!SimpleRecsActivity.recAnim.isRunning()){
        		     SimpleRecsActivity.recAnim.start();
        	    }
               }
               // Any shown notification is cancelled first, so after this block exactly one
               // "Recording Started" notice is up and notiStartedStatus is true.
               if(notification){
		     	 if(notiStartedStatus){
			          mNManager.cancel(NOTIFY_ID);
			          notiStartedStatus=false;
		         }
		         if(!notiStartedStatus){
		        	 showNotification(context, true, "Recording Started..", "Touch for details");
		        	 notiStartedStatus=true;
		         }
		       }
           } catch (Exception e) {
	          	File unSuccessfulTemp = new File(audioFile.getAbsolutePath());
	          	try{
	          	unSuccessfulTemp.delete();
	          	}catch(Exception ed){}
	          	SharedPreferences sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	          	if(!audioSource.equals("0")){
	          	   SharedPreferences.Editor editor = sPreferences.edit();
	           	   editor.putString("prefAudioSource", "0"); 
	           	   editor.commit();
	          	}
	          	// The failed recorder is released and a new one built, and the configuration is
	          	// repeated in the same order.
	          	recorder.release();
	          	recorder=new MediaRecorder();
	          	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
	          	recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
	          	fileFormat=".3gp";
		         // Encoding Type
	            try{
		            if(encodingType.equals("0")){
		            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		            }else if( encodingType.equals("1") ){
		            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
	 	            }else if( encodingType.equals("2") ){
	 	            	 recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
	             }
	            }catch(Exception ie){
	            	try{
	            	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
	            	}catch(IllegalStateException ex){}
	            }
	           try{
		            recorder.setAudioEncodingBitRate(320000);
		            recorder.setAudioSamplingRate(44100);
	           }catch(Exception et){
		        }
	           try {
		            audioFile = File.createTempFile("temp", fileFormat, path);
	            } catch (IOException e1) {
		        	// The exception thrown here wraps the original start failure, not the file
		        	// error.
		        	throw new RuntimeException("Aaww!, Couldn't create recording audio file", e);
	            }
	            recorder.setOutputFile(audioFile.getAbsolutePath());
	            try{
		        	recorder.prepare();
		        	recorder.start();
		        	startHTime = SystemClock.uptimeMillis();
	                customHandler.postDelayed(updateTimerThread, 0);
	                startTimeInMilli=System.currentTimeMillis();
	                isRecording=true;
	                 if(notification){
	   		     	 if(notiStartedStatus){
	   			          mNManager.cancel(NOTIFY_ID);
	   			          notiStartedStatus=false;
	   		         }
	   		         if(!notiStartedStatus){
	   		        	 showNotification(context, true, "Recording Started..", "Touch for details");
	   		        	 notiStartedStatus=true;
	   		         }
	   		       }
	            }catch(Exception exc){
	            	// The retry failed too: its recorder and temp file are let go.
	            	recorder.release();
	            	audioFile.delete();
	            }
           }
		}
	   }
    }
	
	// Stop Recording
	public void stopRecording(Context context){
		// Does nothing unless a recording is running.
		if(isRecording){	
		// The ticking callback is removed and the timer total zeroed, so the next recording's timer
		// starts from 00:00.
		timeSwapBuff = 0L;
        customHandler.removeCallbacks(updateTimerThread);
		if(shouldVibrate){
   	     ((Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150); 	 
		}
		// An IllegalStateException from stop is ignored so release still runs.
		try{
		recorder.stop();
		}catch(IllegalStateException ex){}
		recorder.release();
		if(RecordingActivity.recAnim!=null){
           if(RecordingActivity.recAnim.isRunning()){
    		   RecordingActivity.recAnim.stop();
    	   }
        }
        
        if(SimpleRecsActivity.recAnim!=null){
    	   if(SimpleRecsActivity.recAnim.isRunning()){
    		   SimpleRecsActivity.recAnim.stop();
    	   }
        }
        // For example 125,000 ms of recording becomes "2 min 05 secs" in the file name.
        recordingDuration=System.currentTimeMillis()-startTimeInMilli;
        final String duration=millToHumanReadableDuration(recordingDuration);
        // Colons in the "dd-MM-yyyy hh:mm:aa" stamp become hyphens, giving a "dd-MM-yyyy hh-mm-aa"
        // shape for the file name.
        final String editedTimestamp=DateFormat.format("dd-MM-yyyy hh:mm:aa", startTime).toString()
        		.replaceAll(":","-");
    	File from= new File(audioFile.getAbsolutePath());
        // The name takes the form "Killer Voice Recording. Timestamp- <stamp>. Duration-
        // <duration><ext>", placed in storeLoc.
        finalFileName="Killer Voice Recording. Timestamp- "+editedTimestamp+". Duration- "+duration+fileFormat;
        to=new File(storeLoc,finalFileName);
    	try{
    	from.renameTo(to);
    	}catch(Exception e){
    		try{
    		to.delete();
    		}catch(Exception er){}
    		try{
    		from.delete();
    		}catch(Exception ed){}
    	}
    	try{
    		// Integer division in KB: a 1,500-byte file gives 1 and is deleted, while 2,048 bytes
    		// gives 2 and is kept. A missing file has length 0 and also lands in this branch.
    		if((to.length()/1024)<=1){
    			to.delete();
    			if(notification){
    		     	 if(notiStartedStatus){
    			          mNManager.cancel(NOTIFY_ID);
    			          notiStartedStatus=false;
    		         }
    		    } 
    		}else{
    			// The completion notice replaces the start notice, and it opens the finished file.
    			if(notification){
    		     	 if(notiStartedStatus){
    			          mNManager.cancel(NOTIFY_ID);
    			          notiStartedStatus=false;
    		         }
    		         if(!notiStartedStatus){
    		        	 showNotification(context, false, "Recording Completed", finalFileName);
    		        	 notiStartedStatus=true;
    		         }
    		    }
    			// Upload is tried only on a connected network, and when wifiOnly is set only on
    			// Wi-Fi.
    			if(autoSave){
    			     ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    			     NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
    			     if (activeNetwork != null && activeNetwork.isConnected()) {
	                     if(wifiOnly){
    						 if(connectedToWifiOnly(context)){
    							 saveToCloud(context);
    						 }
    					 }else{
    						 saveToCloud(context);
    					 }
                     }
    			}
    		}
    	}catch(Exception ef){}
    	isRecording=false;
 		// A kept recording is registered with the media store by its file path, so other apps can
 		// list it.
 		if(insertIntoMedia && to.exists()){
 			ContentValues content=new ContentValues();
 			content.put(MediaStore.Audio.AudioColumns.TITLE, finalFileName);
 			content.put(MediaStore.Audio.AudioColumns.DATE_ADDED, System.currentTimeMillis());
 			content.put(MediaStore.Audio.AudioColumns.DATA, to.getAbsolutePath());
 			context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, content);	
 		}
	  }
	}
	
	/**
	 * The target activity depends on simpleMode. The start notice adds ongoing and auto-cancel
	 * flags and just opens the activity. The completion notice replaces the flags with auto-cancel
	 * only, so it can be dismissed, and passes playRecording, filePath and file extras.
	 * FLAG_CANCEL_CURRENT replaces any earlier pending intent, so its extras are current.
	 */
	public void showNotification(Context context,boolean startRecNoti,String message,String messageExtra){
		Class<?> classToPlayRec=null;
  	    if(simpleMode){
  	    	classToPlayRec=RecordingsPlayer.class;
  		}else{
  	    	classToPlayRec=RecordingActivity.class;
  	    }
		if(startRecNoti){
			PendingIntent recStartIntent = PendingIntent.getActivity(context, 0, new Intent(context, classToPlayRec), 0);
	  	    msg.flags |=Notification.FLAG_AUTO_CANCEL;
	  	    msg.flags |=Notification.FLAG_ONGOING_EVENT;
	  	    msg.setLatestEventInfo(context, message, "", recStartIntent);
	  	    mNManager.notify(NOTIFY_ID, msg);
		}else{
			Intent msgIntent=new Intent(context,classToPlayRec);
			msgIntent.putExtra("playRecording", "true");
			msgIntent.putExtra("filePath", storeLoc+"/"+finalFileName);
			msgIntent.putExtra("file", finalFileName);
			msgIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			PendingIntent recCompletedIntent = PendingIntent.getActivity(context, 0, msgIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	  	    msg.flags =Notification.FLAG_AUTO_CANCEL;
	  	    msg.setLatestEventInfo(context, "Recording Completed.", messageExtra, recCompletedIntent);
	  	    mNManager.notify(NOTIFY_ID, msg);
		}
	}
	/**
	 * Each key has a default used when unset; prefChosenDir defaults to the current storeLoc, so
	 * an unset value keeps the path found in onCreate.
	 */
	private void loadUserSettings(Context context) {     
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		notification = settings.getBoolean("prefNotifyUser", true);
    	filetype = settings.getString("prefFileType", "0");
		audioSource = settings.getString("prefAudioSource", "0");
	    insertIntoMedia = settings.getBoolean("prefInsertIntoMediaStore", false);
	    encodingType = settings.getString("prefAudioQuality", "2");
	    storeLoc = settings.getString("prefChosenDir", storeLoc);
	    autoSave = settings.getBoolean("prefAutoSaveCloud", false);
		wifiOnly = settings.getBoolean("prefWifiOnly", false);
		shouldVibrate=settings.getBoolean("prefVibrate", false);
		simpleMode=settings.getBoolean("prefSimpleMode", false);
	}
    
	/**
	 * Splits milliseconds into hours, minutes and seconds, padding seconds to two digits. For
	 * example 3,725,000 ms gives 1, 2 and 5, so "1hr,2 min 05 secs". 45,000 ms gives "45 sec", and
	 * 3,605,000 ms gives "1hr,05 sec". The last step strips hyphens and colons.
	 */
	private String millToHumanReadableDuration(long duration) {
        final long hrs=duration/(1000*60*60);
        final long min = (duration%(1000*60*60)) / (1000*60);
        final long secs = ((duration%(1000*60*60)) % (1000*60)) /1000;
        String humanReadableDuration="";
        if(hrs>0){
        	humanReadableDuration+=hrs+"hr,";
        }
        String secsFormatted;
        if(secs<10){
        	secsFormatted="0"+secs;
        }else{
        	secsFormatted=secs+"";
        }
        if(min==0){
        	humanReadableDuration+=secsFormatted+" sec";
        }else{
        	humanReadableDuration+=min+" min "+secsFormatted+" secs"; 
        }
        return humanReadableDuration.replaceAll("-", "").replaceAll(":", "");
	}
	
	// Updating the timer
	private long startHTime = 0L;
	/**
	 * Created during field setup, so it runs the timer on the thread that builds the service.
	 */
	private Handler customHandler = new Handler();
	long timeInMilliseconds = 0L;
	long timeSwapBuff = 0L;
	long updatedTime = 0L;
	/**
	 * Elapsed time is uptime since startHTime plus timeSwapBuff, shown as mm:ss. Minutes do not
	 * wrap, so 75 minutes shows "75:00".
	 */
	private Runnable updateTimerThread = new Runnable() {
    public void run() {
    	timeInMilliseconds = SystemClock.uptimeMillis() - startHTime;
    	updatedTime = timeSwapBuff + timeInMilliseconds;
    	int secs = (int) (updatedTime / 1000);
    	int mins = secs / 60;
    	secs = secs % 60;
    	if(RecordingActivity.timer!=null){
    	RecordingActivity.timer.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
    	 }
       if(SimpleRecsActivity.timer!=null){
    	SimpleRecsActivity.timer.setText(String.format("%02d", mins) + ":" + String.format("%02d", secs));
    	}
     // It posts itself again with no delay and keeps running until stopRecording removes it.
     customHandler.postDelayed(this, 0);
    }
 
   };
   
   /* Cloud Auth and Save */
  
 	private void saveToCloud(final Context context){
 		 AndroidAuthSession session = buildSession(context);
 		 mApi = new DropboxAPI<AndroidAuthSession>(session);
 		 AndroidAuthSession session1=mApi.getSession();
 		 if(session1.authenticationSuccessful()){
 			 try {
 			    // Mandatory call to complete the auth
 				   session1.finishAuthentication();
                  // Store it locally in our app for later use
                 TokenPair tokens = session1.getAccessTokenPair();
                 storeKeys(tokens.key, tokens.secret,context);
                 UploadRecording upload = new UploadRecording(context, mApi,  REC_DIR, to,false);
                 upload.execute();
             }catch(Exception e){
            	 
             }
 		 }
 	}
 	
 	/**
 	 * Returns the key and secret as a two-element array, or null unless both are stored.
 	 */
 	private static String[] getKeys(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
	    String key = prefs.getString(ACCESS_KEY_NAME, null);
	    String secret = prefs.getString(ACCESS_SECRET_NAME, null);
        String[] ret = null;
	    if (key != null && secret != null) {
	    	ret = new String[2];
	        ret[0] = key;
	        ret[1] = secret;
	     } 
	    return ret;
    }
 	
    /**
     * commit writes synchronously, so the tokens are saved when this returns.
     */
    static void storeKeys(String key, String secret,Context context) {
        // Save the access key for later
        SharedPreferences prefs = context.getSharedPreferences(ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_KEY_NAME, key);
        edit.putString(ACCESS_SECRET_NAME, secret);
        edit.commit();
   }
    
    /**
     * Returns null when no token pair is stored; otherwise a session for the app folder built with
     * the stored pair.
     */
    static AndroidAuthSession buildSession(Context context) {
    	AppKeyPair appKeyPair = new AppKeyPair(APP_KEY, APP_SECRET);
    	AndroidAuthSession session = null;
     // Check to see if we have keys that we can use directly.
        String[] keys = getKeys(context);
        if (keys != null) {
           AccessTokenPair accessToken = new AccessTokenPair(keys[0], keys[1]);
           session = new AndroidAuthSession(appKeyPair, ACCESS_TYPE, accessToken);
        }
   return session;
   }
    
    /**
     * True only when the active network is connected and is Wi-Fi.
     */
    private boolean connectedToWifiOnly(Context context){
   	    ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
	    if (activeNetwork != null && activeNetwork.isConnected()) {
            if(activeNetwork.getType()==ConnectivityManager.TYPE_WIFI){
            	return true;
            }else{
            	return false;
            }
        }else{
        	return false;
        }
   }
}
