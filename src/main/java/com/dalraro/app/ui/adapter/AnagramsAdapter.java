/*
 * Gives a ListView one row per anagram: a thumbnail generated from the anagram and its two
 * strings, read from the list at bind time.
 */
package com.dalraro.app.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalraro.app.R;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.util.Utils;

import java.util.List;

/**
 * Rows of the given list itself, not a copy, so a change to it shows after notifyDataSetChanged.
 * The item id is the position.
 */
public class AnagramsAdapter extends BaseAdapter {

	private Activity activity;
	private List<Anagram> anagrams;

	public AnagramsAdapter(Activity activity, List<Anagram> anagrams) {
		this.activity = activity;
		this.anagrams = anagrams;
	}

	@Override
	public int getCount() {
		return anagrams.size();
	}

	@Override
	public Anagram getItem(int position) {
		return anagrams.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so the ids of later rows shift down by one when an
		// earlier anagram is removed.
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A recycled row is reused as it is, and only a null view is inflated; all three child
		// views are set again on every bind, so nothing of the previous anagram stays.
		if (view == null) {
			view = View.inflate(activity, R.layout.anagram_row, null);
		}
		Anagram anagram = anagrams.get(position);
		((ImageView) view.findViewById(R.id.thumb)).setImageBitmap(Utils.generateImageForAnagram(activity, anagram));
		((TextView) view.findViewById(R.id.text)).setText(anagram.string1);
		((TextView) view.findViewById(R.id.text2)).setText(anagram.string2);
		return view;
	}
}
