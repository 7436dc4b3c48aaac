/*
 * Keeps a map from remote audio URIs to local cached files and drives the work around it by
 * starting downloader, saver, loader and updater services with intents. It then listens for their
 * local broadcasts, and each outcome updates the map, re-broadcasts it as an AudioCache action and
 * adjusts a queued-URI set and an active-download counter, which together control the foreground
 * download notification. Several maps live in a static table keyed by cache file name; one of them
 * is current (cacheMap, currentFile), and downloads are tagged with that name so results can be
 * routed to the right file. Status changes and loads stamp lastChangeTime, so a save only happens
 * when something changed. onCreate must run before the API methods are used, because it creates
 * localBroadcastManager and the current map and registers all four receivers.
 */
package com.mivorio.dev651113.app788390;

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

/**
 * Local api methods:
 *
 * public void queueDownload(final String fromUri)
 * public boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent playIntent)
 * public void cancelDownload(final String fromUri)
 * public void setItemStatus(final String fromUri, CacheItem.CacheState state)
 * public void setItemFlag(final String fromUri, boolean flag)
 * public void setItemProgress(final String fromUri, int progress)
 * public CacheItem getCacheItem(final String fromUri)
 * public boolean isTracked(final String fromUri)
 * public boolean isCached(final String fromUri)
 * public boolean deleteCached(final String fromUri)
 */
