/*
 * Stores byte arrays as files under a cache root, addressed by a folder and a key. Every public
 * accessor goes through generateFolderName, which first calls verifyCacheLocation. That method
 * picks the app's Android/data cache directory when external storage is mounted, and
 * /data/data/<package> when it is not. The root is recomputed on each call, so it follows storage
 * being mounted or removed between calls.
 */
package com.dalraro.app.data.cache;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class DalraroCache {

	/**
	 * fileStoragePrefix stays null until the first verifyCacheLocation call, and only that method
	 * assigns it.
	 */
	private String packageName, fileStoragePrefix;
	private static final int BUFFER_SIZE = 4096;

	/**
	 * Sets fileStoragePrefix from the current storage state. When the comparison reports a change,
	 * it creates the directory and an empty .nomedia file; a failure to create that file only
	 * prints a stack trace.
	 */
	protected void verifyCacheLocation() {

		boolean changed = true;

		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			changed = !(("/data/data/" + packageName).equals(fileStoragePrefix));
			fileStoragePrefix = "/data/data/" + packageName;
		} else {
			changed = !Environment.getExternalStorageDirectory().getPath().equals(fileStoragePrefix);
			fileStoragePrefix = Environment.getExternalStorageDirectory().getPath()
					+ "/Android/data/" + packageName + "/cache";
		}

		if (changed) {
			File dir = new File(fileStoragePrefix);
			dir.mkdirs();

			File nomedia = new File(fileStoragePrefix + "/.nomedia");
			try {
				if (!nomedia.exists()) {
					nomedia.createNewFile();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	public DalraroCache(Context context) {
		packageName = context.getPackageName();
	}

	/**
	 * Returns null when the file is missing. Otherwise it reads the whole file into memory in
	 * BUFFER_SIZE chunks. Read errors propagate to the caller, while errors on close are ignored.
	 */
	public byte[] getData(String folder, String key) throws IOException {

		String folderName = generateFolderName(folder);

		File file = new File(folderName + "/" + key);

		if (!file.exists()) {
			return null;
		}

		BufferedInputStream bis = null;
		ByteArrayOutputStream bos = null;
		byte[] inputBuffer = new byte[BUFFER_SIZE];

		try {
			bis = new BufferedInputStream(new FileInputStream(file));

			bos = new ByteArrayOutputStream();

			int count = 0;

			while ((count = bis.read(inputBuffer)) != -1)
				bos.write(inputBuffer, 0, count);

			return bos.toByteArray();

		} finally {

			if (bis != null)
				try {
					bis.close();
				} catch (IOException e) {
				}
			if (bos != null)
				try {
					bos.close();
				} catch (IOException e) {
				}
		}

	}

	/**
	 * Null data deletes the entry and returns null. Other data replaces any existing file and
	 * returns its file Uri. Both paths create the parent folders first, and a create or write
	 * failure propagates as IOException.
	 */
	public Uri updateData(String folder, String key, byte[] data)
			throws IOException {
		if (data == null) {
			String folderName = generateFolderName(folder);

			File dir = new File(folderName);
			dir.mkdirs();

			File file = new File(folderName + "/" + key);
			if (file.exists())
				file.delete();

			return null;
		}
		OutputStream os = null;
		try {

			String folderName = generateFolderName(folder);

			File dir = new File(folderName);
			dir.mkdirs();

			File file = new File(folderName + "/" + key);
			if (file.exists())
				file.delete();
			file.createNewFile();
			os = new FileOutputStream(file);
			os.write(data);

			return Uri.fromFile(file);

		} finally {
			if (os != null)
				try {
					os.close();
				} catch (IOException e) {
				}
		}
	}

	public Uri fileUri(String folder, String key) {

		String folderName = generateFolderName(folder);

		File file = new File(folderName + "/" + key);

		if (file.exists()) {
			return Uri.fromFile(file);
		}

		return null;

	}

	/**
	 * Example: with root P, the folder "/img/" is trimmed to "img" and gives P + "/img". Null, ""
	 * or "///" all give P itself.
	 */
	private String generateFolderName(String folder) {

		verifyCacheLocation();

		if (folder == null || folder.length() == 0) {
			folder = "";
		}

		while (folder.startsWith("/"))
			folder = folder.substring(1);
		while (folder.endsWith("/"))
			folder = folder.substring(0, folder.length() - 1);

		if (folder.length() != 0)
			folder = "/" + folder;

		return fileStoragePrefix + folder;
	}

	/**
	 * Deletes only the direct entries of the folder, since File.delete leaves a non-empty
	 * subdirectory in place. A folder that does not exist is skipped.
	 */
	public void clearFolder(String folder) {
		String folderName = generateFolderName(folder);
		File dir = new File(folderName);
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}

}
