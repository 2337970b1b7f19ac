/*
 * Runs playlist work on a background service thread: it loads a playlist file, expands the current
 * playlist with tracks from string-array resources, saves it, or cancels work in progress. Each
 * step sets a status that is kept both in a volatile field and in private shared preferences, so
 * the static query methods can read it from another component. Results and failures go out as
 * local broadcasts, and AudioService is told about each loaded or expanded playlist. The static
 * current playlist links the actions: LOAD and EXPAND replace it, and EXPAND and SAVE act on it,
 * so EXPAND fails unless a playlist was loaded or set first. CANCEL is handled on arrival in
 * onStartCommand, while the other actions run one at a time in onHandleIntent.
 */
package com.obvavik.mansoursalmi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1594883689_63a7c6e109_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance while the process lives; only successful
	 * LOAD and EXPAND, or setCurrentPlaylist, change it.
	 */
	private static Playlist currentPlaylist = null;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Written on the worker thread and read in onDestroy on the main thread, which is why it is
	 * volatile; error broadcasts also report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	
	/**
	 * Held in a field so onStartCommand and onDestroy can cancel a read or write that is running
	 * on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared here, so any later LOAD or EXPAND handled by
	 * the same instance also ends as cancelled.
	 */
	private volatile boolean cancelled;

	private static final String BASE_NAME = "com.example.audioapp.Audioplayer_1594883689_63a7c6e109.PlaylistManager";
	
	private static final String ACTION_PREFIX = BASE_NAME + ".";
	
	private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
	
	private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
	
	private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";	
	
	private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String EXTRA_PREFIX = "com.example.audioapp.PlaylistManager.extra.";
	
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
    
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+"FILENAME";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"PLAYLIST_ID";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
    
    private static final String EXTRA_STATUS = EXTRA_PREFIX+"STATUS";

    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
    
	/**
	 * The same preference file is used by setStatus and by the static getStatus, which is how
	 * other components see the status.
	 */
	private static final String SHARED_PREF_NAME = BASE_NAME;    
    
	private static final String SHARED_PREF_STATUS = "STATUS";
	    
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX+"ERROR";
        
	/**
	 * One day. This is used when a LOAD intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
    
	public Audioplayer_1594883689_63a7c6e109_PlaylistManager() {
		super("Audioplayer_1594883689_63a7c6e109_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, because any value at or
	 * below zero skips the age test.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(Audioplayer_1594883689_63a7c6e109_PlaylistManager.ACTION_LOAD, null, context, Audioplayer_1594883689_63a7c6e109_PlaylistManager.class);
		intent.putExtra(Audioplayer_1594883689_63a7c6e109_PlaylistManager.EXTRA_FILENAME, fileName);
		intent.putExtra(Audioplayer_1594883689_63a7c6e109_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
    /**
     * Returns null unless the file loaded and is fresh enough. On failure the status says why:
     * STALE, NOT_FOUND or ERROR_LOADING, also for a file that is no playlist. After a cancel, the
     * status is left as the caller set it.
     */
    private Playlist loadPlaylist(final String fileName, long maxAgeMillisecs) {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
    	if (loader != null) {
        	try {
	    		// The time is taken before the read, so the age is measured from the start of
	    		// loading; with the default one-day limit, a file modified 30 hours earlier gives
	    		// STALE and a null result.
	    		long currTimeMillisecs = System.currentTimeMillis();
    			loader.readFile(this, fileName);
    			if (!loader.isCancelled() && !loader.hasFailed()) {
    				long ageMillisecs = currTimeMillisecs - loader.lastModified;
    				  				
    				// A negative age, from a modification time in the future, also counts as STALE
    				// unless the age test is skipped.
    				if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
        	    		playlist = loader.toPlaylist(this);	
        	    		setStatus(PlaylistStatus.FRESH);
        	    		// AudioService is told here, before onHandleIntent checks for a cancel, so
        	    		// it can receive a playlist whose load then ends as CANCELLED_LOADING.
        	    		AudioService.onPlaylistLoaded(playlist);        	    				    				
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loader.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		}
    		catch (FileNotFoundException e) {
    			// FileNotFoundException is a subclass of IOException, so this catch has to come
    			// first for a missing file to report NOT_FOUND instead of ERROR_LOADING.
    			setStatus(PlaylistStatus.NOT_FOUND);
    		}
	    	catch (IOException e) {
	    	    e.printStackTrace();
	    		setStatus(PlaylistStatus.ERROR_LOADING);
	    	}        	    	        	
    	}
    	
    	return playlist;
    }
   
    /**
     * Reads the stored value rather than any instance field, so it works with no service running
     * and gives UNKNOWN before any status has been saved.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));    					
    	}
    	
    	return result;
    }
    
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
    
	/**
	 * Lets other code supply the playlist that a later EXPAND or SAVE will act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
    /**
     * Saves the given playlist to the given file and broadcasts the result.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
    	// A null playlist, or a null or empty file name, skips the write and falls through to
    	// ERROR_SAVING with an error broadcast.
    	boolean invalidPlaylist = playlist == null || fileName == null || "".equals(fileName);
    	
    	if (!invalidPlaylist) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader == null) {
	    		return;
	    	}
	    	try {
	    		loader.writeFile(this, fileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		sendSavedBroadcast(fileName);
	    		// Returning here means the error path below runs only for invalid input or an
	    		// IOException from the write.
	    		return;
	    	} catch (IOException e) {
	    	    e.printStackTrace();
	    	}
		}
	  	
    	setStatus(PlaylistStatus.ERROR_SAVING);
    	sendErrorBroadcast(fileName, null);
    }
    
    /**
     * Updates the field and the stored value together so the instance and the static getters
     * agree; commit() writes at once, before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
    	this.status = status;    
    	saveStatus(SHARED_PREF_STATUS, status);
    }
    
    private void sendSavedBroadcast(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, fileName);
		    
		broadcastManager.sendBroadcast(intent);	    	
    }
    
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 
														  Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}
    
    /**
     * The status extra tells the receiver which step failed, for example ERROR_SAVING or
     * CANCELLED_EXPANDING.
     */
    private void sendErrorBroadcast(String fileName, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		    
		broadcastManager.sendBroadcast(intent);	    	    	
    }
        
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
		
	static boolean isExpanding(ContextWrapper contextWrapper) {
    	return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING ||
						 currentStatus == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = getStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING ||
						 currentStatus == PlaylistStatus.EXPANDING;		
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created in onCreate, which runs before any intent is handled, so every broadcast helper
		// can rely on it.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
        // A loader is not cancelled while saving, so a write in progress can finish; an expander
        // is cancelled in either case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
    	
    	super.onDestroy();		
	}

	/**
	 * IntentService calls this on its worker thread, one queued intent at a time, so a LOAD,
	 * EXPAND and SAVE never overlap within one instance.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {		   
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
            	// LOADING is set before the file name is checked, so isLoadingOrExpanding returns
            	// true for the whole attempt.
            	setStatus(PlaylistStatus.LOADING);            	
                
    	        final String fileName = intent.getStringExtra(EXTRA_FILENAME);
    	        // An intent without this extra allows files up to one day old; intents from
    	        // createLoadIntent always carry 0.
    	        final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
    	        
        		boolean invalidData = fileName == null || "".equals(fileName);
        		
        		if (invalidData) {
    	        	setStatus(PlaylistStatus.ERROR_LOADING);
    	        	sendErrorBroadcast(fileName, null);    	        	
    	        } else {
        			Playlist playlist = loadPlaylist(fileName, maxAgeMs);
        			
        	        // A cancel wins even over a loaded playlist, so the current playlist is kept
        	        // and CANCELLED_LOADING is reported.
        	        if (cancelled || 
	        	        (loader != null && loader.isCancelled()) ||
	        	        (expander != null && expander.isCancelled())) {
        	        	setStatus(PlaylistStatus.CANCELLED_LOADING); 
    	        		sendErrorBroadcast(fileName, null); 
        	        } else if (playlist != null) {
        	        	if (playlist != null) {
        		    	    Intent playlistLoadedIntent = new Intent();
        		    	    playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        		    	    playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        		    	    
        		    	    // The current playlist is replaced only on success, so a failed or
        		    	    // stale load keeps the previous one.
        		    	    currentPlaylist = playlist;
        		    	    
        		    	    playlistLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
        		    	    playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        		    	    broadcastManager.sendBroadcast(playlistLoadedIntent);        	                		
        	        	}
        	        } else {
        	        	Intent playlistNotLoadedIntent = new Intent();
        	        	playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        	        	playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    	    
        	        	// Carries the status that loadPlaylist set (STALE, NOT_FOUND or
        	        	// ERROR_LOADING) so receivers can tell why nothing loaded.
        	        	playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        	        	playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, fileName);

        	        	broadcastManager.sendBroadcast(playlistNotLoadedIntent);        	        	
        	        }
    	        }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
            	// A local copy, so the whole expansion works on one playlist even if
            	// setCurrentPlaylist is called meanwhile.
            	final Playlist playlist = currentPlaylist;
            	
            	String playlistId = null;
            		            	
            	if (playlist != null) {
            		playlistId = playlist.id;
                	Playlist expandedPlaylist = null;
                	
                	// Missing resource-ID extras default to 0, so the starter must supply all four
                	// IDs.
                	final int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	final int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	final int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);                	
                	final String fileName = intent.getStringExtra(EXTRA_FILENAME);             		            
                	// Saving needs the flag set; a null name still passes this test and then ends
                	// in savePlaylist as ERROR_SAVING.
                	final boolean savePlaylistAfter = !"".equals(fileName) && 
                										intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);            		
                	
                	if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);                			
            			sendErrorBroadcast(null, playlist.id);
            			return;
                	} else {
                		Resources resources = getResources();
                		
                		if (resources != null) {
                    		// Built from the current playlist's ID, title and the metadata copied
                    		// below, so the expanded playlist keeps the same identity.
                    		expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    		if (expander != null) {
		                		String fileNames[] = resources.getStringArray(filesResID);
		                		String titles[] = resources.getStringArray(titlesResID);
		                		String descriptions[] = resources.getStringArray(descriptionsResID);
		                		String trackTypes[] = resources.getStringArray(trackTypesResID);                		
		                		
		            			expander.description = playlist.description;
		            			expander.imageUrl = playlist.imageUrl;
		            			expander.author = playlist.author;
		            			expander.category = playlist.category;
		                		
			            		expandedPlaylist = expander.addTracks(fileNames, 
		                										   titles, 
		                										   descriptions, 
		                										   trackTypes).build();
		                	}
                		}
                	}
	            	// A cancel that arrives during addTracks or build takes precedence over a
	            	// built playlist and reports CANCELLED_EXPANDING.
	            	if (expander == null || !expander.isCancelled()) {
			    		if (expandedPlaylist != null) {
			    			setStatus(PlaylistStatus.EXPANDED);
			    			
			    			// AudioService is told before the broadcast and before the current
			    			// playlist is replaced.
			    			AudioService.onPlaylistExpanded(expandedPlaylist);
			    			
					        if (expandedPlaylist != null) {
					    	    Intent playlistExpandedIntent = new Intent();
					    	    playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					    	    playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		    	    
        		    	    	currentPlaylist = expandedPlaylist;

					    	    playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
	
					    	    broadcastManager.sendBroadcast(playlistExpandedIntent);        	                
					    	}
					        
					        // Runs on the same worker thread, so the status moves from EXPANDED to
					        // SAVING and then to SAVED or ERROR_SAVING.
					        if (savePlaylistAfter) {
					        	savePlaylist(expandedPlaylist, fileName);
					        }
			    		} else {
	        	    		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        	    		sendErrorBroadcast(null, playlistId);
			    		}
	            	} else {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);                			
	                	sendErrorBroadcast(null, playlistId);		            		
            		}            				    			
                } else {
	        		// Reached when no playlist was loaded or set, so the error broadcast has no
	        		// playlist ID.
	        		setStatus(PlaylistStatus.ERROR_EXPANDING);
	        		sendErrorBroadcast(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {             
            	// For valid input savePlaylist sets SAVING again; invalid input ends as
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	
            	savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Cancelling is handled in onStartCommand.
            }
        }
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL can reach the
        // loader or expander while the worker thread is still busy with them.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	
        	if (loader != null) {
                loader.cancelState = Playlist.PlaylistLoader.CancelState.CANCELLED;
        	}
        	
        	if (expander != null) {
        		expander.cancel();
        	}
        	
        	// Stopping the service leads to onDestroy, which cancels any loader or expander still
        	// running.
        	stopSelf();
        }
    	
    	// The superclass queues every intent for onHandleIntent, including CANCEL, which is then
    	// ignored there.
    	return super.onStartCommand(intent, flags, startId);
    }
}
