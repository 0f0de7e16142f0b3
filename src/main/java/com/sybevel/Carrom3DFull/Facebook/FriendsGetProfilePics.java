/*
 * Caches friends' profile pictures by user id, fetching each one on its own thread the first time
 * it is asked for. When a fetch ends, the adapter given to setListener is told on the main thread
 * to redraw, and its next getInfo call finds the picture.
 */
package com.sybevel.Carrom3DFull.Facebook;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.BaseAdapter;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Friends' profile pictures, loaded in the background; the list is refreshed as each arrives.
 */
public class FriendsGetProfilePics {
	public static class ItemInfo {
		public Bitmap image;
	}

	private final HashMap<String, ItemInfo> items = new HashMap<String, ItemInfo>();
	private final HashSet<String> loading = new HashSet<String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private BaseAdapter listener;

	public void setListener(BaseAdapter adapter) {
		listener = adapter;
	}

	/** The friend's picture once loaded; null while it is loading. */
	public synchronized ItemInfo getInfo(final String uid, final String url) {
		ItemInfo item = items.get(uid);
		// The add fails for an id already being fetched, so repeated calls during redraws start at
		// most one thread per id.
		if (item == null && loading.add(uid)) {
			new Thread(new Runnable() {
				public void run() {
					ItemInfo info = new ItemInfo();
					try (InputStream in = new URL(url).openStream()) {
						info.image = BitmapFactory.decodeStream(in);
					} catch (Exception e) {
						// A failed download or decode still stores an entry, with a null image, so
						// that id is not fetched again.
						info.image = null;
					}
					// Same lock as getInfo, so no caller sees the id as neither loading nor
					// stored.
					synchronized (FriendsGetProfilePics.this) {
						items.put(uid, info);
						loading.remove(uid);
					}
					handler.post(new Runnable() {
						public void run() {
							if (listener != null)
								listener.notifyDataSetChanged();
						}
					});
				}
			}).start();
		}
		return item;
	}
}
