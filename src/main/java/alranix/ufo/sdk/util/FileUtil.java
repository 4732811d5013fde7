/*
 * Builds and lists paths under a "ufo" folder on external storage. Every path method goes through
 * getDirectory, which creates the folders on demand, so callers never create them first. The
 * picture and record lists filter their sub folder by extension.
 */
package alranix.ufo.sdk.util;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Each camera has a folder on external storage named after its uid, with the snapshots in
 * PICTURE_DIR and the recordings in RECORD_DIR.
 */
public final class FileUtil {
	public static final String PICTURE_DIR = "picture";
	public static final String RECORD_DIR = "record";

	private FileUtil() {
	}

	public static String getDirectory(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "ufo" + File.separator + name);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	/** A new file name from the current time, in the camera's sub folder */
	public static String buildPath(String name, String subDir, String extension) {
		File dir = new File(getDirectory(name), subDir);
		dir.mkdirs();
		// Milliseconds keep names made in the same second apart, and the year-first pattern makes
		// the name sort in listFiles chronological.
		String time = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
		return new File(dir, time + extension).getAbsolutePath();
	}

	public static List<File> listPictures(String name) {
		return listFiles(name, PICTURE_DIR, ".png");
	}

	public static List<File> listVideos(String name) {
		return listFiles(name, RECORD_DIR, ".avi");
	}

	private static List<File> listFiles(String name, String subDir, String extension) {
		List<File> result = new ArrayList<File>();
		File[] files = new File(getDirectory(name), subDir).listFiles();
		// listFiles gives null when the folder is missing or unreadable, which yields an empty
		// list here.
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && file.getName().endsWith(extension)) {
					result.add(file);
				}
			}
		}
		return result;
	}
}
