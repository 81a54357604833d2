/*
 * A viewable image that takes its bitmap from the app cache, a NetworkConnection download or
 * another ScriptImage named by "instance", plus an optional focus image loaded through a
 * PhotoLoader. downloadImage starts the work, and the bitmap callback on the download thread fills
 * m_Image, sets the volatile m_ImageDone and tells m_DownloadListener. getImageNow and getImage
 * block by polling m_ImageDone, and stopDownload releases such a wait. m_Connection is non-null
 * only while a download is pending.
 */
package com.meltaren.canall.net;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.meltaren.canall.Home;
import com.meltaren.canall.MobileApp;
import com.meltaren.canall.PhotoLoader;

public class ScriptImage extends ScriptViewable 
					implements 	NetworkConnection.onBitmapDownloadListener,  
								NetworkConnection.onImageDataDownloadListener {
	/**
	 * Filled only by ImageDataDownloadCallback; the bitmap path fills m_Image instead.
	 */
	public byte[] m_ImageData;
	public Bitmap m_Image;
	public Bitmap m_FocusImage;
	public String  m_ImageRef;
	public volatile boolean m_ImageDone = false;
	public int m_ImageResID = 0;
	public String m_FocusRef;
	
	public NetworkConnection m_Connection = null;
	public PhotoLoader m_FocusLoader = new PhotoLoader(Home.pHome);
	
	/**
	 * Only a non-null bitmap is kept. After a failed load, isFocusImageDone stays false while
	 * "focus_image" is set.
	 */
	public  PhotoLoader.PhotoLoadListener m_FocusLoadListener = new  PhotoLoader.PhotoLoadListener() {

		@Override
		public void PhotoLoadDone(ImageView imageView, Bitmap bitmap) {
			
			if (bitmap != null) {
				 m_FocusImage = bitmap;
				 if (m_DownloadListener != null)
					 m_DownloadListener.focusDownloadFinished(m_FocusImage);
			}
			
		}
	  };

	public interface onScriptImageDownloadListener {
		public void imageDownloadFinished(Bitmap image);
		public void focusDownloadFinished(Bitmap image);
	}
	
	public onScriptImageDownloadListener m_DownloadListener = null;
	
	/**
	 * Runs on the download thread, so the listener's imageDownloadFinished is called there; a
	 * failed download stores and reports null.
	 */
	@Override
	public void BitmapDownloadCallback(Bitmap bitmap) {
		m_Image = bitmap;
		MobileApp.pApp.addImageToCache(m_ImageRef, bitmap);
		m_ImageDone = true;
		m_Connection.done();
		m_Connection = null;
		if (m_DownloadListener != null)
			m_DownloadListener.imageDownloadFinished(m_Image);
	}

	@Override
	public void ImageDataDownloadCallback(byte[] imageData) {
		m_ImageData = imageData;
		m_ImageDone = true;
		m_Connection.done();
		m_Connection = null;
	}

	
	public void downloadImage() {
		// A download already pending is left alone, so repeated calls start only one connection.
		if (m_Connection != null) return;
		m_ImageDone = false;
    	m_ImageRef = getImageRef();
    	if (m_ImageRef != null) {
    		// The resource id is looked up even when the bitmap then comes from the cache or a
    		// download.
    		m_ImageResID = MobileApp.pApp.getImageResIdByName(m_ImageRef);
    		Bitmap cachedImage = MobileApp.pApp.getImageByName(m_ImageRef);
    		if (cachedImage != null) {
    			m_Image = cachedImage;
    			m_ImageDone = true;
    			// On a cache hit the listener is called at once, on the caller's thread.
    			if (m_DownloadListener != null)
    				m_DownloadListener.imageDownloadFinished(cachedImage);
    		} else {
    			m_Connection = new NetworkConnection();
    			m_Connection.setOnBitmapDownloadListener(this);
    			m_Connection.getBitmap(m_ImageRef);
    		}
    	} else {
    		// With no "ref", the bitmap is shared from the registered ScriptImage named by
    		// "instance" and is not loaded again; the listener is not called on this path.
    		if (m_LocalVars.get("instance") != null) {
    			ScriptImage source = MobileApp.pApp.m_ScriptImages.get(m_LocalVars.get("instance"));
    			m_Image = source.m_Image;
    			m_ImageDone = true;
    		} else
    			m_ImageDone = true;
    	}
	}

	/**
	 * Does nothing without an image view or a "focus_image" value; on a cache miss the loader's
	 * listener later stores the bitmap and reports it.
	 */
	public void getFocusImage(ImageView imageView) {
		if (imageView == null) return;
    	m_FocusRef = m_LocalVars.get("focus_image");
    	if (m_FocusRef != null) {
    		Bitmap cachedImage = MobileApp.pApp.getImageByName(m_FocusRef);
    		if (cachedImage != null) {
    			m_FocusImage = cachedImage;
    			if (m_DownloadListener != null)
    				m_DownloadListener.focusDownloadFinished(cachedImage);
    		} else {
    	 		m_FocusLoader.loadImageResource(imageView, m_FocusRef, m_FocusLoadListener);
    		}
    	}
	}

	/**
	 * Blocks the calling thread, polling every 20 ms, until a callback, a cache hit or
	 * stopDownload sets m_ImageDone.
	 */
	public void getImageNow() {
		downloadImage();
	    
	    while (!m_ImageDone)
	    	try {
	    		Thread.currentThread().sleep(20);
	    	} catch (InterruptedException e) {
	    		e.printStackTrace();
	    	}
	}

	/**
	 * True when a focus image is held, or when no "focus_image" is set at all.
	 */
	public boolean isFocusImageDone() {
		if (m_FocusImage != null)
			return true;
		return (m_LocalVars.get("focus_image") == null);
	}
	
	public boolean isImageDone() {
		return m_ImageDone;
	}

	public byte[] getImageData() {
		return m_ImageData;
	}
  
 	/**
 	 * Loads lazily and blocks on the first call when a reference exists; it can still return null
 	 * after a failed or stopped download.
 	 */
 	public Bitmap getImage() {
 		if (m_Image == null && getImageRef() != null)
 			getImageNow();
		return m_Image;
 	}

 	public void setOnScriptImageDownloadListener(onScriptImageDownloadListener l) {
 		m_DownloadListener = l;
 	}
 	
 	/**
 	 * Acts only while a download is pending. It clears results and sets the done flag, so a
 	 * caller waiting in getImageNow returns with no image.
 	 */
 	public void stopDownload() {
 		if (m_Connection != null) {
 			m_ImageDone = true;
 			m_Connection.done();
 			m_Connection = null;
 			m_Image = null;
 			m_ImageData = null;
 		} 

 	}
 	
 	@Override
  	public String getImageRef() {
 		return m_LocalVars.get("ref");
	}

}
