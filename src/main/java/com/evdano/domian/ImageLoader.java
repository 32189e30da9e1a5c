/*
 * Downloads images by URL into a file cache and decodes them with BitmapFactory. loadDrawable
 * returns a cached bitmap at once, or hands a downloaded one to ImageCallback through a Handler on
 * the caller's thread. downFile always downloads, overwriting any cached copy, and reports the
 * saved path.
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

/**
 * Uses the same cache layout and naming as AsyncImageLoader; loadDrawable downloads on a new
 * thread, downFile on the calling thread.
 */
public class ImageLoader {

	// 回调借口
	public interface ImageCallback {
		/**
		 * Called on the thread that invoked loadDrawable; bitmap is null if the download or the
		 * decode failed.
		 */
		public void imageLoaded(Bitmap bitmap, ImageView imageView,String imageUrl);
	}

	public ImageLoader() {

	}

	public Bitmap loadDrawable(final String imageUrl, final ImageView imageView,final ImageCallback imageCallback) {
		Bitmap pic = null;
		// A null or empty URL returns null with no callback.
		if(imageUrl != null && !imageUrl.equals("")){
			String fileName = "";
			try {
				// The name is the last path segment without its extension (the whole segment when it
				// has none). Names that differ only in extension share one cache file.
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1,imageUrl.lastIndexOf("."));
			} catch (Exception e) {
				Log.e("AsyncImageLoader err",e.toString());
				fileName = imageUrl.substring(imageUrl.lastIndexOf("/")+1);
			}
			String dir_path1 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator;
			String dir_path2 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator+"avatar"+File.separator;
			final String file_path="" + dir_path2 + fileName;

			File aFile = new File(file_path);
			// An existing file is never downloaded again; its decode result, possibly null, is
			// returned directly.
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

				// Uses the calling thread's Looper, so loadDrawable must be called on a thread
				// that has one.
				final Handler handler = new Handler() {
					public void handleMessage(Message message) {
						imageCallback.imageLoaded( (Bitmap) message.obj,imageView,imageUrl);
					}
				};

				// Null is returned while the download runs; the callback then gets the result.
				new Thread() {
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

	/**
	 * Blocks the calling thread on network and file I/O. It returns the cache path only if the
	 * saved data decodes as a bitmap, else null.
	 */
	public String downFile(final String fileurl) {
		String file_path=null;
		if(fileurl != null && !fileurl.equals("")){
			String fileName = "";
			try {
				fileName = fileurl.substring(fileurl.lastIndexOf("/")+1,fileurl.lastIndexOf("."));
			} catch (Exception e) {
				Log.e("AsyncImageLoader err",e.toString());
			}
			if(fileName==null || fileName.equals(""))
				fileName = "tempavatar";
			Log.i("loadDrawable fileName=",fileName);
			String dir_path1 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator;
			String dir_path2 = Environment.getExternalStorageDirectory()+File.separator+"Dating"+File.separator+"avatar"+File.separator;
			file_path="" + dir_path2 + fileName;
			Log.i("loadDrawable file_path=",file_path);
			File file_dir = new File(dir_path1);
			if (!file_dir.exists()) {
				file_dir.mkdirs();
			}
			File file_dir1 = new File(dir_path2);
			if (!file_dir1.exists()) {
				file_dir1.mkdirs();
			}
			// Downloads even if the file already exists, overwriting the old contents.
			Bitmap b = loadImageFromUrl(fileurl,file_path);
			if(b==null){
				file_path=null;
			}
		}
		return file_path;
	}

	public static Bitmap loadImageFromUrl(String url,String file_path) {
		Bitmap pic = null;
		// Any failure from connecting through decoding is caught and logged, and null is returned.
		try {
			URL m = new URL(url);
			InputStream i = (InputStream) m.getContent();
			byte[] data = readInputStream(i);
			File file = new File(file_path);
			// Returns false without error when the file exists; the stream below truncates it
			// anyway.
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
		// Reads in 1024-byte chunks until read returns -1. The stream is closed only when the end
		// is reached normally, not when read throws.
		while( (len=inputStream.read(buffer)) != -1){
			outStream.write(buffer, 0, len);
		}
		inputStream.close();
		return outStream.toByteArray();
	}
}
