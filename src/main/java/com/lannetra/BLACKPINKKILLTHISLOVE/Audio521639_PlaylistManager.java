/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Each request first records a
 * PlaylistStatus. setStatus writes it both to a volatile field and to shared preferences, so other
 * components can poll it through the static getStatus helpers. A loaded or expanded playlist
 * becomes the static currentPlaylist, which later expand and save requests read; without it they
 * end in an error status. A cancel intent is seen in onStartCommand before it is queued, so it can
 * flag the loader and expander of a request that is already running.
 */
package com.lannetra.BLACKPINKKILLTHISLOVE;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio521639_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding only the last status; getStatus and setStatus must use this same
	 * name to see each other's value.
	 */
	private final static String PREFS_NAME = "com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager";
	private final static String ACTION_PREFIX = "com.sampledev.BLACKPINKKILLTHISLOVE.Audio521639.PlaylistManager.";
	final static String PREF_STATUS = "STATUS";
	/**
	 * Actions for broadcasts sent through LocalBroadcastManager, so only receivers in this app's
	 * process see them; every one is sent with CATEGORY_DEFAULT.
	 */
	final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	final static String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	final static String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	final static String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	final static String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	final static String EXTRA_PREFIX = "com.sampledev.BLACKPINKKILLTHISLOVE.PlaylistManager.extra.";
	final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	public Audio521639_PlaylistManager() {
		super("Audio521639_PlaylistManager");
	}

	/**
	 * Static so the playlist outlives each service instance, because an IntentService stops itself
	 * once its queue is empty, while later expand and save requests still need the last loaded or
	 * expanded playlist.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Mirrors the stored status; volatile because onDestroy reads it on the main thread while the
	 * worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Set by a cancel intent and never reset, so every later load handled by this instance is
	 * reported as cancelled, and expand skips its work.
	 */
	private volatile boolean cancelled = false;
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because onStartCommand and onDestroy, on the main thread, cancel the loader or
	 * expander that the worker thread is using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Actions for sending intents to this class ///////////////
	
	final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences statusPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (statusPreferences != null && statusPreferences.contains(PREF_STATUS))
			status = PlaylistStatus.valueOf(statusPreferences.getString(
					PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	/**
	 * Polling helpers built on getStatus, so they read the stored value rather than any one
	 * service instance's field.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent asking this service to load the specified playlist
	 * file, whatever the age of the file.
	 * 
	 * @param context
	 * @param filename
	 * 
	 * @return Intent to start IntentService to perform the related operation.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A zero max age makes loadPlaylist skip the staleness check, unlike the one-day default
		// onHandleIntent uses when the extra is absent.
		Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Audio521639_PlaylistManager.class);
		serviceIntent.putExtra(EXTRA_FILENAME, filename);
		serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return serviceIntent;
	}
	
	/**
	 * Returns null when the load is stopped, failed, stale, not found or hits an IO error. A
	 * failed load sets ERROR_LOADING; the caller sets CANCELLED_LOADING for a stopped one.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Taken before loading, so the file's age is measured from when the request started.
		long now = System.currentTimeMillis();
		Playlist playlist = null;
		
		// Kept in the field rather than a local so a cancel or onDestroy can stop this load.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
		    try {
		        playlistLoader.load(this, filename);
		        // A failed load records ERROR_LOADING here, while a stopped one keeps LOADING for
		        // onHandleIntent to replace with CANCELLED_LOADING.
		        if (playlistLoader.isFailed())
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        if (playlistLoader.isStopped() || playlistLoader.isFailed())
		        	return playlist;
		        // Example with a one-day max age of 86400000 ms: a file modified 90000000 ms ago
		        // is STALE, and a negative age, from a modification time later than now, counts as
		        // stale too.
		        long lastModifiedAge = now - playlistLoader.lastModified;
		        if (maxAgeMillis > 0 && (lastModifiedAge < 0 || lastModifiedAge > maxAgeMillis)) {
		            this.setStatus(PlaylistStatus.STALE);
		            return null;
		        }
		        // Only a fresh file is built; FRESH is stored before AudioService hears of the new
		        // playlist.
		        playlist = playlistLoader.build(this);
		        this.setStatus(PlaylistStatus.FRESH);
	
		        AudioService.onPlaylistLoaded(playlist);
		    } catch (FileNotFoundException e) {
		        setStatus(PlaylistStatus.NOT_FOUND);
		    } catch (IOException e) {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	
	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * Writes the playlist through a PlaylistLoader that wraps it and broadcasts SAVED with the
	 * filename. A null playlist, a null or empty filename, or an IOException instead sets
	 * ERROR_SAVING and broadcasts an error.
	 */
	private void savePlaylist(Playlist playlistToSave, String filenameToSave) {
		if (playlistToSave == null || filenameToSave == null ||
				"".equals(filenameToSave)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filenameToSave, null);
			return;
		}
		this.setStatus(PlaylistStatus.SAVING);
		// Assigned to the shared field so a cancel intent can reach it; onDestroy leaves it alone
		// while the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
		if (playlistLoader != null) {
		    try {
		        playlistLoader.save(this, filenameToSave);
		        setStatus(PlaylistStatus.SAVED);
		        Intent savedIntent = new Intent();
		        savedIntent.setAction(BROADCAST_SAVED);
		        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        savedIntent.putExtra(EXTRA_FILENAME, filenameToSave);
		        broadcastManager.sendBroadcast(savedIntent);
		    } catch (IOException e) {
		    	e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_SAVING);
		        broadcastError(filenameToSave, null);
		    }
		}
	}
	
	/**
	 * Updates the field first, then stores the name with commit, which writes synchronously, so
	 * the stored value is in place before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
		        prefsEditor.putString(PREF_STATUS, status.name());
	            prefsEditor.commit();
            }
        }
	}
	
	/**
	 * Sends the current status name, so callers set the status before calling; the filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        	errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
        	errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	// standard IntentService methods /////////////////
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, since every broadcast in the worker methods uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
    /**
     * Runs on the main thread before the intent is queued, which lets a cancel reach work already
     * running on the worker thread; the cancel intent is still queued, but onHandleIntent has no
     * branch for it and ignores it.
     */
    @Override
    public int onStartCommand(Intent startIntent, int flags, int startId) {
    	// did the Intent request a cancel?
    	if (startIntent != null && ACTION_CANCEL.equals(startIntent.getAction())) {
    		cancelled = true;
    		if (playlistLoader != null)
    			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    		if (playlistExpander != null)
    			playlistExpander.cancel();
    		stopSelf();
    	}
        return super.onStartCommand(startIntent, flags, startId);
    }
	
	@Override
	public void onDestroy() {
		// Cancels an active loader unless a save is under way, so a save in progress is left to
		// finish; an expander that is running or finished is cancelled.
		if (status != PlaylistStatus.SAVING &&
				playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if (playlistExpander != null &&
				(playlistExpander.isRunning() || playlistExpander.isFinished()))
			playlistExpander.cancel();
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Runs on the worker thread; each branch stores its in-progress status before doing any
		// work, so pollers see it at once.
		if (workIntent != null) {
	        final String action = workIntent.getAction();
	        if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
	            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            final long maxAgeMillis = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
	                        AlarmManager.INTERVAL_DAY); // 1 day default
	            // A missing or empty filename fails at once as ERROR_LOADING, without creating a
	            // loader.
	            if (filename == null || "".equals(filename)) {
	                setStatus(PlaylistStatus.ERROR_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
	            // Cancellation wins over the result: even a built playlist is not made current and
	            // is reported as CANCELLED_LOADING.
	            if (cancelled ||
	            		(playlistLoader != null && playlistLoader.isStopped()) ||
	            		(playlistExpander != null && playlistExpander.isCancelled())) {
	                setStatus(PlaylistStatus.CANCELLED_LOADING);
	                broadcastError(filename, null);
	                return;
	            }
	            if (playlist != null) {
	                if (playlist != null) {
	                    Intent playlistLoadedIntent = new Intent();
	                    playlistLoadedIntent.setAction(BROADCAST_LOADED);
	                    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                    // Set before the broadcast, so receivers that call getCurrentPlaylist see
	                    // the new playlist.
	                    currentPlaylist = playlist;
	                    playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                    broadcastManager.sendBroadcast(playlistLoadedIntent);
	                }
	            } else {
					Intent playlistNotLoadedIntent = new Intent();
					playlistNotLoadedIntent.setAction(BROADCAST_NOT_LOADED);
					playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
					playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(playlistNotLoadedIntent);
	            }
	        } else if (ACTION_EXPAND.equals(action)) {
				// Expands currentPlaylist with track arrays named by resource ids in the intent; a
				// missing current playlist is an immediate ERROR_EXPANDING.
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlistToExpand = currentPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				Playlist expandedPlaylist = null;
				final String expandedPlaylistId = playlistToExpand.id;
				// A missing resource id extra gives 0, which getStringArray rejects with
				// Resources.NotFoundException.
				final int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				// Saving needs a filename that is not empty and the flag set; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename);
				saveAfterExpanding &=
						workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
		            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, playlistToExpand.id);
				} else if (playlistToExpand != null) {
					Resources resources = getResources();
					if (resources != null) {
		                playlistExpander =
		                	new Playlist.PlaylistExpander(
		                			playlistToExpand.id,
		                			playlistToExpand.title);
			            if (playlistExpander != null) {
			            	String[] files = resources.getStringArray(filesResId);
			            	String[] titles = resources.getStringArray(titlesResId);
			            	String[] descriptions = resources.getStringArray(descriptionsResId);
			            	String[] trackTypeNames = resources.getStringArray(trackTypesResId);
			            	Playlist.PlaylistExpander expander = playlistExpander;
			     				// force these so they'll be right when we save it.
			     				expander.path = playlistToExpand.folder;
			     				expander.mediaType = playlistToExpand.mediaType;
			     				expander.fileNamePrefix = playlistToExpand.fileNamePrefix;
			    				expander.sortOrder = playlistToExpand.sortOrder;
			    				expandedPlaylist =
			    						expander
			    						.expand(files, titles, descriptions, trackTypeNames)
			    						.build();
			            }
		            }
	            }

				// Checked after the work, so a cancel that arrives mid-expansion wins even when a
				// playlist was built; the id captured earlier names the playlist that was being
				// expanded.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				if (expandedPlaylist != null) {
		            // EXPANDED is stored and AudioService is told before the broadcast and the
		            // optional save; the save then moves the status on to SAVING and then SAVED or
		            // ERROR_SAVING.
		            setStatus(PlaylistStatus.EXPANDED);
		            
		            AudioService.onPlaylistExpanded(expandedPlaylist);
		            
		            if (expandedPlaylist != null) {
		                Intent playlistExpandedIntent = new Intent();
		                playlistExpandedIntent.setAction(BROADCAST_EXPANDED);
		                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                currentPlaylist = expandedPlaylist;
		                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		                broadcastManager.sendBroadcast(playlistExpandedIntent);
		            }
		            if (saveAfterExpanding) {
		            	savePlaylist(expandedPlaylist, filename);
		            }
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again inside savePlaylist; a null currentPlaylist or a
				// missing filename ends as ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
	            final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
	            savePlaylist(currentPlaylist, filename);
	        }
	    }
	}
}
