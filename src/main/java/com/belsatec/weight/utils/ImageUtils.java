/*
 * Keeps picture files under the app's external files dir and reads images that the camera or
 * gallery return. The path and Uri helpers name the same file, so a camera shot written to the Uri
 * can later be read by its path. A content Uri is copied into a new file there, so callers always
 * end up with a file path or null.
 */
package com.belsatec.weight.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 图片工具: photo files kept in the app's external files dir, and reading picked images.
 */
public class ImageUtils {

	/**
	 * Absolute path of fileName in the app's external files dir (temp.jpg, temp_zoom.jpg, camera
	 * shots).
	 */
	public static String getJpegPathFromExternalFilesDir(Context context, String fileName) {
		return new File(context.getExternalFilesDir(null), fileName).getAbsolutePath();
	}

	/**
	 * The same file as getJpegPathFromExternalFilesDir, as a file: Uri, so getPath() gives the
	 * path back.
	 */
	public static Uri getJpegUriFromExternalFilesDir(Context context, String fileName) {
		return Uri.fromFile(new File(getJpegPathFromExternalFilesDir(context, fileName)));
	}

	/**
	 * Decodes the whole image at full size from whatever the resolver opens and closes the stream
	 * even when decoding throws; a FileNotFoundException from opening goes to the caller.
	 */
	public static Bitmap getBitmapByUri(Context context, Uri uri) throws FileNotFoundException {
		InputStream in = context.getContentResolver().openInputStream(uri);
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * File path of a picked image. A file: Uri is its own path. A content: Uri (the gallery's
	 * answer) gives no readable path on newer systems, so its content is copied to a file in the
	 * external files dir and that path is returned; null when it cannot be read.
	 */
	public static String getAbsoluteImagePath(Context context, Uri uri) {
		if ("file".equals(uri.getScheme()))
			return uri.getPath();
		// The time-stamped name gives separate picks separate files, so an earlier copy is not
		// replaced by a later pick.
		String path = getJpegPathFromExternalFilesDir(context, "pick_" + System.currentTimeMillis() + ".jpg");
		try {
			InputStream in = context.getContentResolver().openInputStream(uri);
			OutputStream out = new FileOutputStream(path);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// Copies in 8 KB blocks until read returns -1 at the end of the stream.
				while ((n = in.read(buffer)) != -1)
					out.write(buffer, 0, n);
			} finally {
				in.close();
				out.close();
			}
			return path;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
