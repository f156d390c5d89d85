/*
 * Singleton store that holds a FIFO queue of NotificationParent entries and, per parent class, a
 * FIFO queue of NotificationData. The constructor restores both from private SharedPreferences.
 * queue and both dequeue methods rewrite the whole state after each change, as Java-serialized
 * bytes in Base64. A caller polls a parent first and then polls the data queue keyed by that
 * parent's clazz.
 */
package com.fenravo.mozi24.spns;

import android.content.Context;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class NotificationManager
{
	private static final String PREFS_NAME = NotificationManager.class.getSimpleName() + "Preferences";
	private static final String KEY_DATA = NotificationManager.class.getSimpleName() + "Data";
	
	/**
	 * Created on the first getInstance call; later calls ignore their context argument.
	 */
	private static NotificationManager instance;
	
	private Queue<NotificationParent> mNotificationParents;
	private HashMap<Class<?>, Queue<NotificationData>> mNotificationData;

	public static NotificationManager getInstance(Context context) {
		if (instance == null) {
			instance = new NotificationManager(context);
		}
		return instance;
	}
	
	private NotificationManager(Context context) {
		loadQueue(context);

		// loadQueue leaves a field null when nothing was stored or reading failed, so empty
		// collections are created here.
		if (mNotificationParents == null) {
			mNotificationParents = new LinkedList<NotificationParent>();
		}
		if (mNotificationData == null) {
			mNotificationData = new HashMap<Class<?>, Queue<NotificationData>>();
		}
	}

	/**
	 * Each call adds one parent and one data item, so a class appears in the parent queue once per
	 * queued item. Its data queue grows in step.
	 */
	public void queue(Context context, NotificationParent parent, NotificationData data) {
		mNotificationParents.add(parent);
		if (!mNotificationData.containsKey(parent.clazz)) {
			mNotificationData.put(parent.clazz, new LinkedList<NotificationData>());
		}
		mNotificationData.get(parent.clazz).add(data);
		saveQueue(context);
	}

	@SuppressWarnings("unchecked")
	private synchronized void loadQueue(Context context) {
		try {
			// Read order must match saveQueue's write order: parent queue first, then the data
			// map.
			String s = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(KEY_DATA, null);
			// A missing or empty stored string leaves both fields untouched.
			if (TextUtils.isEmpty(s)) {
				return;
			}
			ByteArrayInputStream bais = new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT));
			ObjectInputStream ois = new ObjectInputStream(bais);

			mNotificationParents = (Queue<NotificationParent>) ois.readObject();
			mNotificationData = (HashMap<Class<?>, Queue<NotificationData>>) ois.readObject();
		} catch (Exception e) {
			Log.e("", "", e);
		}
	}
	
	private synchronized void saveQueue(Context context) {
		ByteArrayOutputStream baos = null;
		ObjectOutputStream oos = null;
		try {
			baos = new ByteArrayOutputStream();
			oos = new ObjectOutputStream(baos);
			
			oos.writeObject(mNotificationParents);
			oos.writeObject(mNotificationData);
		} catch (Exception e) {
			Log.e("", "", e);
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (Exception e) {
					Log.e("", "", e);
				}
			}
		}
		// The bytes are taken only after the object stream is closed, because close flushes its
		// buffered output into baos.
		if (baos != null) {
			try {
				Editor edit = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
				// serialized bytes are binary, so they are stored as Base64 text
				edit.putString(KEY_DATA, Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
				// apply updates the in-memory preferences at once and writes to disk in the
				// background.
				edit.apply();
			} catch (Exception e) {
				Log.e("", "", e);
			}
		}
	}
	
	/**
	 * Returns null when the parent queue is empty; the state is saved even then.
	 */
	public NotificationParent dequeue(Context context) {
		NotificationParent parent = mNotificationParents.poll();
		saveQueue(context);
		return parent;
	}

	/**
	 * Returns null for a class never queued or for an empty queue.
	 */
	public NotificationData dequeue(Context context, Class<?> parentClass) {
		NotificationData data = null;
		if (mNotificationData.containsKey(parentClass)) {
			data = mNotificationData.get(parentClass).poll();
		}
		saveQueue(context);
		return data;
	}

	public static class NotificationParent implements Serializable {
		/**
		 * Stored bytes carry this UID; a mismatch makes readObject throw in loadQueue, which then
		 * starts with empty queues.
		 */
		private static final long serialVersionUID = -8707763698301102758L;
		
		public static final String EXTRA_TAG = "NotificationData::Tag";
		
		public Class<?> clazz;
		public String tag;
		
		@Override
		public boolean equals(Object o) {
			// Parents are equal when their clazz values are equal; tag is ignored.
			if (o instanceof NotificationParent) {
				return clazz.equals(((NotificationParent) o).clazz);
			}
			return super.equals(o);
		}
	}
	
	public static class NotificationData implements Serializable {
		private static final long serialVersionUID = 4551821082610641274L;

		public String url;
		public String type;
		public String sign;

		@Override
		public boolean equals(Object o) {
			if (o instanceof NotificationData) {
				// URLs compare ignoring case; type and sign are ignored.
				return url.equalsIgnoreCase(((NotificationData) o).url);
			}
			return super.equals(o);
		}
	}

	/**
	 * Reads the default shared preferences, not PREFS_NAME; value is returned when the key is
	 * absent.
	 */
	public boolean isChecked(Context context, String key, boolean value) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, value);
	}
}