public class AudioCacheService extends Service implements AudioCacheApi {
	/**
	 * Handles downloader broadcasts. A result is applied to the current map only when its download
	 * was tagged with currentFile or its URI is tracked in the current map; results for other
	 * files go to the updater.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String downloaderFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.AUDIO_CACHE_FILENAME");
			// download() tags each request with the currentFile of that moment, so inequality here
			// means the current file changed while the download ran. A missing name never counts
			// as current.
			final boolean downloaderIsCurrent = downloaderFilename != null && downloaderFilename.equals(currentFile);
			if ("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
				// Empty or missing URIs are ignored, and so are URIs that belong to neither the
				// current file nor the current map.
				if (fromUri != null && fromUri.length() > 0 && (downloaderIsCurrent || cacheMap.isTracked(fromUri))) {
					final String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.TO_PATH");
					cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
					// The queue is a set, so a URI that download() already queued stays in it
					// once.
					addQueued(fromUri);
					broadcastDownloading(fromUri, toPath);
				}
			}
			if ("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (downloaderIsCurrent || cacheMap.isTracked(fromUri)) {
						final String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.TO_PATH");
						// The flag is set to true and the state to DOWNLOADED; deleteCached
						// reverses both, setting the flag to false and the state to READY.
						cacheMap.setFlag(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Autoplay for a current-file download is fired here; a play intent that
						// was cancelled meanwhile is ignored.
						if (intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false)) {
							PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT");
							if (playIntent != null) {
								try {
									playIntent.send();
								} catch (PendingIntent.CanceledException ignore) {
								}
							}
						}
						// This is computed before removeQueued, which would make isQueued false.
						// The decrement comes after the DOWNLOADED broadcast, so listeners hear of
						// the file before a possible final save and stopForeground.
						boolean wasQueued = downloaderIsCurrent || isQueued(fromUri);
						removeQueued(fromUri);
						broadcastDownloaded(fromUri, toPath);
						if (wasQueued) decrementActive();
					}
					// The download was tagged with a cache file other than the current one. Its
					// result is written into that file through AudioCacheUpdater. This can run in
					// addition to the branch above when the URI is also tracked in the current
					// map; the updater's result then neither plays nor reports it again.
					if (!downloaderIsCurrent) {
						// The path is read again in this scope, because the branch above may not
						// have run.
						final String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.TO_PATH");
						startUpdater(downloaderFilename, fromUri, toPath, intent);
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (downloaderIsCurrent || cacheMap.isTracked(fromUri))) {
					// Missing byte counts default to 0.
					final long progress = intent.getLongExtra("com.mivorio.dev651113.app788390.extra.PROGRESS_BYTES", 0);
					final long maxProgress = intent.getLongExtra("com.mivorio.dev651113.app788390.extra.TOTAL_BYTES", 0);
					final String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.TO_PATH");
					final String toFilename = toPath != null ? getFileName(toPath) : "";

					// The shared builder is reused, so each update replaces the same notification,
					// and the text shows only the last path segment of toPath.
					final Notification notification = getDownloadNotification()
							.setContentText(toFilename)
							.setProgress((int) maxProgress, (int) progress, false)
							.build();
					// The same id as in startForeground, so this updates the foreground
					// notification in place and does not add a second one.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			// The state becomes CANCELLED for any matching URI, but the counter is released only
			// for a URI still in the queue or tagged with the current file, so one download is
			// never released twice.
			if ("com.mivorio.dev651113.app788390.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (downloaderIsCurrent || cacheMap.isTracked(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
					if (downloaderIsCurrent || isQueued(fromUri)) {
						removeQueued(fromUri);
						decrementActive();
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.FileDownloader.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && (downloaderIsCurrent || cacheMap.isTracked(fromUri))) {
					cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
					// A non-empty message travels in the FILE extra here, whereas
					// broadcastErrorMessage puts the message in ERROR_MESSAGE and the URI in FILE.
					final String errorMessage = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent i = new Intent();
						i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.ERROR");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev651113.app788390.extra.FILE", errorMessage);
						localBroadcastManager.sendBroadcast(i);
					} else {
						broadcastError();
					}
					// As with CANCELLED, the queue slot and the counter are released only once per
					// download.
					if (downloaderIsCurrent || isQueued(fromUri)) {
						removeQueued(fromUri);
						decrementActive();
					}
				}
			}
		}
	}

	/**
	 * Reacts only to the outcome of the save in flight, whose name is in saveFilename. Every
	 * outcome clears saveFilename, so a later save of the same file can start, and then starts any
	 * load waiting in pendingLoadFile.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// A SAVED for a name other than saveFilename, for example from an earlier save that
			// was replaced, leaves the timestamps untouched.
			if ("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(saveFilename)) {
					// Only a confirmed save advances lastSaveTime, to the time the save started,
					// so a change made while it ran still counts as unsaved. CANCELLED and ERROR
					// leave the map counted as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(audioCacheFilename);
					saveFilename = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(saveFilename)) {
					broadcastCancelled(audioCacheFilename);
					saveFilename = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(saveFilename)) {
					broadcastError();
					saveFilename = "";
					if (pendingLoadFile != null && pendingLoadFile.length() > 0) {
						loadFile(pendingLoadFile);
						pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader broadcasts. A LOADED with MERGE_AND_DELETE is folded into the current map by
	 * mergeCache; a plain LOADED of the current file finishes the switch that selectFile started.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.MERGE_AND_DELETE", false)) {
						// mergeCache returns false when no map is registered under the name or the
						// name is the current file; in that case nothing is stamped or broadcast.
						if (mergeCache(audioCacheFilename)) {
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(audioCacheFilename);
						}
					} else if (audioCacheFilename.equals(currentFile)) {
						// selectFile looks the name up in the static table again, and with merge
						// true it merges the map in use into the map found there when the two
						// differ, so entries added while the load ran are kept.
						selectFile(audioCacheFilename, true);
						if (audioCacheFilename.equals(pendingLoadFile)) {
							pendingLoadFile = "";
						}
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(audioCacheFilename);
						loadFilename = "";
					} else if (audioCacheFilename.equals(loadFilename)) {
						// Another file became current meanwhile: the loaded map stays registered
						// under its name, and a later load of the file is not taken as running.
						loadFilename = "";
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				if (audioCacheFilename != null && audioCacheFilename.equals(loadFilename)) {
					broadcastCancelled(audioCacheFilename);
					loadFilename = "";
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				// A merge source that does not exist is recorded in preferences, so mergeAndDelete
				// skips it from then on. No error is broadcast for it.
				if (intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, audioCacheFilename);
				} else if (audioCacheFilename != null && audioCacheFilename.equals(loadFilename)) {
					broadcastError();
					loadFilename = "";
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
				// Errors while loading a merge source are silent; only the load named in
				// loadFilename reports an error.
				if (!intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.MERGE_AND_DELETE", false) && audioCacheFilename != null && audioCacheFilename.equals(loadFilename)) {
					broadcastError();
					loadFilename = "";
				}
			}
		}
	}

	/**
	 * Handles the updater, which writes a download result into a cache file that is not current.
	 * Its outcome releases the queue slot and counter that the downloader receiver left open for
	 * such URIs.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					final String toPath = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.PATH");
					// A URI that the current map tracks was played and reported by the downloader's
					// DOWNLOADED already, which took it out of the queue; here it was only written
					// into the other file.
					final boolean reported = !isQueued(fromUri) && isTracked(fromUri);
					if (!reported && intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false)) {
						PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT");
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (PendingIntent.CanceledException ignore) {
							}
						}
					}
					// Still queued means DOWNLOADED did not handle this URI because it was not
					// tracked in the current map, so the bookkeeping ends here: dequeue, report,
					// decrement.
					if (isQueued(fromUri)) {
						removeQueued(fromUri);
						broadcastDownloaded(fromUri, toPath);
						decrementActive();
					} else if (!reported) {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.KEY");
				// A failed or cancelled update releases only a slot that is still held.
				if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
					removeQueued(fromUri);
					decrementActive();
				}
			}
			if ("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.KEY");
				if (fromUri != null && fromUri.length() > 0 && isQueued(fromUri)) {
					removeQueued(fromUri);
					decrementActive();
				}
			}
		}

	}

	/**
	 * Each receiver is set in onCreate and set back to null in onDestroy; null means it is not
	 * registered.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Every result of this service goes out through this manager, and the worker results come in
	 * through it.
	 */
	LocalBroadcastManager localBroadcastManager;

