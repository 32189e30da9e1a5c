/*
 * Shows one image full-screen in a title-less dialog that closes when the image is tapped. show()
 * builds the dialog before loading so the ImageView exists for the callback. A cached picture is
 * set at once; otherwise a default icon stays until the download callback replaces it.
 */
package com.evdano.domian;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageView;

import com.evdano.dating.R;
import com.evdano.domian.AsyncImageLoader.ImageCallback;

public class AlertImageDialog {
	
	private Context context;
	private Dialog dialog;
	private ImageView image;
	private Bitmap bitmap;
	private String imagePath;
	
	public AlertImageDialog(Context context,String originalImage){
		this.context = context;
		this.imagePath = originalImage;
	}
	
	public void show(){
		AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
		create();
		// The field only ever receives a cached bitmap decoded synchronously. A downloaded one
		// goes straight to the view, and a failed download leaves the default icon in place.
		bitmap = asyncImageLoader.loadDrawable(imagePath, image, new ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, ImageView imageView,String imageUrl) {
				if (imageBitmap != null)
					imageView.setImageBitmap(imageBitmap);
			}
		});
		
		if(bitmap == null){
			image.setImageResource(R.drawable.default_icon);
		}else{
			image.setImageBitmap(bitmap);
		}
		dialog.show();
	}
	
	private void create(){
		dialog = new Dialog(context);
		// Requesting a window feature must come before setContentView.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
		dialog.setContentView(R.layout.image_dialog);
		initImageView();
	}
	
	private void initImageView(){
		image = (ImageView) dialog.findViewById(R.id.image);
		if(bitmap != null){
			image.setImageBitmap(bitmap);
		}
		image.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(dialog!=null){
					dialog.dismiss();
				}
			}
		});
	}
	
	/**
	 * Built during construction, so AlertImageDialog must be created on a thread that has a
	 * Looper.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				if(bitmap!=null){
					image.setImageBitmap(bitmap);
				}
			}
		};
	};

}
