/*
 * Loads an image by URL through a file cache in the Dating/avatar directory on external storage.
 * loadDrawable maps the URL to a cache file and decodes and returns it at once if the file is
 * present. Otherwise a worker thread calls loadImageFromUrl to download, save and decode it, and a
 * Handler passes the result back to the caller's thread through ImageCallback.
 */
package com.evdano.domian;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.evdano.utils.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class AsyncImageLoader {

	// 回调借口
	public interface ImageCallback {
		/**
		 * Runs on the thread that called loadDrawable; bitmap is null when the download or the
		 * decode failed.
		 */
		public void imageLoaded(Bitmap bitmap, ImageView imageView,String imageUrl);
	}

	public AsyncImageLoader() {

	}

	public Bitmap loadDrawable(final String imageUrl, final ImageView imageView,final ImageCallback imageCallback) {
		Bitmap pic = null;
		// A null or empty URL returns null and never triggers the callback.
		if(imageUrl != null && !imageUrl.equals("")){
			String fileName = "";
			try {
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.lastIndexOf("."));
			} catch (Exception e) {
				Log.e("AsyncImageLoader err",e.toString());
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
			}
			String dir_path1 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator;
			String dir_path2 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator+"avatar"+File.separator;
			final String file_path="" + dir_path2 + fileName;

			File aFile = new File(file_path);
			// Once the file exists, no download is attempted again; the result is whatever
			// decodeFile yields, possibly null.
			if ( aFile.exists() ) {
				pic = BitmapFactory.decodeFile(file_path,null);
			} else {
				File file_dir = new File(dir_path1);
				if (!file_dir.exists()) {
					file_dir.mkdirs();
				}
				File file_dir1 = new File(dir_path2);
				if (!file_dir1.exists()) {
					file_dir1.mkdirs();
				}

				// Bound to the calling thread's Looper, so loadDrawable must be called on a thread
				// that has one.
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						imageCallback.imageLoaded((Bitmap) message.obj,imageView,imageUrl);
					}
				};
				new Thread() {
					@Override
					public void run() {
						Bitmap pic = loadImageFromUrl(imageUrl,file_path);
						Message message = handler.obtainMessage(0,pic);
						handler.sendMessage(message);
					}
				}.start();
			}
		}
		return pic;
	}

	public static Bitmap loadImageFromUrl(String url,String file_path) {
		Bitmap pic = null;
		try {
			URL m = new URL(url);
			InputStream i = (InputStream) m.getContent();
			byte[] data = readInputStream(i);
			File file = new File(file_path);
			// createNewFile does nothing if the file already exists, and FileOutputStream then
			// overwrites it.
			file.createNewFile();
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			pic = BitmapFactory.decodeFile(file_path,null);
		} catch (Exception e) {
			Log.e("saveImage",e.toString());
		}
		return pic;
	}


	/**
	 * 从输入流中获取字节数组
	 */
	private static byte[] readInputStream(InputStream inputStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		// Reads 1024 bytes at a time until read returns -1, so the whole image is held in memory
		// before it is written.
		while( (len=inputStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		inputStream.close();
		return outStream.toByteArray();
	}
}
