package com.fenravo.mozi24.ad;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * An ArrayAdapter whose rows come from list, a copy of the items into which subclasses insert
 * advert markers (position name Strings) at ADV_TOP and ADV_BOTTOM. getItem still reads the
 * items themselves, so callers map a row back to an item index by skipping the markers before it.
 */
public class AdArrayAdapter<T> extends ArrayAdapter<T> {

	public static final int ADV_TOP = 1;
	public static final int ADV_BOTTOM = 6;

	public List<Object> list;

	public AdArrayAdapter(Context context, int resource, List<T> objects) {
		super(context, resource, objects);
		list = new ArrayList<Object>(objects);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	/**
	 * 0 for an advert row, 1 for an item row.
	 */
	@Override
	public int getItemViewType(int position) {
		return list.get(position) instanceof String ? 0 : 1;
	}

	/**
	 * Advert rows are not clickable.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != 0;
	}
}
