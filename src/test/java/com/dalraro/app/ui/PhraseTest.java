/*
 * Robolectric tests of PhraseActivity and its DalraroKeyboard, first for the phrase and then for
 * its anagram. open builds the phrase screen from the intent the previous screen started for a
 * result and builds its options menu. With item 0, no menu item is picked first, since the caller
 * has already started the screen. press taps a key by touching the centre of the key with that
 * code, and type calls it for each character. The tests check typing with shift, layout and delete
 * keys, the phrase-then-anagram flow passing results back to the list, and the anagram screen's
 * letter limits and word suggestions.
 */
package com.dalraro.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.dalraro.app.R;
import com.dalraro.app.Screens;
import com.dalraro.app.StandIns;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.data.Anagram;
import com.dalraro.app.util.DalraroKeyboard;
import com.dalraro.app.util.Keyboard;
import com.dalraro.stubs.AnagramServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PhraseTest {

	private AnagramServerStandIn server;
	private Activity list;

	@Before
	public void setUp() throws Exception {
		server = StandIns.start();
		list = Screens.launch().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The phrase screen as the list's Create item opens it, with its options menu built.
	 */
	private SherlockFragmentActivity open(Activity from, int item) throws Exception {
		// 0 means the intent is already queued, as after the Next key on the phrase screen.
		if (item != 0) {
			Screens.pickMenuItem(from, item);
		}
		// The intent is removed from the queue, so the same screen cannot be opened twice from it.
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		SherlockFragmentActivity activity = Robolectric.buildActivity(PhraseActivity.class, intent).setup().get();
		// Building the options menu here lets the tests query menu items such as R.id.next.
		Screens.optionsMenu(activity);
		return activity;
	}

	/**
	 * A touch on the middle of the key with that code, as a finger would give it.
	 */
	private void press(DalraroKeyboard keyboard, int code) {
		// The key code is turned into an index into the keyboard's key list.
		Keyboard.Key key = (Keyboard.Key) keyboard.getKeyboard().getKeys().get(((Keyboard) keyboard.getKeyboard()).getKeyIndex(code));
		// The centre is the padding plus the key's offset plus half its size. The halving is
		// integer division, so a key 41 wide is touched 20 pixels in.
		float x = keyboard.getPaddingLeft() + key.x + key.width / 2;
		float y = keyboard.getPaddingTop() + key.y + key.height / 2;
		long now = SystemClock.uptimeMillis();
		keyboard.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		keyboard.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Key handling posted to the main looper runs before the next press or assertion.
		ShadowLooper.idleMainLooper();
	}

	private void type(DalraroKeyboard keyboard, String keys) {
		for (char c : keys.toCharArray()) {
			// Each character is used as its own key code. Special keys have negative codes and are
			// pressed with press directly.
			press(keyboard, c);
		}
	}

	private static Keyboard.Key key(DalraroKeyboard keyboard, int code) {
		return (Keyboard.Key) keyboard.getKeyboard().getKeys().get(((Keyboard) keyboard.getKeyboard()).getKeyIndex(code));
	}

	@Test
	public void keysTypeShiftSwitchLayoutsAndDelete() throws Exception {
		Activity phrase = open(list, R.id.create);
		DalraroKeyboard keyboard = (DalraroKeyboard) phrase.findViewById(R.id.keyboard);
		EditText text = (EditText) phrase.findViewById(R.id.text);
		type(keyboard, "hi");
		// -1 is shift: both letters typed after it come out upper case ("YO").
		press(keyboard, -1);
		type(keyboard, "yo");
		// -2 switches to the layout with '1', and the second -2 switches back. After that, space
		// and x come out lower case, giving "hiYO1 x".
		press(keyboard, -2);
		press(keyboard, '1');
		press(keyboard, -2);
		type(keyboard, " x");
		assertEquals("hiYO1 x", text.getText().toString());
		// Each -5 deletes one character, so two presses remove " x".
		press(keyboard, -5);
		press(keyboard, -5);
		assertEquals("hiYO1", text.getText().toString());
	}

	@Test
	public void nextNeedsTwoCharactersThenDoneSavesTheAnagramAndTheListOpensIt() throws Exception {
		SherlockFragmentActivity phrase = open(list, R.id.create);
		DalraroKeyboard keyboard = (DalraroKeyboard) phrase.findViewById(R.id.keyboard);
		press(keyboard, 'e');
		// Next stays disabled after one character.
		assertFalse(Screens.optionsMenu(phrase).findItem(R.id.next).isEnabled());
		// Pressing the Next key (-4) with one character starts nothing.
		press(keyboard, -4);
		assertNull(shadowOf(phrase).getNextStartedActivityForResult());
		type(keyboard, "vil");
		// With "evil" typed, Next opens the anagram screen for that phrase.
		press(keyboard, -4);

		SherlockFragmentActivity anagram = open(phrase, 0);
		assertEquals("Your anagram", anagram.getTitle().toString());
		keyboard = (DalraroKeyboard) anagram.findViewById(R.id.keyboard);
		type(keyboard, "vil");
		// After "vil", only one letter of the phrase is unused, and the Next key is shown as
		// unavailable.
		assertEquals(0, key(keyboard, -4).availableCount);
		press(keyboard, 'e');
		RoboMenu menu = Screens.optionsMenu(anagram);
		assertTrue(menu.findItem(R.id.next).isEnabled());
		// Once every letter is used, Next is enabled and titled "Done".
		assertEquals("Done", menu.findItem(R.id.next).getTitle().toString());
		press(keyboard, -4);

		// Done saves "evil"/"vile" and finishes the anagram screen.
		assertTrue(anagram.isFinishing());
		Anagram saved = DalraroDataManager.getInstance(anagram).getAllAnagrams().get(0);
		assertEquals("evil", saved.string1);
		assertEquals("vile", saved.string2);
		Intent result = shadowOf(anagram).getResultIntent();
		// Results are handed back by hand, one screen at a time. The phrase screen finishes when
		// it gets the anagram's result, and the list then opens the detail screen at position 0
		// for the saved anagram.
		shadowOf(phrase).receiveResult(anagram.getIntent(), Activity.RESULT_OK, result);
		assertTrue(phrase.isFinishing());
		shadowOf(list).receiveResult(phrase.getIntent(), Activity.RESULT_OK, shadowOf(phrase).getResultIntent());
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailAnagramActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(0, detail.getIntExtra("position", -1));
	}

	@Test
	public void anagramScreenRefusesLettersThePhraseLacksAndSuggestsWords() throws Exception {
		// The phrase is passed straight in as the "phrase" extra, so the screen starts as the
		// anagram step for "Listen".
		final SherlockFragmentActivity anagram = Robolectric.buildActivity(PhraseActivity.class,
				new Intent(list, PhraseActivity.class).putExtra("phrase", "Listen")).setup().get();
		DalraroKeyboard keyboard = (DalraroKeyboard) anagram.findViewById(R.id.keyboard);
		final EditText text = (EditText) anagram.findViewById(R.id.text);
		// Counts ignore case: the capital L of "Listen" makes one 'l' available, and 'x' has none.
		assertEquals(1, key(keyboard, 'l').availableCount);
		assertEquals(0, key(keyboard, 'x').availableCount);
		// Typing a letter that is not available is dropped silently: the text keeps only the "l",
		// no toast appears, and the count of 'l' falls to 0.
		type(keyboard, "lx");
		assertEquals("l", text.getText().toString());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(0, key(keyboard, 'l').availableCount);

		// Text inserted without the keyboard is rejected as well, and this time a toast explains
		// why.
		text.getText().append("z");
		assertEquals("l", text.getText().toString());
		assertEquals("Only the letters of the phrase can be used", ShadowToast.getTextOfLatestToast());

		final ListView words = (ListView) anagram.findViewById(R.id.list);
		// Suggestions refresh in the background. The wait lasts until the first suggestion has no
		// 'l', meaning the list reflects the letters left after "l".
		Screens.waitUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return words.getAdapter().getCount() > 0 && !words.getAdapter().getItem(0).toString().contains("l");
			}
		});
		// No suggestion may use the 'l' that has already been typed.
		for (int i = 0; i < words.getAdapter().getCount(); i++) {
			assertFalse(words.getAdapter().getItem(i).toString().contains("l"));
		}
		int tin = 0;
		// This throws if "tin" is not among the suggestions.
		while (!words.getAdapter().getItem(tin).equals("tin")) {
			tin++;
		}
		words.performItemClick(null, tin, tin);
		// Tapping a suggestion appends the word plus a space.
		assertEquals("ltin ", text.getText().toString());
	}
}
