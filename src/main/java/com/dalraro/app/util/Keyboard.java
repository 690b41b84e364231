package com.dalraro.app.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import java.util.List;

/**
 * Android's keyboard whose keys carry how many of their letter may still be typed.
 */
public class Keyboard extends android.inputmethodservice.Keyboard {

	public Keyboard(Context context, int xmlLayoutResId) {
		super(context, xmlLayoutResId);
	}

	@Override
	protected android.inputmethodservice.Keyboard.Key createKeyFromXml(Resources res, Row parent, int x, int y,
			XmlResourceParser parser) {
		return new Key(res, parent, x, y, parser);
	}

	/**
	 * The index in getKeys() of the key whose first code is code, -1 if there is none.
	 */
	public int getKeyIndex(int code) {
		List<android.inputmethodservice.Keyboard.Key> keys = getKeys();
		for (int i = 0; i < keys.size(); i++) {
			if (keys.get(i).codes[0] == code) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * availableCount -1: enabled with nothing shown; 0: disabled; above 0: shown on the key.
	 */
	public static class Key extends android.inputmethodservice.Keyboard.Key {

		public int availableCount = -1;

		public Key(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
			super(res, parent, x, y, parser);
		}
	}
}
