/*
 * Runs a background service that maps audio keys (source URIs) to locally cached files, starts
 * downloads through FileDownloader, and re-broadcasts their outcomes as AudioCache broadcasts on
 * the local broadcast manager. Four inner receivers, registered in onCreate and unregistered in
 * onDestroy, handle replies from the downloader, loader, saver and updater services. They update
 * entry states in the current AudioCacheMap, shrink the pending-download set and the
 * active-download counter, and drop the foreground notification when the counter reaches zero. The
 * current map is identified by currentFilename and handed to the saver and loader through the
 * static registry keyed by file name. Status changes stamp lastChangeTime, a save stamps
 * lastSaveTime with its start time, and saveIfChanged writes only when the first is newer.
 */
package cloud.torviria.ahmadajmi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Handles replies from AudioCacheUpdater, which this service starts when a finished download
	 * belongs to a cache file other than the current one. SAVED fires autoplay and announces the
	 * file. CANCELLED and ERROR only release the pending key.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
            String key, path;
            if ("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
            	// The updater has stored the downloaded item
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.KEY");
            	// A missing key is ignored, because the pending set and every broadcast below are
            	// keyed by it.
            	if (key == null || key.length() <= 0)
                    return;
            	path = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.PATH");
            	// Call the autoplay intent now
        		boolean autoplay = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", false);
        		PendingIntent autoplayIntent; 
        		if (autoplay)
        		{
        			autoplayIntent = intent.getParcelableExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY_INTENT");
        			if (autoplayIntent != null)
        			{
        				// A PendingIntent cancelled by its owner throws CanceledException; it is
        				// swallowed so the bookkeeping below still runs.
        				try { autoplayIntent.send(); }
        				catch (PendingIntent.CanceledException e) {}
        			}
        		}
        		// Only a key counted as pending gives back a foreground slot. A key that is not
        		// pending still gets the DOWNLOADED broadcast, so listeners learn its path.
        		if (isPending(key))
        		{
        			if (pendingDownloads != null)
        			{
	                    pendingDownloads.remove(key);
	                    // The set is dropped to null when empty; addPending recreates it and
	                    // isPending treats null as holding nothing.
	                    if (pendingDownloads.isEmpty())
	                        pendingDownloads = null;
        			}
                    broadcastDownloaded(key, path);
                    // Leave the foreground state once nothing is active
                    activeDownloads--;
                    // Clamping to zero keeps extra completions from pushing the counter negative,
                    // which would need more downloads before the next stopForeground.
                    // saveIfChanged runs first so the final states are written, then
                    // stopForeground(true) removes the notification.
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
        		}
                else
                {
                	broadcastDownloaded(key, path);
                }
        		
            }
            else if ("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.KEY");
            	if (key == null || key.length() <= 0)
                    return;
    			// Same release as for SAVED, but no DOWNLOADED broadcast, because the updater did
    			// not store the item.
    			if (isPending(key))
    			{
    				if (pendingDownloads != null)
    				{
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
    				}
                    // Leave the foreground state once nothing is active
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
    			}
            }
            else if ("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.KEY");
            	if (key == null || key.length() <= 0)
                    return;
    			// Same release as for CANCELLED; the updater's error is not forwarded to
    			// listeners.
    			if (isPending(key))
    			{
    				if (pendingDownloads != null)
    				{
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
    				}
                    // Leave the foreground state once nothing is active
                    activeDownloads--;
                    if (activeDownloads <= 0)
                    {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
    			}
            }
	    }
	}
	
	/**
	 * Handles FileDownloader broadcasts. A reply is acted on when it names the current cache file,
	 * or when the current map already has an entry for the key. Downloads finished for another
	 * cache file are passed on to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
            String key, path;
            String cacheFilename;
            boolean active = false;
            // enqueueDownload sends currentFilename as this extra. For example, a download started
            // while "a" was current is active while "a" is still current; after a switch to "b" it
            // is not.
            cacheFilename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(AudioCacheService.this.currentFilename))
            	active = true;
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
            	// A file has started downloading
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
            	if (key == null || key.length() <= 0)
                    return;
            	// Inactive replies are still applied when the key is in the current map, so
            	// entries shared between cache files show the download too.
            	if (active == true || AudioCacheService.this.cache.hasEntry(key))
            	{
	            	path = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.TO_PATH");
	        		// Update the state of the key in the cache
					AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADING);
	                // The key becomes pending here as well, so the later DOWNLOADED, CANCELLED or
	                // ERROR reply releases it; the set holds each key only once.
	                addPending(key);
	                broadcastDownloading(key, path);
            	}
            }
            // Separate if blocks rather than else-if; each broadcast carries one action, so only
            // one block matches.
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
            	// A file has finished downloading
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
            	if (key == null || key.length() <= 0)
                    return;
            	if (active == true || AudioCacheService.this.cache.hasEntry(key))
            	{
	            	path = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.TO_PATH");
				    // Update the status of the key in the cache
	                AudioCacheService.this.cache.setCached(key, true);
	        		AudioCacheService.this.cache.setState(key, CacheItem.CacheState.DOWNLOADED);
	                // Call the autoplay intent now
	        		boolean autoplay = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", false);
	        		PendingIntent autoplayIntent; 
	        		if (autoplay)
	        		{
	        			autoplayIntent = intent.getParcelableExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY_INTENT");
	        			if (autoplayIntent != null)
	        			{
	        				try { autoplayIntent.send(); }
	        				catch (PendingIntent.CanceledException e) {}
	        			}
	        		}
	        		// Computed before the key is removed from the pending set, because afterwards
	        		// isPending would be false and the counter would never be decremented.
	        		boolean mine = active || isPending(key);
	                if (pendingDownloads != null)
	                {
	                    pendingDownloads.remove(key);
	                    if (pendingDownloads.isEmpty())
	                        pendingDownloads = null;
	                }
	                broadcastDownloaded(key, path);
	                // Leave the foreground state once nothing is active
	                if (mine)
	                {
	                    activeDownloads--;
		                if (activeDownloads <= 0)
		                {
		                    activeDownloads = 0;
		                    saveIfChanged();
		                    stopForeground(true);
		                }
	                }
            	}
            	// Update the item in the cache it was downloaded for
            	if (active == false)
            	{
            		path = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.TO_PATH");
	        		if (cacheFilename != null && cacheFilename.length() > 0 &&
	        		key != null && key.length() > 0 &&
	        		path != null && path.length() > 0)
	        		{
	                	// The original broadcast extras are copied first, then the three explicit
	                	// extras overwrite any of the same name.
	                	Intent updater = new Intent("cloud.torviria.ahmadajmi.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
	                    if (intent != null) updater.putExtras(intent.getExtras());
	                    updater.putExtra("cloud.torviria.ahmadajmi.extra.AUDIO_CACHE_FILENAME", cacheFilename);
	                    updater.putExtra("cloud.torviria.ahmadajmi.extra.KEY", key);
	                    updater.putExtra("cloud.torviria.ahmadajmi.extra.PATH", path);
	    				// On API 26 and above ContextCompat uses startForegroundService, so the
	    				// updater has to call startForeground soon after it starts; below that it
	    				// is a plain startService.
	    				ContextCompat.startForegroundService(AudioCacheService.this, updater);
	        		}
	        	}
            }
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS".equals(action))
            {
            	// A file is downloading and notify the progress
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
            	if (key == null || key.length() <= 0)
                    return;
            	if (active == true || AudioCacheService.this.cache.hasEntry(key))
            	{
	            	// Both counts default to 0 when the downloader leaves them out.
	            	long progress = intent.getLongExtra("cloud.torviria.ahmadajmi.extra.PROGRESS_BYTES", 0);
	            	long total = intent.getLongExtra("cloud.torviria.ahmadajmi.extra.TOTAL_BYTES", 0);
					path = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.TO_PATH");
	        		int index = -1;
					String name = "";
	                if (path != null)
	                {
	                    // Takes the last path segment for the notification text. For example,
	                    // "/cache/x/song.mp3" gives "song.mp3"; a path with only backslashes is
	                    // split on the last one; a path with neither separator is used whole; a
	                    // null path leaves "".
	                    index = path.lastIndexOf('/');
	                    if (index < 0) index = path.lastIndexOf('\\');
	                    if (index >= 0) name = path.substring(index + 1);
						else name = path;
	                }
					Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int)total, (int)progress, false)
							.build();
				    // Uses the same id as startForeground, so the progress replaces the foreground
				    // notification instead of adding a second one.
				    notificationManager.notify(R.id.audio_download_notification, notification);
            	}
            }
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.CANCELLED".equals(action))
            {
            	// A file has been cancelled
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
            	if (key == null || key.length() <= 0)
                    return;
            	if (active == true || AudioCacheService.this.cache.hasEntry(key))
            	{
            		AudioCacheService.this.cache.setState(key, CacheItem.CacheState.CANCELLED);
	                // The state is updated for any known key, but the counter is released only for
	                // keys of the current file or keys in the pending set.
	                if (active == true || isPending(key))
	                {
	    				if (pendingDownloads != null)
	    				{
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty())
	                            pendingDownloads = null;
	    				}
	                    // Leave the foreground state once nothing is active
	                    activeDownloads--;
	                    if (activeDownloads <= 0)
	                    {
	                        activeDownloads = 0;
	                        saveIfChanged();
	                        stopForeground(true);
	                    }
	                }
            	}
            }
            if ("cloud.torviria.ahmadajmi.FileDownloader.broadcast.ERROR".equals(action))
            {
            	// An error occurred downloading a key
            	key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
            	if (key == null || key.length() <= 0)
                    return;
            	if (active == true || AudioCacheService.this.cache.hasEntry(key))
            	{
            		AudioCacheService.this.cache.setState(key, CacheItem.CacheState.ERROR);
	                String errorMessage = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.ERROR_MESSAGE");
	                // A non-empty message goes in the FILE extra; otherwise a generic ERROR with
	                // an empty FILE extra is sent.
	                if (errorMessage != null && errorMessage.length() > 0)
	                {
	                    broadcastErrorMessage(errorMessage);
	                }
	                else broadcastError();
	                if (active == true || isPending(key))
	                {
	    				if (pendingDownloads != null)
	    				{
	                        pendingDownloads.remove(key);
	                        if (pendingDownloads.isEmpty())
	                            pendingDownloads = null;
	    				}
	                    // Leave the foreground state once nothing is active
	                    activeDownloads--;
	                    if (activeDownloads <= 0)
	                    {
	                        activeDownloads = 0;
	                        saveIfChanged();
	                        stopForeground(true);
	                    }
	                }
            	}
            }
	    }
	}
	
    /**
     * Handles AudioCacheLoader replies. Plain loads answer startLoader for the current file. Merge
     * loads answer mergeCache: the loaded map absorbs the current entries, becomes current, and
     * its source file is deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
            String filename;
            if ("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.LOADED".equals(action))
        	{
            	// A file has been cached
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
            	if (filename == null || filename.length() <= 0)
            		return;
            	// Set by mergeCache; it marks a load whose result is folded into the current cache
            	// instead of replacing it.
            	boolean merge = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE", false);
            	boolean loaded = false;
            	if (merge)
            	{
            		// This load is only for merging into the current cache
        			if (filename != null && filename.length() > 0 &&
        			!filename.equals(currentFilename))
        			{
        				// The loaded map is looked up in the static registry under its own name;
        				// without it the merge is skipped and nothing is broadcast.
        				AudioCacheMap loadedCache = AudioCacheService.findCache(filename);
        				if (loadedCache != null)
        				{
        		        		loadedCache.removalListener = removalListener;
        		        		loadedCache.statusListener = cacheStatusListener;
        	                    // The in-memory entries are merged into the loaded map so nothing
        	                    // gathered since the last save is lost; the identity check avoids
        	                    // merging a map into itself.
        	                    if (loadedCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null)
        	        				// Load the existing cache in here too
        		    				loadedCache.merge(AudioCacheService.this.cache);
        	                    AudioCacheService.this.cache = loadedCache;
        	                    // Re-registered under the current name, so the next save of the
        	                    // current file writes the combined map. With an empty
        	                    // currentFilename, registerCache ignores the call.
        	                    AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cache);
        				    // Delete the cache file and broadcast a loaded state
        					File file = getFileStreamPath(filename);
        					String path = file.getAbsolutePath();
        					if (file.exists())
        					{
        						// The file is deleted asynchronously and the outcome is not
        						// needed, since the name is marked not found right after.
        						FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
        						{
        							@Override public void onDeleted(boolean status)
        							{
        								// The result of deleting the merged file is ignored
        							}
        						});
        					    fileDeleteTask.execute(path);
        					}
        					// Mark this file not found
        				    markNotFound(AudioCacheService.this, filename);
        					loaded = true;
        	            	// Remove the cache from the list
    		            	if (filename != null && filename.length() > 0 && caches != null)
    				            caches.remove(filename);
        				}
        			}
            	}
            	else if (filename.equals(currentFilename))
            	{
            		// Create a new cache merging with the previous one
            		switchCache(filename, true);
            		if (filename.equals(pendingFilename))
            			pendingFilename = "";
            		loaded = true;
            		loadingFilename = "";
            	}
				if (loaded)
				{
					// Marks the cache as changed, so the next saveIfChanged writes the loaded or
					// merged result.
					lastChangeTime = System.currentTimeMillis();
					// Broadcast that the cached has been loaded
					broadcastLoaded(filename);
				}
        	}
            else if ("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
            	// Check if this is the file we are loading from cache
            	if (filename != null && filename.equals(loadingFilename))
            	{
            		broadcastCancelled(filename);
            		loadingFilename = "";
            	}
            }
            else if ("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
        	{
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
        		boolean merge = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE", false);
        		// A missing merge file is flagged so mergeCache will not ask for it again;
        		// listeners get no error for merge loads.
        		if (merge)
        		{
    				// Mark this file not found
    		        markNotFound(AudioCacheService.this, filename);
        		}
        		else if (filename != null && filename.equals(loadingFilename))
            	{
            		broadcastError();
            		loadingFilename = "";
            	}
        	}
            else if ("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.ERROR".equals(action))
        	{
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
        		boolean merge = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE", false);
        		// Errors of merge loads are not reported; the file stays unflagged, so a later
        		// mergeCache may retry it.
        		if (!merge && filename != null && filename.equals(loadingFilename))
            	{
            		broadcastError();
            		loadingFilename = "";
            	}
        	}
	    }
	}
	
	/**
	 * Handles AudioCacheSaver replies for the file in savingFilename. Every outcome clears
	 * savingFilename, which unblocks startSaver for that name, and starts a waiting load if
	 * pendingFilename holds one.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        String action = intent.getAction();
            String filename;
            if ("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.SAVED".equals(action))
        	{
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
            	if (filename != null && filename.equals(savingFilename))
            	{
					// Changes made while the saver was writing still count as unsaved.
					lastSaveTime = saveStartTime;
			    	broadcastSaved(filename);
                	savingFilename = "";
	                if (pendingFilename != null && pendingFilename.length() > 0)
	                {
	                	startLoader(pendingFilename);
	                    pendingFilename = "";
	                }
            	}
            }
            else if ("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
            	// lastSaveTime is left alone here, so every change made before this save still
            	// counts as unsaved.
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
            	if (filename != null && filename.equals(savingFilename))
            	{
                	// The current cache was not saved
            		broadcastCancelled(filename);
                	savingFilename = "";
	                if (pendingFilename != null && pendingFilename.length() > 0)
	                {
	                	startLoader(pendingFilename);
	                    pendingFilename = "";
	                }
            	}
            }
            else if ("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.ERROR".equals(action))
        	{
            	// As with CANCELLED, the cache stays marked as changed and the next saveIfChanged
            	// retries.
            	filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
            	if (filename != null && filename.equals(savingFilename))
            	{
					// The current cached cannot be saved
            		broadcastError();
                	savingFilename = "";
	                if (pendingFilename != null && pendingFilename.length() > 0)
	                {
	                	startLoader(pendingFilename);
	                    pendingFilename = "";
	                }
            	}
        	}
	    }
	}
	
	/**
	 * Registry shared by all instances and static callers: maps keyed by cache file name, created
	 * lazily as a ConcurrentHashMap. That class rejects null values, which is why registerCache
	 * removes the entry instead of storing null.
	 */
	private static Map<String, AudioCacheMap> caches;
	
	/**
	 * Name of the file the current map belongs to; "" means none has been selected, and startSaver
	 * then refuses to save.
	 */
	private String currentFilename = "";
	/**
	 * Name of a load waiting for the running save to finish; the saver receiver starts it and
	 * resets this to "".
	 */
	private String pendingFilename = "";
	
	/**
	 * Keys this service is waiting on. It is null when empty, and every reader goes through
	 * isPending or a null check.
	 */
	private Set<String> pendingDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the load in progress, or "" when none; startLoader refuses to start a second load
	 * for the same name.
	 */
	private String loadingFilename;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Name of the save in progress, or "" when none; only saver replies for this name are acted
	 * on.
	 */
	private String savingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Optional second listener, called after the STATUS_CHANGE broadcast for each status change.
	 */
	private AudioCacheApi.StatusListener statusListener;
	
	/**
	 * Incremented by showForeground for each download started, decremented when a counted download
	 * ends; at zero the service leaves the foreground and saves.
	 */
	private int activeDownloads;
	/**
	 * Time of the last status change or load. It is compared with lastSaveTime, and both start at
	 * 0, so a new instance counts as unchanged.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Recorded when a save starts and copied into lastSaveTime only when that save succeeds.
	 */
	private long saveStartTime;
	
	/**
	 * The map reports each entry-file removal: success becomes a DELETED broadcast, failure an
	 * ERROR broadcast that carries a formatted message and the key.
	 */
	private AudioCacheMap.EntryRemovalListener removalListener = new AudioCacheMap.EntryRemovalListener()
	{
	    @Override
	    public final void onEntryRemoved(String key, String filepath, boolean removed)
	    {
	        if (removed)
	            broadcastDeleted(key, filepath);
	        else
	            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filepath));
	    }
	};

	/**
	 * Created at construction so accessors work before onCreate; onCreate replaces it only when it
	 * is null or the shared EMPTY map.
	 */
	private AudioCacheMap cache = new AudioCacheMap(defaultCapacity(), removalListener);

	/**
	 * Assigned in onCreate; every broadcast helper and receiver registration needs it.
	 */
	LocalBroadcastManager broadcastManager;
	
	private void addPending(String key)
	{
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
	}
	
	//! Broadcast that a download has completed
	final void broadcastDownloaded(String key, String filepath)
	{
		// The DEFAULT category is added to every outgoing broadcast, so a receiving filter must
		// list that category to match.
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", key); 
		intent.putExtra("cloud.torviria.ahmadajmi.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast a cancel message
	final void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	//! Broadcast that a file is being downloaded
	void broadcastDownloading(String key, String filepath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", key); 
		intent.putExtra("cloud.torviria.ahmadajmi.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast that a file is already in the local storage
	private void broadcastAlreadyCached(String key, String filepath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", key);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// FILE is sent as an empty string, so listeners can tell a generic error from one that
		// names a key or message.
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast an error message; the message is sent in the file extra
	void broadcastErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast an error message
	final void broadcastErrorMessage(String key, String message)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.ERROR_MESSAGE", message);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast that a file/cache has been deleted
	final void broadcastDeleted(String key, String filepath)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", key); 
		intent.putExtra("cloud.torviria.ahmadajmi.extra.TO_PATH", filepath);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast that a file/cache has been loaded
	final void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	//! Broadcast that a file/cache has been saved
	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	final boolean isPending(String key)
	{
			// Null-safe: returns false for a null key or while no download is pending.
			return pendingDownloads != null && key != null && pendingDownloads.contains(key);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
	    // Built once and reused. The channel id "audio_cache" matches the channel created in
	    // onCreate. Callers set the content text each time, otherwise the last text stays.
	    if (notificationBuilder == null)
	    {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
	    }
	    return notificationBuilder;
	}

	private boolean hasChanged()
	{
	    // True only when something changed after the start time of the last successful save.
	    return lastChangeTime > lastSaveTime;
	}
	
	private void saveIfChanged()
	{
	    // Only the current file is saved; with no current file startSaver returns without doing
	    // anything.
	    if (hasChanged())
	    {
	    	startSave(currentFilename);
	    }
	}

    //! Save the cache through the running service, or ask a new one to save it
    static void saveCache(Context context, AudioCacheService service)
    {
        if (service != null)
        {
            service.saveIfChanged();
            return;
        }
        // startService reaches the running instance if one exists. A freshly created instance has
        // both times at 0 and an empty currentFilename, so it writes nothing.
        Intent intent = new Intent("cloud.torviria.ahmadajmi.AudioCache.action.SAVE_CACHE", null,
                context.getApplicationContext(), AudioCacheService.class);
        intent.putExtra("cloud.torviria.ahmadajmi.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    private void showForeground(Notification notification)
    {
        // Each call counts one download; startForeground with the same id only replaces the shown
        // notification.
        activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
    }

    private void startSaver(String filename, AudioCacheMap cache)
    {
    	if (filename == null || filename.length() <= 0 ||
    	cache == null || filename.equals(savingFilename))
    		return;
		// The map is registered under the name before the saver starts, so the saver can find it
		// in the static registry.
		Intent saver = new Intent(this, AudioCacheSaver.class);
		// Set up the cache to be saved
		registerCache(filename, cache);
		saver.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
		savingFilename = filename;
		// Stamped before the saver starts, so changes made while it writes are newer than the time
		// later copied into lastSaveTime.
		saveStartTime = System.currentTimeMillis();
		// Start the actual saving of the cache in the background
		ContextCompat.startForegroundService(this, saver);
    }

    private void startSave(String filename)
    {
    	startSaver(filename, cache);
    }
    
    final void startLoader(String filename)
    {
    	if (filename == null || filename.length() <= 0 ||
    	filename.equals(loadingFilename))
    		return;
		// Uses startService, unlike the saver, which is started as a foreground service.
		Intent loader = new Intent(this, AudioCacheLoader.class);
		loader.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
		loadingFilename = filename;
		// Start loading the cache in the background
		startService(loader);
		// A load started directly settles any wait for the same name.
		if (filename.equals(pendingFilename))
			pendingFilename = "";
    }

    private void switchCache(String filename, boolean merge)
    {
    	// If the registry has no map for the name, a new map is created, registered and loaded;
    	// otherwise the registered map is reused. On LOADED the loader receiver calls this again
    	// with merge true, and a different registered map then absorbs the entries gathered
    	// meanwhile.
    	AudioCacheMap map = AudioCacheService.findCache(filename);
    	if (map == null)
    	{
        	// Create a new cache, keeping the entries collected so far when merging
    	    map = new AudioCacheMap(defaultCapacity(), removalListener);
    	    // Without merge, the new map starts empty; selectCache then relies on the saved file
    	    // for its entries.
    	    if (merge && cache != null)
    	        map.merge(cache);
    	    cache = map;
    		cache.statusListener = cacheStatusListener;
			// Make it available for broadcasting state changes
  		    registerCache(filename, cache);
    	    // Load from the saved cache file
    		startLoader(filename);
    	}
    	else
    	{
        	// A map taken from the registry may still have listeners from another instance, so
        	// this service's listeners are attached.
        	map.removalListener = removalListener;
        	map.statusListener = cacheStatusListener;
            if (merge && cache != null && map != cache)
				// Load the existing cache in here too
			    map.merge(cache);
        	// Swap cache
        	cache = map;
    	}
    	// Set in both branches, so downloads started afterwards carry the new name.
    	currentFilename = filename;
    }

    private static void markNotFound(Context context, String filename)
    {
    	if (filename == null || filename.length() <= 0)
    		return;
        // Flags are stored as "notfound_" plus the file name; apply writes asynchronously, but
        // mergeCache reads the same in-memory preferences at once.
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + filename, true);
        editor.apply();
    }
    
    /**
     * Capacity shared by every map this service creates.
     */
    static int defaultCapacity() { return 1024; }

    private AudioCacheApi.StatusListener cacheStatusListener = new AudioCacheApi.StatusListener()
	{
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state)
		{
			// Stamps the change time first, so hasChanged sees the change even if a listener
			// triggers a save.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("cloud.torviria.ahmadajmi.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state goes out by enum name, and the key in the FILE extra.
			intent.putExtra("cloud.torviria.ahmadajmi.extra.STATUS", state.name());
			intent.putExtra("cloud.torviria.ahmadajmi.extra.FILE", key);
			broadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};

	public static AudioCacheMap findCache(String filename)
	{
		// Returns null for a null or empty name, or before any map has been registered.
		return filename != null && filename.length() > 0 && caches != null ?
			    caches.get(filename) : null;
	}
	
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() <= 0)
    		return;
		if (caches == null)
		    caches = new ConcurrentHashMap<String, AudioCacheMap>();
	    // Passing a null map unregisters the name.
	    if (caches != null)
	    {
	    	if (cache != null)
	    		caches.put(filename, cache);
	        else caches.remove(filename);
	    }
	}

	// --------------------------------------------------------------------------
    // Service overrides
    // --------------------------------------------------------------------------
    
    //! Override from Service
    @Override
	public IBinder onBind(Intent intent)
    {
        // Each bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy()
    {
      	// Receivers are unregistered first so no broadcast reaches a half torn-down instance; the
      	// SAVED reply to the save started below therefore has no receiver here.
      	if (downloaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
    	if (saverReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		savingFilename = "";
    	}
    	if (loaderReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		loadingFilename = "";
    	}
    	if (updaterReceiver != null)
    	{
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
    	saveIfChanged();
    	// Maps left in the static registry outlive the service, so their listeners are detached to
    	// stop them calling into it.
    	if (cache != null)
    	{
	    	cache.statusListener = null;
	    	cache.removalListener = null;
    	}
    	cache = null;
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
    	// Returns START_NOT_STICKY, so after the process is killed the service is not recreated
    	// until a new start command arrives.
    	String action = intent.getAction();
    	if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
			// An empty FILENAME extra falls back to the current file.
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0)
			{
		    	filename = currentFilename;
			}
	    	// Load from the saved cache file
			startLoader(filename);
		}
    	else if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.SAVE_CACHE"))
		{
			String filename = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FILENAME");
			if ((filename == null || filename.length() == 0) &&
					currentFilename != null && currentFilename.length() > 0)
			{
		    	filename = currentFilename;
			}
	    	// Save to the cache file
			boolean onlyIfChanged = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, nothing is written when no status changed since the last save
			// started.
			if (!onlyIfChanged || hasChanged())
				startSave(filename);
		}
    	else if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.START"))
    	{
    		// Do nothing
    	}
    	else if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.SET_ITEM"))
		{
    	}
    	else if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.DOWNLOAD"))
    	{
            String key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
    		boolean overwrite = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.OVERWRITE", false);
    		boolean autoplay = intent.getBooleanExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", false);
            // The PendingIntent travels with the download and is sent by a receiver once the file
            // is stored.
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "cloud.torviria.ahmadajmi.extra.AUTOPLAY_INTENT");
    		enqueueDownload(key, overwrite, autoplay, autoplayIntent);
    	}
    	else if (action.equals("cloud.torviria.ahmadajmi.AudioCache.action.DELETE"))
    	{
            String key = intent.getStringExtra("cloud.torviria.ahmadajmi.extra.FROM_URI");
    		deleteCachedFile(key);
    	}
    	return START_NOT_STICKY;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
		
        broadcastManager = LocalBroadcastManager.getInstance(this);
		
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
        // Notification channels exist only from API 26. It has low importance, is hidden on the
        // lock screen, and has no badge, light or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
        	CharSequence name = getString(R.string.audio_manager_notification_channel);

        	int importance = NotificationManager.IMPORTANCE_LOW;
        	
            NotificationChannel mChannel = new NotificationChannel(
	                "audio_cache",
	                name,
	                importance
	        	);

            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }
        
        // Cache to use for this service instance
        if (cache == null || cache == AudioCacheMap.EMPTY)
        {
    	    cache = new AudioCacheMap(defaultCapacity(), removalListener);
        }
	    cache.statusListener = cacheStatusListener;
  	    
  	    // Download success / error handler
    	if (downloaderReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.PROGRESS");
			filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ahmadajmi.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				broadcastManager.registerReceiver(downloaderReceiver, filter);
    	}
    	
        // Cache save status handler
    	if (saverReceiver == null)
	    {
			IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null)
			{
				broadcastManager.registerReceiver(saverReceiver, filter);
				// Resetting the names lets the first save or load for any file start.
				savingFilename = "";
			}
	    }
    	
    	// Cache load status handler
    	if (loaderReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null)
			{
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
    	}

    	if (updaterReceiver == null)
    	{
			IntentFilter filter = new IntentFilter("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("cloud.torviria.ahmadajmi.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				broadcastManager.registerReceiver(updaterReceiver, filter);
    	}
    }

    @Override
    public void onLowMemory()
    {
    	super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }
    
	// --------------------------------------------------------------------------
	// Cache access methods
    // --------------------------------------------------------------------------
    
	@Override
	public CacheItem.CacheState getState(String key)
	{
		// After onDestroy the map is null and NONE is returned.
		if (cache != null)
		    return cache.getState(key);
		return CacheItem.CacheState.NONE;
	}

	@Override
	public int getProgress(String key)
	{
		if (cache != null)
			return cache.getProgress(key);
		return -1;
	}
	
	public String getCacheDirectory()
	{
		return cache != null ? cache.getDirectory() : "";
	}
    
    /**
     * Returns true when the key is already pending, already cached on disk, or a new download was
     * started, and false for a null map, empty key or no network. Only a started download enters
     * the foreground and the pending set, so each counted download gets one decrement.
     */
    public boolean enqueueDownload(String key, boolean overwrite,
			final boolean autoplay, final PendingIntent autoplayIntent)
    {
        if (isPending(key))
            return true;

        if (cache == null || key == null || key.length() <= 0)
        {
        	return false;
        }
        
        // A map entry that says downloaded but whose file is gone falls through and is downloaded
        // again.
        if (!overwrite && cache.isDownloaded(key))
        {
            String name = cache.getFilePath(key);
            boolean exists = new File(name).exists();
            if (exists)
            {
                // READY plus ALREADY_IN_CACHE lets the caller play the existing file without a
                // download.
                cache.setState(key, CacheItem.CacheState.READY);
                broadcastAlreadyCached(key, name);
                return true;
            }
        }

        // Are we online?
        if (!NetworkChecker.isConnected())
        	return false;
        
        // Only a download that starts enters the foreground, so every call is balanced.
        showForeground(getNotificationBuilder()
                .setContentText("")
                .build());

        // Add to the pending list
        cache.setState(key, CacheItem.CacheState.QUEUED);
		// The cache directory is created if missing before the downloader writes into it.
		File dir = new File(cache.getDirectory());
		dir.mkdirs();
        String name = cache.createFileName(key);
        cache.setFileName(key, name);
		Intent downloader = new Intent(this, FileDownloader.class);
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", key);
        // The path sent as TO_PATH is read from the map after the new file name has been stored.
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.TO_PATH", cache.getFilePath(key));
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.ACCEPT_HEADER", "audio/*");
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY", autoplay);
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null)
            downloader.putExtra("cloud.torviria.ahmadajmi.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The overwrite flag only decides whether an existing file short-circuits above; the
        // downloader is always sent false.
        downloader.putExtra("cloud.torviria.ahmadajmi.extra.OVERWRITE", false);
        ArrayList<String> mimes = new ArrayList<>();
        mimes.add("text/html");
        downloader.putStringArrayListExtra("cloud.torviria.ahmadajmi.extra.UNACCEPTABLE_MIME_TYPES", mimes);
        startService(downloader);
        addPending(key);
	
        return true;
    }

	public boolean download(String key, boolean autoplay)
	{
		return enqueueDownload(key, false, autoplay, null);
	}

	//! Load another saved cache to be merged into the current one
	public final void mergeCache(String filename)
	{
		// Names marked not found, and the current file, are never requested for merging; the
		// result arrives at the loader receiver as a merge load.
		if (filename.length() <= 0)
			return;
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null)
			notFound = prefs.getBoolean("notfound_" + filename, false);
		if (!notFound && !filename.equals(currentFilename))
		{
			Intent loader = new Intent(this, AudioCacheLoader.class);
			loader.putExtra("cloud.torviria.ahmadajmi.extra.FILENAME", filename);
			loader.putExtra("cloud.torviria.ahmadajmi.extra.MERGE_AND_DELETE", true);
			startService(loader);
		}
	}

	//! Make the given cache file the current one, saving the previous one
	public final void selectCache(String filename)
	{
		if (filename.length() <= 0)
			return;
		if (cache != null)
		{
			if (filename.equals(currentFilename))
				return;
			if (currentFilename == null || currentFilename.length() <= 0)
			{
				switchCache(filename, true);
				return;
			}
			registerCache(currentFilename, cache);
			startSave(currentFilename);
		}
		switchCache(filename, false);
	}
	
	public boolean deleteCachedFile(final String from)
	{
		// Returns false, changing nothing, when offline, when the key is empty or not downloaded,
		// or when there is no map.
		if (cache != null && from != null && from.length() > 0 && NetworkChecker.isConnected() &&
		cache.isDownloaded(from))
		{
			final String path = cache.getFilePath(from);
			// Captured so the asynchronous callback updates the map the delete began on, not
			// whatever is current later.
			final AudioCacheMap map = cache;
			if (path != null && path.length() > 0)
			{
				if (new File(path).exists())
				{
					FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override public void onDeleted(boolean status)
						{
							// File and/or cache has been deleted
							if (status)
							{
							    // The map the delete was started for is updated, even if the
							    // service has switched cache or been destroyed since.
							    map.setCached(from, false);
					        	map.setState(from, CacheItem.CacheState.READY);
							    broadcastDeleted(from, path);
							}
							else broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, path));
						}
					});
					fileDeleteTask.execute(path);
				}
				else
				{
			    	// The file is already gone, so the entry is reset at once and no DELETED
			    	// broadcast is sent.
			    	cache.setCached(from, false);
	        		cache.setState(from, CacheItem.CacheState.READY);
				}
			}
			// Also returned when the path is empty, even though nothing was changed then.
			return true;
		}
		return false;
	}

	public void cancelDownload(String from)
	{
        if (cache == null || from == null || from.length() <= 0)
        	return;
    	CacheItem.CacheState state = cache.getState(from);
    	// Only queued or downloading items get a cancel; the downloader's CANCELLED reply then
    	// releases the pending key and foreground slot.
    	if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
    	{
			Intent cancel = new Intent("cloud.torviria.ahmadajmi.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
			cancel.putExtra("cloud.torviria.ahmadajmi.extra.FROM_URI", from);
	        cancel.putExtra("cloud.torviria.ahmadajmi.extra.TIMESTAMP", System.currentTimeMillis());
	        cancel.putExtra("cloud.torviria.ahmadajmi.extra.AUDIO_CACHE_FILENAME", currentFilename);
	        startService(cancel);
    	}
	}

	public CacheItem getItem(String from)
	{
		if (cache != null)
			return cache.getItem(from);
		// Without a map an empty item is returned instead of null.
		return CacheItem.empty();
	}
	
	public boolean hasEntry(String from)
	{
		if (cache != null)
			return cache.hasEntry(from);
		return false;
	}
	
	public boolean isDownloaded(String from)
	{
		if (cache != null)
			return cache.isDownloaded(from);
		return false;
	}
	
	public String getFilePath(String from)
	{
		if (cache != null)
		    return cache.getFilePath(from);
		return "";
	}

	public String getFileName(String from)
	{
		return cache != null ? cache.getFileName(from) : "";
	}

	/**
	 * These setters do nothing once onDestroy has cleared the map.
	 */
	public void setState(String key, CacheItem.CacheState state)
	{
		if (cache != null)
		    cache.setState(key, state);
	}

	public void setProgressState(String key, int progress, CacheItem.CacheState state)
	{
		if (cache != null)
			cache.setProgress(key, progress, state);
	}
	
	public void setProgress(String key, int progress)
	{
		if (cache != null)
			cache.setProgress(key, progress);
	}

	public void setCached(String key, boolean cached)
	{
		if (cache != null)
			cache.setCached(key, cached);
	}
	
}
