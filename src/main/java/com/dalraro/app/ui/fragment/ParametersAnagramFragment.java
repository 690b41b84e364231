package com.dalraro.app.ui.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Editor for an anagram's animation settings, split into an animation tab and a style tab. Each
 * change is written into the fragment's own copy of the anagram and passed to the callback at
 * once.
 */
public class ParametersAnagramFragment extends SherlockFragment implements View.OnClickListener {

	// subclass from onClickListener to add listeners to style tab buttons
	private class ClickListener implements View.OnClickListener {
		public static final int TYPE_TILE = 0;
		public static final int TYPE_BACKGROUND = 1;
		public static final int TYPE_FONT = 2;
		private Map<String, View> items;
		private String selected;
		private int type;

		private ClickListener(Map<String, View> items, String selected, int type) {
			this.items = items;
			this.selected = selected;
			this.type = type;
		}

		@Override
		public void onClick(View v) {
			// The tag holds the option name set when the list was filled.
			String name = (String)v.getTag();

			// The previous choice is re-enabled before the new one is disabled. selected must name
			// an option present in items.
			items.get(selected).setEnabled(true);
			items.get(name).setEnabled(false);
			selected = name;

			// depending of the type the attributes of the anagram will be setted
			switch (type) {
			case ClickListener.TYPE_TILE:
				anagram.animationConfig.tileType = name;
				callback.updateAnagram(anagram);
				break;
			case ClickListener.TYPE_BACKGROUND:
				anagram.animationConfig.backgroundType = name;
				callback.updateAnagram(anagram);
				break;
			case ClickListener.TYPE_FONT:
				anagram.animationConfig.fontName = name;
				callback.updateAnagram(anagram);
				break;
			}
		}
	}

	public interface AnagramPreferencesCallback {
		public void updateAnagram(Anagram anagram);
	}

	private Anagram anagram;
	/**
	 * Must be set with setCallback before any option is clicked, because every change calls it.
	 */
	private AnagramPreferencesCallback callback = null;
	// animation tabs
	private View animationTab;
	private View styleTab;
	// tab contents
	private View animationTabContent;
	private View styleTabContent;
	// animation controls
	private View[] animationButton;
	// style controls
	private Map<String, View> tiles;
	private Map<String, View> backgrounds;
	private Map<String, View> fonts;
	// click listener to change parameters in style tabs
	private ClickListener tileClickListener;
	private ClickListener backgroundClickListener;
	private ClickListener fontClickListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment works on its own copy decoded from the "anagram" argument. The caller only
		// sees changes through the callback.
		anagram = new Gson().fromJson(getArguments().getString("anagram"), Anagram.class);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.params_anagram_fragment, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		animationTab = view.findViewById(R.id.animation_tab);
		animationTab.setOnClickListener(this);
		animationTabContent = view.findViewById(R.id.animation_tab_content);
		styleTab = view.findViewById(R.id.style_tab);
		styleTab.setOnClickListener(this);
		styleTabContent = view.findViewById(R.id.style_tab_content);
		// the default tab is the animation
		animationTab.setSelected(true);
		animationTabContent.setVisibility(View.VISIBLE);
		styleTab.setSelected(false);
		styleTabContent.setVisibility(View.GONE);

		// we set the animation buttons, getting a reference and registering the listener
		animationButton = new View[4];
		animationButton[0] = view.findViewById(R.id.animation_button0);
		animationButton[1] = view.findViewById(R.id.animation_button1);
		animationButton[2] = view.findViewById(R.id.animation_button2);
		animationButton[3] = view.findViewById(R.id.animation_button3);
		animationButton[0].setOnClickListener(this);
		animationButton[1].setOnClickListener(this);
		animationButton[2].setOnClickListener(this);
		animationButton[3].setOnClickListener(this);
		// we selected the current animation type of the current anagram
		animationButton[anagram.animationConfig.animationType].setEnabled(false);
		
		// we fill the tile type list and set the click listener
		tiles = new HashMap<>();
		// The listener is created before the list is filled, because every new view is given it.
		tileClickListener = new ClickListener(tiles, anagram.animationConfig.tileType, ClickListener.TYPE_TILE);
		fillTileList((LinearLayout)view.findViewById(R.id.tile_list));
		
		// we fill the background list and set the click listener
		backgrounds = new HashMap<>();
		backgroundClickListener = new ClickListener(backgrounds, anagram.animationConfig.backgroundType, ClickListener.TYPE_BACKGROUND);
		fillBackgroundList((LinearLayout)view.findViewById(R.id.background_list));
		
