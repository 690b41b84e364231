/*
 * Static helpers for showing and sharing an anagram. generateImageForAnagram draws a square
 * thumbnail: a tiled background plus three letter tiles. generateAnimationHtml builds the
 * animation HTML on a new thread, saves it, and reports its Uri through a callback.
 * generateShareData merges the anagram's config with the animation's HTML data, built at the fixed
 * share size. readAsset loads a whole asset into memory. Bitmaps, colours, typefaces and storage
 * all come from the DalraroDataManager singleton.
 */
package com.dalraro.app.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.Log;

import com.dalraro.app.R;
import com.dalraro.app.data.DalraroDataManager;
import com.dalraro.app.data.animation.Animation;
import com.dalraro.app.data.animation.AnimationFactory;
import com.dalraro.app.data.data.Anagram;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class Utils {

	/**
	 * Size passed to buildHtmlData when generateShareData builds the share values.
	 */
	public static final int SHARE_HEIGHT = 438;
	public static final int SHARE_WIDTH = 612;

	/**
	 * Called on the worker thread that generateAnimationHtml starts, not on the caller's thread.
	 */
	public interface AnimationHtmlCallback {
		void htmlGenerated(Uri htmlUri);
	}

	public static Bitmap generateImageForAnagram(Context context,
			Anagram anagram) {
		// Returns null as soon as any value needed for drawing is missing.
		if (anagram == null || anagram.string1 == null
				|| anagram.string2 == null || anagram.animationConfig == null
				|| anagram.animationConfig.backgroundType == null
				|| anagram.animationConfig.tileType == null
				|| anagram.animationConfig.fontName == null) {
			return null;
		}
		Bitmap ret = Bitmap.createBitmap(context.getResources()
				.getDimensionPixelSize(R.dimen.anagram_thumb_size), context
				.getResources().getDimensionPixelSize(
						R.dimen.anagram_thumb_size), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(ret);
		Bitmap bg = DalraroDataManager.getInstance(context).getAnagramBackground(
				anagram.animationConfig.backgroundType);
		if (bg != null) {
			// The source area is the background size clipped to the thumbnail size, and it is
			// repeated across a grid. Example: a 100px thumbnail with a 40px background draws at x
			// = 0, 40 and 80, and the canvas clips the last copy.
			int w;
			if (bg.getWidth() >= ret.getWidth()) {
				w = ret.getWidth();
			} else {
				w = bg.getWidth();
			}
			int h;
			if (bg.getHeight() >= ret.getHeight()) {
				h = ret.getHeight();
			} else {
				h = bg.getHeight();
			}
			for (int x = 0; x < ret.getWidth(); x += w) {
				for (int y = 0; y < ret.getHeight(); y += h) {
					canvas.drawBitmap(bg, new Rect(0, 0, w, h), new Rect(x, y,
							x + w, y + h), null);
				}
			}
			// The background is recycled here, so the manager must return a bitmap that nothing
			// else still uses.
			bg.recycle();
		}
		Bitmap tiles = DalraroDataManager.getInstance(context).getAnagramTiles(
				anagram.animationConfig.tileType);
		if (tiles != null) {
			// Leaves a 5% margin on each side and splits the remaining 90% among three tiles.
			// Example: side 100 gives startX 5, tileWidth 30, and tile centres at x = 20, 50 and
			// 80. Tile height keeps the tile image's aspect ratio.
			double startX = context.getResources().getDimension(
					R.dimen.anagram_thumb_size)
					* 0.1 / 2;
			double tileWidth = context.getResources().getDimension(
					R.dimen.anagram_thumb_size)
					* 0.9 / 3;
			double tileHeight = tileWidth * tiles.getHeight()
					/ tiles.getWidth();
			double fontSize = 0.7 * tileHeight;

			Paint paint = new Paint();
			paint.setTextSize((float) fontSize);
			paint.setAntiAlias(true);
			paint.setColor(DalraroDataManager.getInstance(context).getAnagramTextColor(
					anagram.animationConfig.tileType));
			paint.setTypeface(DalraroDataManager
					.getInstance(context)
					.getAnagramTypeface(anagram.animationConfig.fontName));
			for (int i = 0; i < 3; i++) {
				// Adding 0.5 before the int cast rounds these positive values to the nearest
				// pixel.
				int tileCenterX = (int) (startX + i * tileWidth + tileWidth / 2 + 0.5);
				// The middle tile sits tileHeight/3 below the centre and the outer tiles sit the
				// same amount above it. Example: centre 50 and tileHeight 30 give y = 40, 60, 40.
				int tileCenterY = (int) (context.getResources().getDimension(
						R.dimen.anagram_thumb_size)
						/ 2
						+ (i == 1 ? 1 : -1) * tileHeight / 3 + 0.5);
				canvas.drawBitmap(
						tiles,
						new Rect(0, 0, tiles.getWidth(), tiles.getHeight()),
						new Rect(
								(int) (tileCenterX - tileWidth / 2 + 0.5),
								(int) (tileCenterY - tileHeight / 2 + 0.5),
								(int) (tileCenterX + tileWidth / 2 + 0.5),
								(int) (tileCenterY + tileHeight / 2 + 0.5)), null);
				String s;
				// Shows the first three characters of string1 in upper case; any position past its
				// end shows "A".
				if (anagram.string1.length() >= i + 1) {
					s = anagram.string1.substring(i, i + 1).toUpperCase();
				} else {
					s = "A";
				}
				double textWidth = paint.measureText(s);
				// Text is centred horizontally by its measured width, and the baseline is placed
				// 0.3 × fontSize below the tile centre.
				canvas.drawText(s, (int) (tileCenterX - textWidth / 2 + 0.5),
						(int) (tileCenterY + 0.6 * fontSize / 2 + 0.5), paint);
			}
			tiles.recycle();
		}
		return ret;
	}

	public static void generateAnimationHtml(final Context context,
			final Anagram anagram, final int width, final int height,
			final AnimationHtmlCallback callback) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Animation animation = AnimationFactory.getInstance()
						.getAnimation(anagram);
				String str = animation.generateHtml(context, width, height);
				Uri uri = DalraroDataManager
						.getInstance(context)
						.saveAnimationHtml(anagram, str, width, height);
				callback.htmlGenerated(uri);
			}
		}).start();
	}

	public static Map<String, String> generateShareData(Context context,
			Anagram anagram) {
		// Unlike generateImageForAnagram, this method does no null checks, so anagram and
		// animationConfig must be non-null.
		Map<String, String> ret = new HashMap<String, String>();
		Animation animation = AnimationFactory.getInstance().getAnimation(
				anagram);
		ret.put("font_name", anagram.animationConfig.fontName);
		ret.put("tile_name", anagram.animationConfig.tileType);
		// Only the low 24 bits are kept, so alpha is dropped. "%06x" prints them as six lowercase
		// hex digits.
		ret.put("image_bg", anagram.animationConfig.backgroundType);
		// Only the low 24 bits are kept, so alpha is dropped; %06x prints them as six lowercase hex
		// digits.
		ret.put(
				"font_color",
				String.format(
						"%06x",
						DalraroDataManager.getInstance(context)
								.getAnagramTextColor(
										anagram.animationConfig.tileType)
								& 0xFFFFFF));

		// Built at the share size, whatever size generateAnimationHtml was given. Keys missing
		// from this map are stored as null values.
		Map<String, String> map = animation.buildHtmlData(SHARE_WIDTH,
				SHARE_HEIGHT);
		
		ret.put("letter_width", map.get("letter_width"));
		ret.put("letter_height", map.get("letter_height"));
		ret.put("line_height", map.get("line_height"));
		ret.put("font_size", map.get("font_size"));
		ret.put("letters_block", map.get("letters_block"));
		// Two keys are renamed on copy: letters_animation becomes fe and animation_duration
		// becomes duration.
		ret.put("fe", map.get("letters_animation"));
		ret.put("duration", map.get("animation_duration"));
		ret.put("puncts_block", map.get("puncts_block"));
		ret.put("p_animation", map.get("p_animation"));
		ret.put("animation_type",
				String.valueOf(anagram.animationConfig.animationType));
		ret.put("string1", anagram.string1);
		ret.put("string2", anagram.string2);
		// device_width and every shadow setting are sent as the fixed value "0".
		ret.put("device_width", "0");
		ret.put("shadow_r", "0");
		ret.put("shadow_g", "0");
		ret.put("shadow_b", "0");
		ret.put("shadow_opacity", "0");
		ret.put("shadow_offset", "0");
		ret.put("shadow_radius", "0");
		return ret;
	}

	/**
	 * Reads the asset in 4 KB chunks until end of stream. On an IOException it logs the error and
	 * returns null. Both streams are closed in finally, and errors from close are ignored.
	 */
	public static byte[] readAsset(Context context, String filename) {
		byte[] ret = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			in = context.getAssets().open(filename, AssetManager.ACCESS_BUFFER);
			out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			while (true) {
				int count = in.read(buffer);
				if (count == -1) {
					break;
				}
				out.write(buffer, 0, count);
			}
			ret = out.toByteArray();
		} catch (IOException e) {
			Log.e("Dalraro", e.getLocalizedMessage(), e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		return ret;
	}
}
