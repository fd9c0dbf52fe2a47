package com.draviria.ads;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Runs downloads off the UI thread and reads URLs.
 */
public class DownloadHelper {
	private static final String TAG = DownloadHelper.class.getSimpleName();
	private final Handler handler;

	public DownloadHelper(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Runs the task's request on a worker thread; its onFailure runs on this helper's handler if the request throws.
	 */
	public void asyncDownload(final IAsyncDownload task) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					task.request();
				} catch (Exception e) {
					if (AdConfig.DEBUG)
						Log.d(TAG, "download failed: " + e);
					handler.post(new Runnable() {
						@Override
						public void run() {
							task.onFailure();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Downloads an image, trying up to retries times, and saves it in the asset folder under localFileName.
	 * @return the image, or null if it could not be had
	 */
	public Bitmap getBitmapFromUrl(String url, String localFileName, int retries) {
		for (int i = 0; i < retries; i++) {
			try {
				byte[] data = read(url, null);
				Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
				if (bitmap != null) {
					FileOutputStream out = new FileOutputStream(Utility.getAssetFile(localFileName));
					try {
						out.write(data);
					} finally {
						out.close();
					}
					return bitmap;
				}
			} catch (IOException e) {
				if (AdConfig.DEBUG)
					Log.d(TAG, "attempt " + (i + 1) + " to download " + url + " failed: " + e);
			}
		}
		return null;
	}

	public static String readFromUrl(String url, String gameTag) throws IOException {
		return new String(read(url, gameTag), StandardCharsets.UTF_8);
	}

	private static byte[] read(String url, String gameTag) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			if (gameTag != null)
				connection.setRequestProperty("game_tag", gameTag);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}
}
