package com.cydevia.laguseventeen;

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
import android.os.Bundle;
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

public class AudioCacheService extends Service implements AudioCacheApi {

	private NotificationManager notificationManager;

	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Either null or non-empty: every removal sets it back to null once the last URI is gone,
	 * which is why isPending checks for null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Raised once by each showForeground call and lowered when a pending download ends; clamped at
	 * zero, and reaching zero saves the cache and leaves the foreground state.
	 */
	private int activeDownloads;

	private long lastSaveTime;

	private long lastChangeTime;

	private FileDownloaderReceiver downloaderReceiver;

	private AudioCacheSaverReceiver saverReceiver;

	private AudioCacheLoaderReceiver loaderReceiver;

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Empty while no save is running; saver broadcasts for any other filename are ignored.
	 */
	private String savingFileName;

	/**
	 * Empty while no load is running; a second load of the same file is not started while this
	 * holds its name.
	 */
	private String loadingFileName;

	/**
	 * Shared by all instances and null until the first registerCache call; keyed by cache
	 * filename.
	 */
	private static Map<String, AudioCacheMap> caches;

	static int defaultCapacity() {
		return 1024;
	}

	/**
	 * Every call counts as one more active download, so it is made only when a download is
	 * started; the same notification id is reused, so later calls replace the notification.
	 */
	private void showForeground(Notification notification) {
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	final boolean isPending(String sourceUri) {
		return pendingDownloads != null && sourceUri != null && pendingDownloads.contains(sourceUri);
	}

	/**
	 * The filename must not be null, since its length is read first; an empty name always gives
	 * false.
	 */
	static boolean isNotFound(Context context, String filename) {
		boolean isNotFound = false;
		if (filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				isNotFound = prefs.getBoolean("notfound_"+filename, false);
			}
		}
		return isNotFound;
	}


	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putBoolean("notfound_"+filename, true);
					editor.apply();
				}
			}
		}
	}

	LocalBroadcastManager broadcastManager;

	/**
	 * The filename for the audio cache. Used to save and load cache files, and
	 * to keep the various cache maps separated.
	 */
	String currentFilename = "";

	/**
	 * A load held back until the running save finishes; the saver receiver starts it on SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingFilename = "";

	private StatusListener statusListener;

	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.AUDIO_CACHE_FILENAME");
			boolean isCurrent = filename != null && filename.equals(currentFilename);
			if ("com.cydevia.laguseventeen.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
				// Events from another cache file are still handled when the current map already
				// has an entry for the URI; cacheMap is non-null here because onDestroy
				// unregisters this receiver before clearing it.
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.TO_PATH");
					cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
					addPending(from);

					Intent broadcast = new Intent();
					broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.DOWNLOADING");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra("com.cydevia.laguseventeen.extra.FROM_URI", from);
					broadcast.putExtra("com.cydevia.laguseventeen.extra.TO_PATH", path);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			if ("com.cydevia.laguseventeen.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.TO_PATH");

					cacheMap.setFlag(from, true);
					cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

					boolean autoplay = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent onAutoplay = intent.getParcelableExtra("com.cydevia.laguseventeen.extra.AUTOPLAY_INTENT");
						if (onAutoplay != null) {
							try {
								onAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Computed before the URI is removed from pendingDownloads below, because
					// isPending would return false afterwards and the foreground count would never
					// be released.
					boolean cancelForeground =
						isCurrent || isPending(from);
					if (pendingDownloads != null) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}

					broadcastDownloaded(from, path);

					if (cancelForeground) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							// The cache is saved before the notification goes away, so a save only
							// happens once the last running download has ended.
							stopForeground(true);
						}
					}
				}
				// This forwarding also runs when the entry was updated above, as long as the
				// download was started for another cache file; all original extras, including the
				// autoplay ones, are passed on.
				if (!isCurrent) {
					// The download belongs to another cache file; let the updater record it there
					String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.TO_PATH");
					if (filename != null && !filename.isEmpty() && from != null && !from.isEmpty() && path != null && !path.isEmpty()) {
						Intent updater = new Intent("com.cydevia.laguseventeen.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							Bundle extras = intent.getExtras();
							updater.putExtras(extras);
						}
						updater.putExtra("com.cydevia.laguseventeen.extra.AUDIO_CACHE_FILENAME", filename);
						updater.putExtra("com.cydevia.laguseventeen.extra.KEY", from);
						updater.putExtra("com.cydevia.laguseventeen.extra.PATH", path);
						ContextCompat.startForegroundService(AudioCacheService.this, updater);
					}
				}
			} else
			if ("com.cydevia.laguseventeen.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					long bytes = intent.getLongExtra("com.cydevia.laguseventeen.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.cydevia.laguseventeen.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.TO_PATH");
					String message = "";

					// Show only the file name part of the target path
					if (path != null) {
						int slashIndex = path.lastIndexOf('/');
						if (slashIndex < 0) {
							slashIndex = path.lastIndexOf('\\');
						}
						// Only the last path segment is shown, e.g. "/data/cache/a.mp3" gives
						// "a.mp3"; backslashes are tried only when the path has no '/'.
						message = (slashIndex >= 0) ? path.substring(slashIndex + 1) : path;
					}

					Notification notification = getNotificationBuilder()
						.setContentText(message)
						.setProgress(
								(int) totalBytes,
								(int) bytes,
								false
							)
						.build();

					notificationManager.notify(R.id.audio_download_notification, notification);

				}
			} else
			if ("com.cydevia.laguseventeen.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
					boolean cancelForeground = (isCurrent || isPending(from));
					if (cancelForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.cydevia.laguseventeen.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
				if (from != null && from.length() > 0 && (isCurrent || cacheMap.contains(from))) {
					cacheMap.setStatus(from, CacheItem.CacheState.ERROR);
					String message = intent.getStringExtra("com.cydevia.laguseventeen.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						// The downloader's message is passed on with the item's key.
						broadcastErrorMessage(from, message);
					} else {
						broadcastError();
					}
					boolean cancelForeground = (isCurrent || isPending(from));
					if (cancelForeground) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(from);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				// Only the save this service started is acted on; results for any other file are
				// dropped.
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				// Recording the save time is what makes hasChangedSinceSave false again until the
				// next status change.
				lastSaveTime = System.currentTimeMillis();
				Intent broadcast = new Intent();
				broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);

				savingFileName = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					// Cleared after loadCache because loadCache only clears pendingFilename when
					// it matches the name it starts.
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				broadcastCancelled(filename);

				savingFileName = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				if (filename == null || !filename.equals(savingFileName)) {
					return;
				}
				broadcastError();

				savingFileName = "";
				if (pendingFilename != null && pendingFilename.length() > 0) {
					loadCache(pendingFilename);
					pendingFilename = "";
				}
			}
			// The save has ended: a map unloaded while it ran is no longer kept for the saver.
			String saved = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
			if (!saved.equals(currentFilename) && getCache(saved) != cacheMap) {
				registerCache(saved, null);
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				if (filename == null || filename.length() == 0) {
					return;
				}
				boolean merge = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE", false);
				if (merge) {
					if (!filename.equals(currentFilename)) {
						// Take over the loaded cache map, then delete its file...
						AudioCacheMap loadedMap = AudioCacheService.getCache(filename);
                        // Both listeners are attached before the merge, so status changes on the
                        // adopted map reach this service.
                        if (loadedMap != null) {
                            loadedMap.entryListener = mapListener;
                            loadedMap.statusListener = itemListener;

                            // Entries of the map in use are merged into the loaded one, which then
                            // replaces it and is registered under the current filename, so the
                            // loaded file's name can be dropped from the registry.
                            if (loadedMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null) {
                                loadedMap.mergeFrom(AudioCacheService.this.cacheMap);
                            }
                            AudioCacheService.this.cacheMap = loadedMap;
                            AudioCacheService.registerCache(currentFilename, AudioCacheService.this.cacheMap);

							File file = getFileStreamPath(filename);
							String path = file.getAbsolutePath();
							if (file.exists()) {
								new FileDeleter(new FileDeleter.DeleteCallback() {
									@Override
									public void onResult(boolean result) {
									}
								}).execute(path);
							}

							// Mark this file as not found
							markNotFound(AudioCacheService.this, filename);

							// Remove the entry from memory...
							if (filename != null && filename.length() > 0) {
								if (caches != null) {
									// Only the old name is removed; the same map object stays
									// registered under currentFilename by the registerCache call above.
									caches.remove(filename);
								}
							}

							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
				} else {
					// A plain load is applied only when it is for the current file; loads
					// finishing for any other name are not applied, but end the loading state.
					if (filename.equals(currentFilename)) {
						// Adopts the map registered under this name and merges in the entries
						// collected while the load was running.
						switchCache(filename, true);
						if (filename.equals(pendingFilename)) {
							pendingFilename = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
                    }
					if (filename.equals(loadingFileName)) loadingFileName = "";
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				if (filename != null && filename.equals(loadingFileName)) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				// Nothing is loaded in this case...
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE", false);
				// With merge a missing file is only recorded, with no broadcast and without
				// clearing loadingFileName.
				if (merge) {
					markNotFound(AudioCacheService.this, filename);
				} else {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Nothing is loaded in this case...
				String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
				boolean merge = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.MERGE_AND_DELETE", false);
				// Loader errors during a merge are ignored completely.
				if (!merge) {
					if (filename != null && filename.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.KEY");
				if (from != null && from.length() > 0) {

					String path = intent.getStringExtra("com.cydevia.laguseventeen.extra.PATH");

					boolean autoplay = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent onAutoplay = intent.getParcelableExtra("com.cydevia.laguseventeen.extra.AUTOPLAY_INTENT");
						if (onAutoplay != null) {
							// A cancelled PendingIntent is skipped silently; the download is still
							// broadcast below.
							try {
								onAutoplay.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}

					// Only a download counted in pendingDownloads releases the foreground count;
					// otherwise the result is only broadcast.
					if (isPending(from)) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						broadcastDownloaded(from, path);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(from, path);
					}
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isPending(from)) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else
			if ("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.KEY");
				if (from != null && from.length() > 0) {
					if (isPending(from)) {
						pendingDownloads.remove(from);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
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
	 * A null map removes the registration; null or empty filenames are ignored, since
	 * ConcurrentHashMap takes no null key.
	 */
	public static void registerCache(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0) {
			if (caches == null) {
				caches = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (caches != null) {
				if (map != null) {
					caches.put(filename, map);
				} else {
					caches.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty filename, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getCache(String filename) {
		AudioCacheMap map;
		if (filename == null || filename.length() == 0) {
			map = null;
		} else
		if (caches != null) {
			map = caches.get(filename);
		} else {
			map = null;
		}
		return map;
	}

	/**
	 * Start an audio cache saver service, to save the cache map to a file.
	 *
	 * @param filename the filename to save the cache to
	 * @param cacheMap the cache data to save
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		// Skipped while a save of the same file is already running.
		if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The intent carries only the filename, so the map is registered first and the saver
			// finds it under that name.
			registerCache(filename, cacheMap);
			intent.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
			savingFileName = filename;
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Start an audio cache loader service, to load the cache map from a file.
	 *
	 * @param filename the filename to load the cache from
	 */
	final void loadCache(String filename) {
		// Skipped while the same file is already loading; loadingFileName is cleared by the loader
		// receiver.
		if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
			loadingFileName = filename;
			startService(intent);
			if (filename.equals(pendingFilename)) {
				pendingFilename = "";
			}
		}
	}

	/**
	 * Drop the map of a cache file from this service and from the registry. While its save is
	 * running the map stays registered, since the saver looks it up there by name; the saver
	 * receiver drops it once that save ends.
	 */
	void unloadCache(String filename) {
		if (filename != null && filename.equals(currentFilename)) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
			cacheMap.statusListener = itemListener;
			currentFilename = "";
		}
		if (filename != null && !filename.equals(savingFileName)) {
			registerCache(filename, null);
		}
	}

	private boolean hasChangedSinceSave() {
		// Both are wall-clock milliseconds; equal values count as unchanged.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			System.currentTimeMillis();
			startSaver(currentFilename, cacheMap);
		}
	}

	private void addPending(String sourceUri) {
		// ArraySet ignores a URI that is already present, so adding it again from the DOWNLOADING
		// broadcast is harmless.
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(sourceUri);
	}

	/**
	 * Get the notification builder.
	 *
	 * @return the downloader notification builder
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			// The channel id must match the one created in onCreate; the builder is shared, so
			// each caller sets its own content text.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean result) {
			if (result) {
                AudioCacheService.this.broadcastDeleted(key, path);
            } else {
                AudioCacheService.this.broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
            }
		}
	};

	private AudioCacheApi.StatusListener itemListener = new AudioCacheApi.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState newState) {
			// Any item status change marks the cache as changed, so the next saveIfChanged writes
			// it out.
			lastChangeTime = System.currentTimeMillis();
			Intent broadcast = new Intent();
			broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.STATUS_CHANGE");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra("com.cydevia.laguseventeen.extra.STATUS", newState.name());
            broadcast.putExtra("com.cydevia.laguseventeen.extra.FILE", key);
			broadcastManager.sendBroadcast(broadcast);

			if (statusListener != null) {
				statusListener.onStatusChanged(key, newState);
			}
		}
	};

	final void saveCache(String filename) {
		startSaver(filename, cacheMap);
	}

	@Override
	public void setItemStatus(String key, CacheItem.CacheState newState) {
		if (cacheMap != null) {
			cacheMap.setStatus(key, newState);
		}
	}

	@Override
	public void setItemStatusProgress(String key, int progress, CacheItem.CacheState newState) {
		if (cacheMap != null) {
			cacheMap.setStatusProgress(key, progress, newState);
		}
	}

	@Override
	public void setItemFlag(String key, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(key, flag);
		}
	}

	@Override
	public void setItemSize(String key, int size) {
		if (cacheMap != null) {
			cacheMap.setSize(key, size);
		}
	}

	/**
	 * This keeps track of the current cache data.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);

	/**
	 * Switch the cache map to use a new filename.
	 * @param filename the cache to switch to
	 * @param merge whether to merge the current entries into an existing cache
	 */
	void switchCache(String filename, boolean merge) {
		// When no map is registered under the name, an empty one is registered and a load started;
		// otherwise the registered map is adopted, and with merge it takes in the entries of the
		// map in use.
		AudioCacheMap registeredMap = AudioCacheService.getCache(filename);
		if (registeredMap == null) {
			this.cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
			this.cacheMap.statusListener = itemListener;
            AudioCacheService.registerCache(filename, this.cacheMap);
			loadCache(filename);
		} else {
			registeredMap.entryListener = mapListener;
			registeredMap.statusListener = itemListener;

			if (merge) {
				// Make sure to carry the old cache entries over to
				// the new cache...
				if (this.cacheMap != null && this.cacheMap != registeredMap) {
					registeredMap.mergeFrom(this.cacheMap);
				}
			}

			this.cacheMap = registeredMap;
		}

		// Set in both branches, so later download broadcasts carrying this filename count as
		// current.
		this.currentFilename = filename;

	}

	/**
	 * Download an audio file to the cache. If the audio file has already
	 * been downloaded, the file still exists and {@code forceDownload} is
	 * false, the existing file is reported instead.
	 *
	 * @param sourceUri the URI of the audio file to download
	 * @param forceDownload true to download even if the target file exists
	 * @param autoplay true if the item should start playing after it is downloaded
	 * @param onAutoplay a {@link PendingIntent} to send once if the {@code autoplay} is true
	 * @return true if the download is running or was started, or the file is
	 * already in the cache, or false if the download could not be started.
	 */
	public boolean download(String sourceUri, boolean forceDownload, boolean autoplay, PendingIntent onAutoplay) {
		boolean result = false;
		// The single-pass loop lets each check leave early with break.
		do {
			// A download for this URI is already running
			if (isPending(sourceUri)) {
				result = true;
				break;
			}

			if (cacheMap == null || sourceUri == null || sourceUri.length() == 0) {
				break;
			}

			// With forceDownload the existing file is ignored; a recorded file whose path no
			// longer exists is downloaded again.
			if (!forceDownload && cacheMap.hasFile(sourceUri)) {
				String path = cacheMap.getPath(sourceUri);
				File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(sourceUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(sourceUri, path);
					result = true;
					break;
				}
			}

			if (!DownloadPolicy.isAllowed()) {
				break;
			}

			cacheMap.setStatus(sourceUri, CacheItem.CacheState.QUEUED);

			File cacheDir = new File(cacheMap.getDirectory());
			cacheDir.mkdirs();

			String filename = cacheMap.createFilename(sourceUri);
			// The generated name is stored first and then read back with getPath, so the
			// downloader gets the path exactly as the map records it.
			cacheMap.setPath(sourceUri, filename);

			// Show the notification for the duration of all running downloads...
			Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
			showForeground(notification);

			// Start a download service...
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.cydevia.laguseventeen.extra.FROM_URI", sourceUri);
			intent.putExtra("com.cydevia.laguseventeen.extra.TO_PATH", cacheMap.getPath(sourceUri));
			intent.putExtra("com.cydevia.laguseventeen.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", autoplay);
			intent.putExtra("com.cydevia.laguseventeen.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.cydevia.laguseventeen.extra.TIMESTAMP", System.currentTimeMillis());

			if (onAutoplay != null) {
				intent.putExtra("com.cydevia.laguseventeen.extra.AUTOPLAY_INTENT", onAutoplay);
			}

			// Always false; forceDownload only skips the cache check above.
			intent.putExtra("com.cydevia.laguseventeen.extra.OVERWRITE", false);

			ArrayList<String> mimeTypes = new ArrayList<String>();
			// Responses of type text/html are marked as unacceptable for the downloader.
			mimeTypes.add("text/html");

			intent.putStringArrayListExtra("com.cydevia.laguseventeen.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

			startService(intent);
			// Recorded only after the downloader has been started.
			addPending(sourceUri);
			result = true;

		} while (false);
		return result;
	}

	/**
	 * Download an item with the default options.
	 *
	 * @param sourceUri the URI of the object to download
	 * @return the result of {@link #download(String, boolean, boolean, PendingIntent)}
	 */
	public boolean enqueueDownload(String sourceUri) {
		return download(sourceUri, false, false, null);
	}

	/**
	 * Delete a cached file and clear the downloaded flag for that item in
	 * the cache map.
	 * @param sourceUri the key for the entry to delete
	 * @return true if the delete has been processed, or false if there is no
	 * cached file for the key or the delete is not allowed.
	 */
	public boolean deleteCached(final String sourceUri) {
		// Returns true once the delete is handled, including when the path is empty or the file is
		// already gone.
		boolean result = false;
		do {
			if (cacheMap == null || sourceUri == null || sourceUri.length() == 0) {
				break;
			}

			if (!DownloadPolicy.isAllowed()) {
				break;
			}

			if (!cacheMap.hasFile(sourceUri)) {
				break;
			}

			final String path = cacheMap.getPath(sourceUri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					// The callback runs when the delete completes; only a successful delete clears
					// the downloaded flag and broadcasts DELETED.
					new FileDeleter(new FileDeleter.DeleteCallback() {
						@Override
						public void onResult(boolean result) {
							if (result) {
                                cacheMap.setFlag(sourceUri, false);
                                cacheMap.setStatus(sourceUri, CacheItem.CacheState.READY);
								broadcastDeleted(sourceUri, path);
							} else {
								broadcastErrorMessage(sourceUri, getString(R.string.unable_to_delete_file, path));
							}
						}
					}).execute(path);
				} else {
                    // The file is already gone, so the entry is reset at once and nothing is
                    // broadcast.
                    cacheMap.setFlag(sourceUri, false);
                    cacheMap.setStatus(sourceUri, CacheItem.CacheState.READY);
                }
			}

			result = true;
		} while (false);
		return result;
	}

	/**
	 * This broadcasts a simple notification that an item with the given key
	 * has been deleted. This method is called by the cache map whenever an
	 * item has been deleted.
	 *
	 * @param sourceUri the key of the deleted item.
	 * @param path the path of the deleted file
	 */
	void broadcastDeleted(String sourceUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.DELETED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FROM_URI", sourceUri);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that an item with the given key
	 * has been downloaded.
	 *
	 * @param sourceUri the key of the downloaded item.
	 * @param path the path of the downloaded file
	 */
	void broadcastDownloaded(String sourceUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.DOWNLOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FROM_URI", sourceUri);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that an item with the given key
	 * is already in the cache, so no download was started.
	 *
	 * @param sourceUri the key of the cached item
	 * @param path the path of the cached file
	 */
	void broadcastAlreadyInCache(String sourceUri, String path) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FROM_URI", sourceUri);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.TO_PATH", path);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that saving or loading the cache
	 * has been cancelled.
	 *
	 * @param filename the name of the file containing the cache map
	 */
	void broadcastCancelled(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.CANCELLED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that an error has occurred
	 * while working with the audio cache.
	 */
	void broadcastError() {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that an error has occurred
	 * while working with the audio cache, along with a file associated
	 * with it (e.g., as from the file deleter).
	 *
	 * @param key the key of the item the error belongs to
	 * @param errorMessage the error message describing the error that occurred
	 */
	void broadcastErrorMessage(String key, String errorMessage) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.cydevia.laguseventeen.extra.ERROR_MESSAGE", errorMessage);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FILE", key);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * This broadcasts a simple notification that the cache has been loaded.
	 * This method is called when the loader has finished loading the cache file.
	 *
	 * @param filename the name of the file containing the cache map loaded
	 */
	void broadcastLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.cydevia.laguseventeen.AudioCache.broadcast.LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.cydevia.laguseventeen.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Get the directory of the current cache.
	 *
	 * @return the cache directory, or an empty string if there is no cache map
	 */
	public String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Check if the cache map has an entry for the URI.
	 *
	 * @param uri the key or URI of the file
	 * @return true if there is an entry, or false if not or there is no cache map
	 */
	public boolean isReady(String uri) {
		boolean result;
		if (cacheMap != null) {
			result = cacheMap.contains(uri);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Check if an audio file has been downloaded into the cache.
	 *
	 * @param uri the key or URI of the file to check
	 * @return true if the cache map has a file for the URI, or false if not
	 * or there is no cache map
	 */
	public boolean isFileCached(String uri) {
		boolean result;

		if (cacheMap != null) {
			result = cacheMap.hasFile(uri);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Get the path of the cached file for the URI.
	 * @param uri the key or URI of the file
	 * @return the path of the cached audio file, or an empty string if there
	 * is no cache map for the service
	 */
	public String getFilePath(String uri) {
		String path;

		if (cacheMap != null) {
			path = cacheMap.getPath(uri);
		} else {
			path = "";
		}

		return path;
	}

	/**
	 * Get the file name of the cached file for the URI.
	 * @param uri the key or URI of the file
	 * @return the file name, or an empty string if there is no cache map
	 */
	public String getFileName(String uri) {
		if (cacheMap != null) {
			return cacheMap.getFileName(uri);
		}
		return "";
	}

	@Override
	public CacheItem getItem(String uri) {
		CacheItem result;
		if (cacheMap != null) {
			result = cacheMap.getItem(uri);
		} else {
			result = CacheItem.empty();
		}
		return result;
	}


	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

		// Create the notification channel...
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String name = getString(R.string.audio_manager_notification_channel);
			int importance = NotificationManager.IMPORTANCE_LOW;
			// IMPORTANCE_LOW keeps the download notification silent; the id must match the one
			// used by getNotificationBuilder.
			NotificationChannel channel = new NotificationChannel("audio_cache", name, importance);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// onDestroy sets cacheMap to null, so a map is created here when there is none.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(AudioCacheService.defaultCapacity(), mapListener);
		}
		// The field initializer sets only the entry listener, so the status listener is attached
		// here.
		cacheMap.statusListener = itemListener;

		if (downloaderReceiver == null) {
			IntentFilter downloadFilter;

			downloadFilter = new IntentFilter("com.cydevia.laguseventeen.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.cydevia.laguseventeen.FileDownloader.broadcast.DOWNLOADING");
			downloadFilter.addAction("com.cydevia.laguseventeen.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.cydevia.laguseventeen.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.cydevia.laguseventeen.FileDownloader.broadcast.ERROR");

			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, downloadFilter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter saverFilter;
			saverFilter = new IntentFilter("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.cydevia.laguseventeen.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// No save can be in progress for a new receiver, so any earlier name is dropped.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter loaderFilter;
			loaderFilter = new IntentFilter("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.cydevia.laguseventeen.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter;

			filter = new IntentFilter("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.cydevia.laguseventeen.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Receivers are removed first, so saver results for this save no longer reach this
		// instance.
		saveIfChanged();

		if (cacheMap != null) {
			// The map may still be held by the static registry, so its listeners are detached from
			// this service.
			cacheMap.statusListener = null;
			cacheMap.entryListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<AudioCacheService>(this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when clients bind again.
		return true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = intent.getAction();

		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.START")) {
			// Starting the service needs no further work
		} else
		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFilename;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.ONLY_IF_CHANGED", false);
			if (onlyIfChanged) {
				if (hasChangedSinceSave()) {
					saveCache(filename);
				}
			} else {
				saveCache(filename);
			}
		} else
		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.cydevia.laguseventeen.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				filename = currentFilename;
			}
			loadCache(filename);
		} else
		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.SET_ITEM")) {
			// This action is accepted but not handled
		} else
		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.DOWNLOAD")) {
			String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
			boolean forceDownload = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.cydevia.laguseventeen.extra.AUTOPLAY", false);
			PendingIntent onAutoplay = intent.getParcelableExtra("com.cydevia.laguseventeen.extra.AUTOPLAY_INTENT");
			download(from, forceDownload, autoplay, onAutoplay);
		} else
		if (action.equals("com.cydevia.laguseventeen.AudioCache.action.DELETE")) {
			String from = intent.getStringExtra("com.cydevia.laguseventeen.extra.FROM_URI");
			deleteCached(from);
		}

		// The service is not recreated after being killed unless new start intents arrive.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
}