		// we fill the font list and set the click listener
		fonts = new HashMap<>();
		fontClickListener = new ClickListener(fonts, anagram.animationConfig.fontName, ClickListener.TYPE_FONT);
		fillFontList((LinearLayout)view.findViewById(R.id.font_list));
	}
	
	public void setCallback(AnagramPreferencesCallback callback) {
		this.callback = callback;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.animation_tab:
			animationTab.setSelected(true);
			animationTabContent.setVisibility(View.VISIBLE);
			styleTab.setSelected(false);
			styleTabContent.setVisibility(View.GONE);
			break;
		case R.id.style_tab:
			animationTab.setSelected(false);
			animationTabContent.setVisibility(View.GONE);
			styleTab.setSelected(true);
			styleTabContent.setVisibility(View.VISIBLE);
			break;
		case R.id.animation_button0:
			// Each button follows the same order: re-enable the previous type's button, store the
			// new type, notify, then disable the new button. The old index must be read before the
			// assignment.
			animationButton[anagram.animationConfig.animationType].setEnabled(true);
			anagram.animationConfig.animationType = 0;
			callback.updateAnagram(anagram);
			animationButton[anagram.animationConfig.animationType].setEnabled(false);
			break;
		case R.id.animation_button1:
			animationButton[anagram.animationConfig.animationType].setEnabled(true);
			anagram.animationConfig.animationType = 1;
			callback.updateAnagram(anagram);
			animationButton[anagram.animationConfig.animationType].setEnabled(false);
			break;
		case R.id.animation_button2:
			animationButton[anagram.animationConfig.animationType].setEnabled(true);
			anagram.animationConfig.animationType = 2;
			callback.updateAnagram(anagram);
			animationButton[anagram.animationConfig.animationType].setEnabled(false);
			break;
		case R.id.animation_button3:
			animationButton[anagram.animationConfig.animationType].setEnabled(true);
			anagram.animationConfig.animationType = 3;
			callback.updateAnagram(anagram);
			animationButton[anagram.animationConfig.animationType].setEnabled(false);
			break;
		}
	}

	// method to fill tile list
	private void fillTileList(LinearLayout list) {
		// we clear the list before fill
		list.removeAllViews();
		// for each tile we get its name and create the button
		for (String s : getActivity().getResources().getStringArray(R.array.animation_tiles)) {
			// create the image button
			ImageView view = new ImageView(getActivity());
			// The tag carries the option name the click listener reads back.
			view.setTag(s);
			view.setBackgroundResource(R.drawable.style_button);
			view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			// the current selection is marked as not enabled
			view.setEnabled(!anagram.animationConfig.tileType.equals(s));
			view.setImageBitmap(DalraroDataManager.getInstance(getActivity()).getAnagramTilesIcon(s));
			list.addView(view, new LinearLayout.LayoutParams(
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height), 
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height)));
			view.setOnClickListener(tileClickListener);
			// Repeated names overwrite the earlier map entry, leaving only the last view
			// reachable.
			tiles.put(s, view);
		}
	}

	// method to fill background list
	private void fillBackgroundList(LinearLayout list) {
		// we clear the list before fill
		list.removeAllViews();
		
		// for each background we get its name and create the button
		for (String s : getActivity().getResources().getStringArray(R.array.animation_backgrounds)) {
			// create the image button
			ImageView view = new ImageView(getActivity());
			view.setTag(s);
			view.setBackgroundResource(R.drawable.style_button);
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			// the current selection is marked as not enabled
			view.setEnabled(!anagram.animationConfig.backgroundType.equals(s));
			view.setImageBitmap(DalraroDataManager.getInstance(getActivity()).getAnagramBackgroundIcon(s));
			list.addView(view, new LinearLayout.LayoutParams(
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height), 
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height)));
			view.setOnClickListener(backgroundClickListener);
			backgrounds.put(s, view);
		}
	}

	// method to fill font list
	private void fillFontList(LinearLayout list) {
		// we clear the list before fill
		list.removeAllViews();
		
		// for each font we get its name and create the button
		for (String s : getActivity().getResources().getStringArray(R.array.animation_fonts)) {
			// create the text button
			TextView view = new TextView(getActivity());
			view.setTag(s);
			// Every font sample shows the same text at 18sp, so only the typeface differs.
			view.setText("AB");
			view.setTextColor(Color.BLACK);
			view.setHintTextColor(Color.BLACK);
			view.setTypeface(DalraroDataManager.getInstance(getActivity()).getAnagramTypeface(s));
			view.setBackgroundResource(R.drawable.style_button_font);
			view.setGravity(Gravity.CENTER);
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			// the current selection is marked as not enabled
			view.setEnabled(!anagram.animationConfig.fontName.equals(s));
			list.addView(view, new LinearLayout.LayoutParams(
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height), 
					getActivity().getResources().getDimensionPixelSize(R.dimen.style_button_height)));
			view.setOnClickListener(fontClickListener);
			fonts.put(s, view);
		}
	}
}
