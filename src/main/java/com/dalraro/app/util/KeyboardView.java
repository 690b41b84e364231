/*
 * Draws the counts and the disabled state that Keyboard.Key carries, and keeps disabled keys
 * silent. onDraw paints over each key after the base view has drawn. setOnKeyboardActionListener
 * wraps the given listener so that press, release and key events are checked against the shown
 * keyboard first. Both paths cast to Keyboard and Keyboard.Key, so only a keyboard built from that
 * subclass may be set.
 */
package com.dalraro.app.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * Android's keyboard view that dims a disabled key and keeps its presses from the listener, and
 * shows the count of a key that has one.
 */
public class KeyboardView extends android.inputmethodservice.KeyboardView {

	private Paint dimPaint = new Paint();
	private Paint countPaint = new Paint();

	public KeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// An alpha of 0x99 (153 of 255) gives black at about 60% opacity, so a disabled key still
		// shows through.
		dimPaint.setColor(0x99000000);
		countPaint.setColor(Color.YELLOW);
		countPaint.setAntiAlias(true);
		countPaint.setTextAlign(Paint.Align.RIGHT);
		countPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (android.inputmethodservice.Keyboard.Key k : getKeyboard().getKeys()) {
			Keyboard.Key key = (Keyboard.Key) k;
			int left = key.x + getPaddingLeft();
			int top = key.y + getPaddingTop();
			if (key.availableCount == 0) {
				canvas.drawRect(left, top, left + key.width, top + key.height, dimPaint);
			} else if (key.availableCount > 0) {
				// The text is right-aligned 4 px inside the key's right edge; ascent is negative,
				// so top - ascent + 2 puts the text's top about 2 px below the key's top.
				canvas.drawText(String.valueOf(key.availableCount), left + key.width - 4,
						top - countPaint.ascent() + 2, countPaint);
			}
		}
	}

	/**
	 * Presses of a disabled key of the shown keyboard reach no listener.
	 */
	private boolean isEnabled(int code) {
		Keyboard keyboard = (Keyboard) getKeyboard();
		int index = keyboard.getKeyIndex(code);
		// A code that no key has passes, so only a key whose count is exactly 0 is blocked.
		return index == -1 || ((Keyboard.Key) keyboard.getKeys().get(index)).availableCount != 0;
	}

	@Override
	public void setOnKeyboardActionListener(final OnKeyboardActionListener listener) {
		super.setOnKeyboardActionListener(new OnKeyboardActionListener() {
			@Override
			public void onPress(int primaryCode) {
				if (isEnabled(primaryCode)) {
					listener.onPress(primaryCode);
				}
			}

			@Override
			public void onRelease(int primaryCode) {
				if (isEnabled(primaryCode)) {
					listener.onRelease(primaryCode);
				}
			}

			@Override
			public void onKey(int primaryCode, int[] keyCodes) {
				if (isEnabled(primaryCode)) {
					listener.onKey(primaryCode, keyCodes);
				}
			}

			@Override
			public void onText(CharSequence text) {
				listener.onText(text);
			}

			@Override
			public void swipeLeft() {
				listener.swipeLeft();
			}

			@Override
			public void swipeRight() {
				listener.swipeRight();
			}

			@Override
			public void swipeDown() {
				listener.swipeDown();
			}

			@Override
			public void swipeUp() {
				listener.swipeUp();
			}
		});
	}
}