	private NotificationManager notificationManager;
	/**
	 * Built once by getDownloadNotification and changed on each progress update, so it keeps the
	 * last text and progress.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Static, so the registered maps outlive any single instance of the service in the process.
	 * The map is created on the first putCache; until then getCache returns null.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Name of the save in flight, or "" when none runs. startSave will not start a second save of
	 * the same name while it is set.
	 */
	private String saveFilename;
	/**
	 * Name of the load in flight, or "" when none runs; loadFile skips a name that equals it.
	 */
	private String loadFilename;
	/**
	 * URIs whose outcome still owes one decrementActive; null whenever it is empty.
	 */
	private Set<String> queuedUris;

	/**
	 * Start time of the last confirmed save, in milliseconds from System.currentTimeMillis.
	 */
	private long lastSaveTime;
	/**
	 * Start time of the most recently started save; it becomes lastSaveTime only on SAVED.
	 */
	private long saveStartTime;
	/**
	 * Time of the last status change, load or merge; compared with lastSaveTime by
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;

	/**
	 * "" means no file is selected yet; setCurrentFile treats that case by selecting with a merge.
	 */
	private String currentFile = "";
	private String pendingLoadFile = "";

	/**
	 * One count per download started by download(), released once per queued outcome and clamped
	 * at zero.
	 */
	private int activeDownloads;

	private StatusListener listener;

