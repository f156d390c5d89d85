/*
 * Singleton image and object cache with three layers. The first is an in-memory map from id to
 * Drawable.ConstantState. The second is a disk cache in the app files directory, whose file names
 * are "<sdf date>#<key>" and whose index maps key to save time. The third is asynchronous loading
 * on a single background thread. loadDrawable starts one task per list position; the task tries
 * the disk cache, then the network, then stores the result in both caches. done() posts the
 * Drawable, or null, through a Handler to the ImageCallback.
 */
package com.fenravo.mozi24.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import com.fenravo.mozi24.Mozi24;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ExternObjectManager {
	
	private final static String TAG = "ExternObjectManager";
	
	/**
	 * With one core thread and one maximum thread, downloads run one at a time in submission
	 * order. KEEP_ALIVE applies only to threads above the core size, and there are none here.
	 */
	private final static int KEEP_ALIVE = 20;
	private final static int CORE_POOL_SIZE = 1;
	private final static int MAXIMUM_POOL_SIZE = 1;
	
	/**
	 * Used in this code only as the monitor guarding imageDownloadTasks.
	 */
	final TypedValue locker = new TypedValue();
	/**
	 * Keyed by id; storing ConstantState lets each lookup build a fresh Drawable sharing the same
	 * bitmap.
	 */
	private final SparseArray<Drawable.ConstantState> softCache = new SparseArray<Drawable.ConstantState>();
	/**
	 * Keyed by list position; an entry exists while that position's download is pending.
	 */
	private final Hashtable<Integer, FutureTask<Drawable>> imageDownloadTasks = new Hashtable<Integer, FutureTask<Drawable>>();
	
	public String refreshTime;
	/**
	 * Null until the first disk-cache call rebuilds it from the existing file names.
	 */
	private Hashtable<String, Date> diskStoreHash;
	/**
	 * Minute precision. SimpleDateFormat is not thread-safe; here it is used only inside this
	 * object's synchronized disk-cache methods.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy.MM.dd-HH:mm");
	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();
	
	private static ExternObjectManager instance = null;
	private static final ThreadFactory threadFactory = new ThreadFactory() {
	    private final AtomicInteger mCount = new AtomicInteger(1);
	
	    public Thread newThread(Runnable r) {
	        return new Thread(r, "ImageAsyncTask #" + mCount.getAndIncrement());
	    }
	};
	
	private static final ThreadPoolExecutor executor =
	        new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
	                TimeUnit.SECONDS, workQueue, threadFactory);
	
	/**
	 * Double-checked creation: the class lock is taken only while instance is still null.
	 */
	public static ExternObjectManager getInstance() {
		if (instance == null) {
			synchronized (ExternObjectManager.class) {
				if (instance == null) {
					instance = new ExternObjectManager();
				}
			}
		}
		return instance;
	}
	
	/**
	 * For a name "D#K", D is parsed with sdf and stored as K→D. K is everything after the first
	 * '#', so keys may contain '#'. A name without '#' makes substring(0, -1) throw, and that file
	 * is skipped.
	 */
	private void buildDiskStoreHash(Context context) {

		diskStoreHash = new Hashtable<String, Date>();
		for (String fileName : context.fileList()) {
			try {
				Date date = sdf.parse(fileName.substring(0, fileName.indexOf('#')));
				diskStoreHash.put(fileName.substring(fileName.indexOf('#') + 1),
						date);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Deletes every file in the files directory, not only cache entries, then empties the index.
	 */
	public void resetDiskCache(Context context) {
		File[] listFiles = context.getFilesDir().listFiles();
		for (File file : listFiles) {
			try {
				if (file.exists()) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		diskStoreHash = new Hashtable<String, Date>();
	}

	public void resetSoftCache() {
		synchronized (softCache) {
			softCache.clear();
		}
	}
	
	/**
	 * isGSM selects PNG, which ignores the quality argument, instead of JPEG at quality 80. The
	 * index changes only after a successful write. Synchronized, as the disk cache methods are:
	 * the download thread and the screens' tasks share the date format and the index.
	 */
	public synchronized void saveObjectInDiskCache(boolean isGSM, boolean isBitmap, final String filename, final Object object,
			final Context context) {
		if (diskStoreHash == null) {
			buildDiskStoreHash(context);
		}

		// The index keeps full precision while the file name keeps minutes. getFromDiskCache
		// rebuilds the name by formatting the stored date, so both agree.
		final Date date = new Date();
		final String formattedDate = sdf.format(date);

		boolean success = false;
		String fullName = formattedDate + "#" + filename;
		if (isBitmap) {
			try (FileOutputStream fos = context.openFileOutput(fullName, Context.MODE_PRIVATE)) {
				if (isGSM) {
					((Bitmap) object).compress(Bitmap.CompressFormat.PNG, 0, fos);
				} else {
					((Bitmap) object).compress(Bitmap.CompressFormat.JPEG, 80, fos);
				}
				success = true;
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
		} else {
			try (FileOutputStream fos = context.openFileOutput(fullName, Context.MODE_PRIVATE)) {
				// Non-bitmap objects use Java serialization. A non-Serializable object throws
				// here, leaves success false and leaves the index unchanged.
				ObjectOutputStream out = new ObjectOutputStream(fos);
				out.writeObject(object);
				out.close();
				success = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (success) {
			diskStoreHash.put(filename, date);
		}
	}
	
	/**
	 * Returns a new Drawable for a cached id, or null.
	 */
	public Drawable getFromSoftCache(int id) {
        Drawable.ConstantState cs;
        synchronized (softCache) {
            cs = softCache.get(id, null);
        }
        if (cs != null) {
            return cs.newDrawable();
        }
        return null;
	}
	
	/**
	 * Returns the absolute path of a fresh entry, or null when the key is unknown or expired.
	 * Example: maxAgeMin 30 and an entry saved 40 minutes ago give expiry = saved + 30, which is
	 * before now. The file and its index entry are then removed and null is returned.
	 */
	public synchronized CharSequence getFromDiskCache(final int maxAgeMin, String filename, Context context) {
		if (diskStoreHash == null) {
			buildDiskStoreHash(context);
		}

		if (diskStoreHash.containsKey(filename)) {
			final Date savedDate = diskStoreHash.get(filename);
			final String formattedSavedDate = sdf.format(savedDate);
			final Calendar expiry = Calendar.getInstance();
			expiry.setTime(savedDate);
			expiry.add(Calendar.MINUTE, maxAgeMin);
			StringBuilder sb = new StringBuilder().append(formattedSavedDate).append('#').append(filename);
			if (expiry.after(Calendar.getInstance())) {
				sb.insert(0, File.separator).insert(0, context.getFilesDir());
				// subSequence on a StringBuilder yields a String, so callers can cast the result
				// to String.
				return sb.subSequence(0, sb.length());
			} else {
				diskStoreHash.remove(filename);
				// deleteFile takes a name relative to the files directory, so the bare name
				// without the directory prefix is used.
				context.deleteFile(sb.toString());
			}
		}
		return null;
	}
	
	/**
	 * cancel(true) interrupts a running task. done() still runs for cancelled tasks and posts null
	 * to their callbacks. Clearing the map lets those positions be requested again.
	 */
	public void cancelAll() {
		try {
			synchronized (locker) {
				for (Map.Entry<Integer, FutureTask<Drawable>> entry : imageDownloadTasks.entrySet()) {
					if (!entry.getValue().isDone()) {
						entry.getValue().cancel(true);
					}
				}
				imageDownloadTasks.clear();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A request for a position that already has a pending task is dropped, and its callback is not
	 * called. Positions key the tasks, while id keys the memory cache.
	 */
	public void loadDrawable(final Context context, final String imageUrl, final int position, final int id,
			boolean isGSM, final ImageCallback imageCallback) {
		Integer tid = position;

		boolean download = false;
		synchronized (locker) {
			download = !imageDownloadTasks.containsKey(tid);
		}
		if (download) {
			downloadDrawable(context, imageUrl, position, id, tid, imageCallback, isGSM);
		}
	}
	
	/**
	 * Runs on the calling thread and keys the disk cache by the raw imageUrl; the async path keys
	 * by Util.getUrlForCache(imageUrl).
	 */
	public Drawable loadSyncDrawable(final Context context, final String imageUrl, final int id, boolean isGSM) {
		Drawable d = null;
		try {
			// A miss or any failure here leaves d null, so the image is fetched below.
			d = Drawable.createFromPath((String) getFromDiskCache(30, imageUrl, context));
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (d == null) {
			// The URL is decoded only for fetching; the undecoded form stays the cache key.
			d = Util.loadImageFromUrl(URLDecoder.decode(imageUrl));
			if (d != null) {
				saveObjectInDiskCache(isGSM, true, imageUrl, ((BitmapDrawable) d).getBitmap(), context);
			}
		}

		if (d != null) {
			synchronized (softCache) {
				softCache.put(id, d.getConstantState());
			}
		}
		return d;
	}
	
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, int position);
	}
	
	private void downloadDrawable(final Context context, final String imageUrl, final int position,
			final int id, final Integer tid, final ImageCallback imageCallback, final boolean isGSM) {
		// Handler() binds to the looper of the thread calling loadDrawable, so imageLoaded runs
		// there; that thread must have a Looper.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, position);
			}
		};

		WorkerRunnable wr = new WorkerRunnable() {
			@Override
			public Drawable call() throws Exception {
				String urlForCache = Util.getUrlForCache(imageUrl);

				// Lowers this worker thread's priority so downloads compete less with the UI.
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				Drawable d = null;
				try {
					d = Drawable.createFromPath((String) getFromDiskCache(30, urlForCache, context));
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (d == null) {
					d = Util.loadImageFromUrl(URLDecoder.decode(imageUrl));
					if (d != null) {
						saveObjectInDiskCache(isGSM, true, urlForCache, ((BitmapDrawable) d).getBitmap(), context);
					}
				}

				if (d != null) {
					synchronized (softCache) {
						softCache.put(id, d.getConstantState());
					}
				}
				// Removing the entry here, before done() posts, lets a new request for the
				// position start another download.
				synchronized (locker) {
					imageDownloadTasks.remove(tid);
				}
				return d;
			}
		};
		// done() runs on success, exception or cancellation. On any failure d stays null, so the
		// callback receives null.
		FutureTask<Drawable> task = new FutureTask<Drawable>(wr) {
			@Override
		        protected void done() {
				Drawable d = null;
				try {
					d = get();
				} catch (InterruptedException e) {
					e.printStackTrace();
		        } catch (ExecutionException e) {
		        	e.printStackTrace();
		        } catch (CancellationException e) {
					if (Mozi24.log) Log.i(TAG, "Task was canceled");
		        } catch (Exception e) {
					e.printStackTrace();
		        } catch (Throwable e) {
					e.printStackTrace();
		        }
				handler.obtainMessage(0, d).sendToTarget();
			}
		};
		// Registering before execute ensures call() cannot remove the entry before it is added.
		// Otherwise a stale entry would block that position for good.
		synchronized (locker) {
			imageDownloadTasks.put(tid, task);
		}
		executor.execute(task);
	}
	
	/**
	 * Callable<Drawable> base type for the worker; it adds no members.
	 */
	private static abstract class WorkerRunnable implements Callable<Drawable> {
	}
}
