/*
 * Keyboard view with two layouts, letters and symbols, that handles shift and layout switching
 * itself. It installs a private action listener on the superclass and keeps the caller's listener
 * apart, forwarding every event to it. Other key codes also go to an OnKeyboardKeyListener,
 * uppercased while shift is on. Per-key state is written to both layouts, and only the key on the
 * displayed layout is invalidated for redraw.
 */
package com.dalraro.app.util;

import android.content.Context;
import android.util.AttributeSet;

import com.dalraro.app.R;

import java.util.Map;

public class DalraroKeyboard extends KeyboardView {
    private Keyboard qwerty;
    private Keyboard symbols;

    /**
     * Caller's listener, stored here rather than given to the superclass.
     */
    private KeyboardView.OnKeyboardActionListener keyboardListener;
    /**
     * Receives each key other than shift and mode change; it must be set before such a key is
     * pressed, as onKey calls it without a null check.
     */
    private OnKeyboardKeyListener listener;
    
    public DalraroKeyboard(Context context) {
        this(context, null);
    }

    public DalraroKeyboard(Context context, AttributeSet attrs) {
        // Falls back to the theme's keyboardViewStyle attribute.
        this(context, attrs, R.attr.keyboardViewStyle);
    }

    public DalraroKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Both layouts are built once and reused across switches; letters are shown first.
        qwerty = new Keyboard(context, R.xml.qwerty);
        symbols = new Keyboard(context, R.xml.symbols);

        setKeyboard(qwerty);

        // Calls the superclass setter directly. The override below would store the internal
        // listener as the caller's, so it would forward events to itself and the superclass would
        // get no listener.
        super.setOnKeyboardActionListener(new KeyboardActionListener());
    }
    
    /**
     * Updates the done key on both layouts so the label survives a layout switch. Only the visible
     * layout is redrawn.
     */
    public void setImeLabel(String label) {
    	((Keyboard.Key) qwerty.getKeys().get(qwerty.getKeyIndex(Keyboard.KEYCODE_DONE))).label = label;
    	((Keyboard.Key) symbols.getKeys().get(symbols.getKeyIndex(Keyboard.KEYCODE_DONE))).label = label;
    	if (getKeyboard() == qwerty) {
        	invalidateKey(qwerty.getKeyIndex(Keyboard.KEYCODE_DONE));
    	} else {
        	invalidateKey(symbols.getKeyIndex(Keyboard.KEYCODE_DONE));
    	}
    }
    
    /**
     * Writes -1 when enabled and 0 when disabled into availableCount on both layouts. The key code
     * is expected in both, since each looked-up index is used without a check.
     */
    public void setButtonEnabled(int key, boolean enabled) {
    	((Keyboard.Key) qwerty.getKeys().get(qwerty.getKeyIndex(key))).availableCount = enabled ? -1 : 0;
    	((Keyboard.Key) symbols.getKeys().get(symbols.getKeyIndex(key))).availableCount = enabled ? -1 : 0;
    	if (getKeyboard() == qwerty) {
        	invalidateKey(qwerty.getKeyIndex(key));
    	} else {
        	invalidateKey(symbols.getKeyIndex(key));
    	}
    }
    
    /**
     * Looks each code up in the letters layout first and falls back to symbols only when it is
     * absent there. A code present in both only updates the letters layout. A key is changed and
     * redrawn only when its count differs, so an unchanged map causes no redraws.
     */
    public void setAvailableCharsCount(Map<Integer, Integer> availableChars) {
    	for (int key : availableChars.keySet()) {
    		int index = qwerty.getKeyIndex(key);
    		if (index != -1) {
    			if (((Keyboard.Key) qwerty.getKeys().get(index)).availableCount != availableChars.get(key)) {
    				((Keyboard.Key) qwerty.getKeys().get(index)).availableCount = availableChars.get(key);
    				if (getKeyboard() == qwerty)
    					invalidateKey(index);
    			}
    		} else {
    			index = symbols.getKeyIndex(key);
    			if (index != -1) {
	    			if (((Keyboard.Key) symbols.getKeys().get(index)).availableCount != availableChars.get(key)) {
	    				((Keyboard.Key) symbols.getKeys().get(index)).availableCount = availableChars.get(key);
	    				if (getKeyboard() == symbols)
	    					invalidateKey(index);
	    			}
    			}
    		}
    	}
    }

    /**
     * Gets the final code of a typed key, after uppercasing.
     */
    public interface OnKeyboardKeyListener {
    	void onKey(int key);
    }

    @Override
    public void setOnKeyboardActionListener(KeyboardView.OnKeyboardActionListener listener) {
        keyboardListener = listener;
    }

    /**
     * Returns the caller's listener, not the internal one, so whoever asks this view for its
     * listener gets back what was set.
     */
    @Override
    protected KeyboardView.OnKeyboardActionListener getOnKeyboardActionListener() {
        return keyboardListener;
    }
    
    public void setOnKeyboardKeyListener(OnKeyboardKeyListener listener) {
    	this.listener = listener;
    }

    private class KeyboardActionListener implements KeyboardView.OnKeyboardActionListener {

        /**
         * This and the other callbacks below only forward, and only when a caller listener is set.
         */
        @Override
		public void onPress(int primaryCode) {
            if (keyboardListener != null) {
                keyboardListener.onPress(primaryCode);
            }
        }

        @Override
		public void onRelease(int primaryCode) {
            if (keyboardListener != null) {
                keyboardListener.onRelease(primaryCode);
            }
        }

        @Override
		public void onKey(int primaryCode, int[] keyCodes) {
            // shift toggles, mode change switches between letters and symbols
            if (primaryCode == Keyboard.KEYCODE_SHIFT) {
                getKeyboard().setShifted(!getKeyboard().isShifted());
            } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE) {
                if (getKeyboard() == qwerty) {
                    setKeyboard(symbols);
                } else {
                    setKeyboard(qwerty);
                }
                // Only the letters layout is unshifted after a switch, so letters come back
                // lowercase; the symbols layout keeps its shift state.
                qwerty.setShifted(false);
            } else {
            	if (getKeyboard().isShifted()) {
            		// Uppercases by code point, so 'a' (97) becomes 'A' (65) and non-letters stay
            		// unchanged.
            		primaryCode = Character.toUpperCase(primaryCode);
            	}
                listener.onKey(primaryCode);
            }
            // The caller's listener gets every key, shift and mode change included, after internal
            // handling and with the uppercased code.
            if (keyboardListener != null) {
                keyboardListener.onKey(primaryCode, keyCodes);
            }
        }

        @Override
		public void onText(CharSequence text) {
            if (keyboardListener != null) {
                keyboardListener.onText(text);
            }
        }

        @Override
		public void swipeLeft() {
            if (keyboardListener != null) {
                keyboardListener.swipeLeft();
            }
        }

        @Override
		public void swipeRight() {
            if (keyboardListener != null) {
                keyboardListener.swipeRight();
            }
        }

        @Override
		public void swipeDown() {
            if (keyboardListener != null) {
                keyboardListener.swipeDown();
            }
        }

        @Override
		public void swipeUp() {
            if (keyboardListener != null) {
                keyboardListener.swipeUp();
            }
        }
    }
}