	/**
	 * An empty or null name is ignored, and a null map removes the entry, so putCache("a", null)
	 * unregisters "a".
	 */
	public static void putCache(String filename, AudioCacheMap cacheMap) {
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null) {
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cacheMaps != null) {
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			} else {
				cacheMaps.remove(filename);
			}
		}
	}

	public static AudioCacheMap getCache(String filename) {
		if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}

	/**
	 * The current map. It is null after onDestroy, and the public getters then return false, "" or
	 * an empty item.
	 */
	AudioCacheMap cacheMap;

	/**
	 * Turns the map's delete outcomes into DELETED broadcasts, or into ERROR broadcasts that carry
	 * a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(final String fromUri, final String toPath, final boolean success) {
			if (success) {
				broadcastDeleted(fromUri, toPath);
			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}
	};

	/**
	 * Each status change stamps lastChangeTime, which makes hasUnsavedChanges true, and broadcasts
	 * STATUS_CHANGE with the enum name and the URI before forwarding to the optional listener.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent i = new Intent();
			i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.STATUS_CHANGE");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.mivorio.dev651113.app788390.extra.STATUS", status.name());
			i.putExtra("com.mivorio.dev651113.app788390.extra.FILE", fromUri);
			localBroadcastManager.sendBroadcast(i);
			if (listener != null) {
				listener.onStatusChanged(fromUri, status);
			}
		}
	};

	@Override
	public final void queueDownload(final String fromUri) {
		download(fromUri, false, false, null);
	}

	@Override
	public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// This is checked before the map check, so a URI already queued returns true without a
		// second download being started.
		if (isQueued(fromUri)) return true;

		if (cacheMap != null) {
			if (fromUri != null && fromUri.length() > 0) {
				// Shortcut: an entry whose file still exists at its recorded path is marked READY
				// and reported as ALREADY_IN_CACHE. If the file is gone, the code falls through
				// and downloads again.
				if (!overwrite && cacheMap.contains(fromUri)) {
					final String localPath = cacheMap.getPath(fromUri);
					final File file = new File(localPath);
					if (file.exists()) {
						cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						Intent i = new Intent();
						i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.ALREADY_IN_CACHE");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
						i.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", localPath);
						localBroadcastManager.sendBroadcast(i);
						return true;
					}
				}
				// When caching is not allowed, nothing changes and the method returns false.
				if (CacheSettings.isAllowed()) {
					cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
					final File parentDir = new File(cacheMap.getDirectory());
					// The cache folder is created on demand before a path inside it is handed to
					// the downloader.
					parentDir.mkdirs();
					// The path is made, stored in the map and then read back from the map for the
					// intent, so the downloader writes where the map points.
					String toPath = cacheMap.makePath(fromUri);
					cacheMap.setPath(fromUri, toPath);
					final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
					intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", cacheMap.getPath(fromUri));
					intent.putExtra("com.mivorio.dev651113.app788390.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", autoplay);
					// This tag is what the receivers compare with currentFile when the result
					// comes back.
					intent.putExtra("com.mivorio.dev651113.app788390.extra.AUDIO_CACHE_FILENAME", currentFile);
					intent.putExtra("com.mivorio.dev651113.app788390.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null) {
						intent.putExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT", autoplayIntent);
					}
					// The downloader always gets OVERWRITE false; the overwrite argument only
					// decides whether the cached-file shortcut above is skipped.
					intent.putExtra("com.mivorio.dev651113.app788390.extra.OVERWRITE", false);
					final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.mivorio.dev651113.app788390.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
					Notification notification = getDownloadNotification()
							.setContentText("")
							.build();
					// The counter is raised before startForeground, and the URI is queued after
					// startService, so every download started here holds one count and one queue
					// entry.
					++activeDownloads;
					startForeground(R.id.audio_download_notification, notification);
					startService(intent);
					addQueued(fromUri);
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			final CacheItem.CacheState status = cacheMap.getState(fromUri);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent("com.mivorio.dev651113.app788390.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
				intent.putExtra("com.mivorio.dev651113.app788390.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev651113.app788390.extra.AUDIO_CACHE_FILENAME", currentFile);
				startService(intent);
			}
		}
	}

	@Override
	public final void setItemStatus(final String fromUri, CacheItem.CacheState status) {
		if (cacheMap != null) {
			cacheMap.setState(fromUri, status);
		}
	}

	@Override
	public final void setItemFlag(final String fromUri, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setFlag(fromUri, flag);
		}
	}

	@Override
	public final void setItemProgress(final String fromUri, int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(fromUri, progress);
		}
	}

	@Override
	public final boolean deleteCached(final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (CacheSettings.isAllowed()) {
				if (cacheMap.contains(fromUri)) {
					final String localPath = cacheMap.getPath(fromUri);
					if (localPath != null && localPath.length() > 0) {
						final File file = new File(localPath);
						if (file.exists()) {
							// The callback reads the field cacheMap when the result arrives, so
							// after a file switch it updates the map that is current by then.
							new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
								@Override
								public void onResult(final boolean success) {
									if (success) {
										cacheMap.setFlag(fromUri, false);
										cacheMap.setState(fromUri, CacheItem.CacheState.READY);
										broadcastDeleted(fromUri, localPath);
									} else {
										broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, localPath));
									}
								}
							}).execute(localPath);
							return true;
						} else {
							// The file is already gone, so the entry is reset at once, with no
							// DELETED broadcast.
							cacheMap.setFlag(fromUri, false);
							cacheMap.setState(fromUri, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Uses the "audio_cache" channel that onCreate creates on Android O and later.
	 */
	private NotificationCompat.Builder getDownloadNotification() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * For example, "/a/b/c.mp3" gives "c.mp3" and "x\\y.mp3" gives "y.mp3". A backslash is looked
	 * for only when there is no slash, and a name with neither separator is returned whole.
	 */
	private static String getFileName(final String filename) {
		if (filename == null) return "";
		int slashIndex = filename.lastIndexOf('/');
		if (slashIndex < 0) slashIndex = filename.lastIndexOf('\\');
		return slashIndex >= 0 ? filename.substring(slashIndex + 1) : filename;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// The maps have no Context, so they learn the folder of the cached files from here.
		AudioCacheMap.directory = new File(getFilesDir(), "audio").getAbsolutePath();

		// A missing map or the DEFAULT_MAP sentinel is replaced by a fresh map that reports
		// deletions to this service.
		if (cacheMap == null || (cacheMap == AudioCacheMap.DEFAULT_MAP)) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev651113.app788390.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// saveFilename and loadFilename have no initial value, so they stay null until
				// their receiver is registered here.
				saveFilename = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadFilename = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev651113.app788390.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saveFilename = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadFilename = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// The saver receiver is already gone, so the outcome of this save is not handled by this
		// instance.
		saveCurrent();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.START")) {
		} else if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.SAVE_CACHE")) {
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
			if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					audioCacheFilename = currentFile;
				}
			}
			if (!intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(audioCacheFilename);
			}
		} else if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.LOAD_CACHE")) {
			String audioCacheFilename = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FILENAME");
			if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					audioCacheFilename = currentFile;
				}
			}
			loadFile(audioCacheFilename);
		} else if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.DOWNLOAD")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
			final boolean isOverwrite = intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.OVERWRITE", false);
			final boolean isAutoplay = intent.getBooleanExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY", false);
			final PendingIntent playIntent = intent.getParcelableExtra("com.mivorio.dev651113.app788390.extra.AUTOPLAY_INTENT");
			download(fromUri, isOverwrite, isAutoplay, playIntent);
		} else if (action.equals("com.mivorio.dev651113.app788390.AudioCache.action.DELETE")) {
			final String fromUri = intent.getStringExtra("com.mivorio.dev651113.app788390.extra.FROM_URI");
			deleteCached(fromUri);
		}
		// Not restarted by the system after it is killed.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new LocalBinder around this service, through which clients call the
		// AudioCacheApi methods directly.
		return new LocalBinder<>(AudioCacheService.this);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes Android call onRebind, not onBind, when clients bind again after
		// all of them have unbound.
		return true;
	}

	/**
	 * For example, a change at 1000 and a confirmed save started at 1200 give false, and a further
	 * change at 1300 gives true, even while that save runs. Loads also stamp lastChangeTime, so a freshly loaded file counts as
	 * unsaved.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Saves the current map under currentFile only when there are unsaved changes.
	 */
	private void saveCurrent() {
		if (hasUnsavedChanges()) {
			startSave(currentFile, cacheMap);
		}
	}

	/**
	 * Saves the current map under the given name, which may differ from currentFile.
	 */
	private void saveCache(final String filename) {
		startSave(filename, cacheMap);
	}

	/**
	 * Writes a "notfound_" flag for the file into the private "AudioCacheService" preferences;
	 * mergeAndDelete reads the same key. apply writes asynchronously.
	 */
	private static void markNotFound(final Context context, final String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor e = preferences.edit();
				if (e != null) {
					e.putBoolean("notfound_" + filename, true);
					e.apply();
				}
			}
		}
	}

	final void loadFile(final String filename) {
		// A name equal to loadFilename is skipped, because that load is already running.
		if (filename != null && filename.length() > 0 && !filename.equals(loadFilename)) {
			Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", filename);
			// Set before the loader starts, so the loader receiver can match its outcome.
			loadFilename = filename;
			startService(intent);
			if (filename.equals(pendingLoadFile)) {
				pendingLoadFile = "";
			}
		}
	}

	/**
	 * Registers the map under the file name before starting the saver, so getCache(filename)
	 * returns it. A second save of a name already being saved is skipped, and saveStartTime is
	 * recorded for the SAVED handler.
	 */
	private void startSave(final String filename, final AudioCacheMap cacheToSave) {
		if (filename != null && filename.length() > 0 && cacheToSave != null) {
			if (!filename.equals(saveFilename)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
				putCache(filename, cacheToSave);
				intent.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", filename);
				saveFilename = filename;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(AudioCacheService.this, intent);
			}
		}
	}

	private void startUpdater(final String downloaderCacheFile, final String key, final String path, final Intent downloaderIntent) {
		if (downloaderCacheFile == null || downloaderCacheFile.isEmpty() || key == null || key.isEmpty() || path == null || path.isEmpty())
			return;
		// The downloader's extras are copied, autoplay included, and then the cache file name, KEY
		// and PATH are set over them.
		Intent intent = new Intent("com.mivorio.dev651113.app788390.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
		if (downloaderIntent != null) {
			intent.putExtras(downloaderIntent.getExtras());
		}
		intent.putExtra("com.mivorio.dev651113.app788390.extra.AUDIO_CACHE_FILENAME", downloaderCacheFile);
		intent.putExtra("com.mivorio.dev651113.app788390.extra.KEY", key);
		intent.putExtra("com.mivorio.dev651113.app788390.extra.PATH", path);
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * filename must not be null, and an empty name is ignored. With no current file, the new file
	 * is selected with a merge, so entries gathered so far are kept. Otherwise the old map is
	 * registered and saved under its own name before the new file is selected without a merge.
	 */
	public final void setCurrentFile(final String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFile)) return;
				if (currentFile == null || currentFile.length() <= 0) {
					selectFile(filename, true);
					return;
				}
				putCache(currentFile, cacheMap);
				saveCache(currentFile);
			}
			boolean merge = false;
			selectFile(filename, merge);
		}
	}

	/**
	 * An unknown name gets a new empty map that is registered, made current at once and filled by
	 * a load started here; the LOADED handler then calls this again with merge true. A known map
	 * only gets the listeners attached again.
	 */
	private void selectFile(final String filename, final boolean merge) {
		AudioCacheMap newCacheMap = getCache(filename);
		if (newCacheMap == null) {
			newCacheMap = new AudioCacheMap(deleteListener);
			newCacheMap.statusListener = statusListener;
			putCache(filename, newCacheMap);
			loadFile(filename);
		} else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusListener;

			if (merge) {
				if (cacheMap != null && newCacheMap != cacheMap) {
					newCacheMap.mergeFrom(cacheMap);
				}
			}
		}
		cacheMap = newCacheMap;
		currentFile = filename;
	}

	/**
	 * Merges the current map into the map loaded from filename and makes that map current under
	 * currentFile. It then deletes the source file from the app's private files, marks it not
	 * found and unregisters it, so the file is merged only once.
	 */
	private boolean mergeCache(final String filename) {
		if (filename == null || filename.length() <= 0 || filename.equals(currentFile))
			return false;
		AudioCacheMap fromCache = AudioCacheService.getCache(filename);
		if (fromCache != null) {
			fromCache.deleteListener = deleteListener;
			fromCache.statusListener = statusListener;
			if (fromCache != cacheMap) {
				if (cacheMap != null) {
					fromCache.mergeFrom(cacheMap);
				}
			}
			cacheMap = fromCache;
			AudioCacheService.putCache(currentFile, cacheMap);

			// getFileStreamPath resolves the name in the app's private files folder.
			final File file = getFileStreamPath(filename);
			final String path = file.getAbsolutePath();
			if (file.exists()) {
				new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
					@Override
					public void onResult(final boolean success) {
					}
				}).execute(path);
			}

			// Marked even when the file was already gone, so mergeAndDelete does not try this file
			// again.
			markNotFound(this, filename);

			if (filename != null && filename.length() > 0 && cacheMaps != null) {
				cacheMaps.remove(filename);
			}
			return true;
		}
		return false;
	}

	/**
	 * Loads the given cache file so that it is merged into the current AudioCacheMap and then deleted.
	 * Nothing happens if it is the current file or if it has already been marked as not found.
	 *
	 * @param filename Name of the cache file.
	 */
	public final void mergeAndDelete(final String filename) {
		// filename must not be null. The current file and files already marked not found are
		// skipped.
		if (filename.length() > 0) {
			// The loader is started only for a file that is not the current one and not yet marked
			// as not found; its result comes back through the loader receiver with
			// MERGE_AND_DELETE set.
			boolean isNotFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					isNotFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!isNotFound && !filename.equals(currentFile)) {
				Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", filename);
				intent.putExtra("com.mivorio.dev651113.app788390.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * The set is created lazily, because removeQueued drops it when it becomes empty.
	 */
	private void addQueued(final String fromUri) {
		if (queuedUris == null) {
			queuedUris = new ArraySet<String>();
		}
		queuedUris.add(fromUri);
	}

	private void removeQueued(final String fromUri) {
		if (queuedUris != null) {
			queuedUris.remove(fromUri);
			if (queuedUris.isEmpty()) {
				queuedUris = null;
			}
		}
	}

	final boolean isQueued(final String fromUri) {
		// Safe to call with a null URI or no set at all; both give false.
		return queuedUris != null && fromUri != null && queuedUris.contains(fromUri);
	}

	/**
	 * For example, two downloads raise the count to 2; the first outcome lowers it to 1, and the
	 * second lowers it to 0, which saves unsaved changes and removes the foreground notification.
	 * The count never goes below zero.
	 */
	private void decrementActive() {
		--activeDownloads;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			saveCurrent();
			stopForeground(true);
		}
	}

	/**
	 * Tells whether a URL is tracked in the AudioCacheMap.
	 *
	 * @param fromUri URL whose entry in the AudioCacheMap is to be checked.
	 * @return false if there is no AudioCacheMap.
	 */
	public final boolean isTracked(final String fromUri) {
		final boolean result;
		if (cacheMap != null) {
			result = cacheMap.isTracked(fromUri);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Tells whether a URL is listed in the AudioCacheMap as present in the local cache.
	 *
	 * @param fromUri URL whose entry in the AudioCacheMap is to be checked.
	 * @return false if there is no AudioCacheMap.
	 */
	public final boolean isCached(final String fromUri) {
		final boolean result;
		if (cacheMap != null) {
			result = cacheMap.contains(fromUri);
		} else {
			result = false;
		}
		return result;
	}

	/**
	 * Returns the CacheItem of an entry in the audio cache map.
	 *
	 * @param fromUri Primary key of the entry whose status is queried.
	 * @return An empty CacheItem if there is no AudioCacheMap.
	 */
	@Override
	public final CacheItem getCacheItem(final String fromUri) {
		final CacheItem i;
		if (cacheMap != null) {
			i = cacheMap.getItem(fromUri);
		} else {
			i = CacheItem.empty();
		}
		return i;
	}

	/**
	 * Gets the full local path of a file.
	 *
	 * @param fromUri URL whose entry in the AudioCacheMap is to be checked.
	 * @return Local path of the file, or an empty string if there is no AudioCacheMap.
	 */
	public final String getCachedPath(final String fromUri) {
		final String result;
		if (cacheMap != null) {
			result = cacheMap.getPath(fromUri);
		} else {
			result = "";
		}
		return result;
	}

	/**
	 * Reports a download that has started, with its URI and target path, to listeners of
	 * AudioCache.broadcast.DOWNLOADING.
	 */
	final void broadcastDownloading(final String fromUri, final String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DOWNLOADING");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sent both for current-file downloads and for downloads written into another file by the
	 * updater.
	 */
	final void broadcastDownloaded(final String fromUri, final String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DOWNLOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sent when a cached file was removed, whether by deleteCached or by the map's own delete
	 * listener.
	 */
	final void broadcastDeleted(final String fromUri, final String toPath) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.DELETED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FROM_URI", fromUri);
		i.putExtra("com.mivorio.dev651113.app788390.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Reports a confirmed save of the named cache file.
	 */
	final void broadcastSaved(final String audioCacheFilename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.SAVED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Reports a completed load or a completed merge of the named cache file.
	 */
	final void broadcastLoaded(final String audioCacheFilename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.LOADED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(i);

	}

	/**
	 * Shared by cancelled saves and cancelled loads; listeners tell them apart only by the file
	 * name.
	 */
	final void broadcastCancelled(final String audioCacheFilename) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.CANCELLED");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FILENAME", audioCacheFilename);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * A generic error whose FILE is "" and which has no ERROR_MESSAGE, unlike
	 * broadcastErrorMessage.
	 */
	final void broadcastError() {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FILE", "");
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Carries both the URI or file key and a readable message, as used for failed deletions.
	 */
	final void broadcastErrorMessage(final String key, final String error) {
		Intent i = new Intent();
		i.setAction("com.mivorio.dev651113.app788390.AudioCache.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev651113.app788390.extra.ERROR_MESSAGE", error);
		i.putExtra("com.mivorio.dev651113.app788390.extra.FILE", key);
		localBroadcastManager.sendBroadcast(i);
	}

}
