/*
 * A text view that can also show an image and a highlight bitmap, loading each from the app image
 * cache or through a NetworkConnection. getImagesNow loads the image first and then the highlight,
 * blocking and polling the volatile done flags that the download callback sets on the download
 * thread. m_nCurrentDownloadTask tells the single callback which slot to fill, so the two
 * downloads must not overlap. Width and height come from the image when the base view reports
 * none.
 */
package com.meltaren.canall.net;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;

import com.meltaren.canall.MobileApp;

public class ScriptButton extends ScriptTextview 
							implements NetworkConnection.onBitmapDownloadListener  {
	public String imageRef;
	public String highlightRef;
	public Bitmap image = null;
	/**
	 * Volatile because they are set on the download thread and polled by the calling thread in
	 * getImagesNow.
	 */
	public volatile boolean imageDone = false;
	public Bitmap highlight = null;
	public volatile boolean highlightDone = false;
	public NetworkConnection connection;
	public static final int DOWNLOAD_TASK_IMAGE = 0;
	public static final int DOWNLOAD_TASK_HIGHLIGHT = 1;
	public boolean m_ImageButton = false;
	/**
	 * -1 when idle; 0 or 1 while getImagesNow is running, choosing where BitmapDownloadCallback
	 * stores its bitmap.
	 */
	public int m_nCurrentDownloadTask = -1;
    
	@Override
	public void BitmapDownloadCallback(Bitmap bitmap) {
		// Any value other than DOWNLOAD_TASK_IMAGE, including -1, stores the bitmap as the
		// highlight.
		if (m_nCurrentDownloadTask == DOWNLOAD_TASK_IMAGE) {
			image = bitmap;
			// A null bitmap from a failed download is still stored and passed to the cache, and
			// the done flag is set either way.
			MobileApp.pApp.addImageToCache(imageRef, bitmap);
			imageDone = true;
		} else {
			highlight = bitmap;
			MobileApp.pApp.addImageToCache(highlightRef, bitmap);
			highlightDone = true;
		}
		connection.done();
		connection = null;
	}
	
	public int getFontHighlightColor() {
		String color = m_LocalVars.get("fonthighlightcolor");
		if (color != null) {
			try {
				// The stored value has no "#", so "ff0000" becomes "#ff0000"; a value
				// Color.parseColor rejects gives white.
				return Color.parseColor("#" + color);
			} catch ( Exception e) {
				e.printStackTrace();
				return Color.WHITE;
			}
		} 
		return Color.WHITE;		
	}

	public int getFontSelectedColor() {
		String color = m_LocalVars.get("fontselectedcolor");
		if (color != null) {
			try {
				return Color.parseColor("#" + color);
			} catch ( Exception e) {
				e.printStackTrace();
				return Color.WHITE;
			}
		} 
		return Color.WHITE;		
	}

	/**
	 * Once "type" is "fixed", m_ImageButton stays true; this method never sets it back to false.
	 */
	public boolean getFixedSize() {
		String str = m_LocalVars.get("type");
		if (str != null) {
			if (str.compareTo("fixed") == 0)
				m_ImageButton = true;
		}
		return m_ImageButton;
	}
	
	public Bitmap getHighlight() {
		return highlight;
	}

	public Bitmap getImage() {
		return image;
	}
	
	/**
	 * A base height of 0 falls back to the image height, and to 0 when there is no image yet.
	 */
	@Override
	public int getHeight() {
		int h = super.getHeight();
		if (h != 0) return h;
		if (image != null)
			return image.getHeight();
		else
			return 0;
	}

	@Override
	public int getWidth() {
		int w = super.getWidth();
		if (w != 0) return w;
		if (image != null)
			return image.getWidth();
		else
			return 0;
	}

	/**
	 * With no image reference the image is marked done and left null, so getImagesNow does not
	 * wait.
	 */
	public void downloadImage() {
		image = null;
		imageDone = false;
		imageRef = getImageRef();
		if (imageRef != null) {
			Bitmap cachedImage = MobileApp.pApp.getImageByName(imageRef);
			if (cachedImage != null) {
				image = cachedImage;
				imageDone = true;
			} else {
				connection = new NetworkConnection();
				connection.setOnBitmapDownloadListener(this);
				connection.getBitmap(imageRef);
			}
		} else {
			imageDone = true;
		}
	}

	public void loadHighlight() {
		highlight = null;
		highlightDone = false;
		highlightRef = getHighlightRef();
		if (highlightRef != null) {		
    		// "none" in any letter case means no highlight at all, not even a darkened copy.
    		if (highlightRef.compareToIgnoreCase("none") == 0)
    			highlightDone = true;
    		else {
	    		Bitmap cachedImage = MobileApp.pApp.getImageByName(highlightRef);
	    		if (cachedImage != null) {
	    			highlight = cachedImage;
	        		highlightDone = true;
	    		} else {
	       			connection = new NetworkConnection();
	       			connection.setOnBitmapDownloadListener(this);
	       			connection.getBitmap(highlightRef);
	    		}
    		}
		} else {
			// without a highlight image, a darkened copy of the image is used
			if (image != null) {
				Bitmap.Config config = image.getConfig();
				if (config == null) {
					config = Bitmap.Config.ARGB_8888;
				}
				int width = image.getWidth();
				int height = image.getHeight();
				// Bitmap.createBitmap rejects a width or height of 0, so an empty image gets no
				// highlight.
				if (width > 0 && height > 0) {
					highlight = Bitmap.createBitmap(width, height, config);
					Canvas canvas = new Canvas(highlight);
					Paint paint = new Paint();
					// The multiply color Color.GRAY scales each RGB channel by 0x88/255, so a
					// channel of 200 becomes about 107, and the add color puts 1 on blue.
					paint.setColorFilter(new LightingColorFilter(Color.GRAY, 1));    // here, mul is the color you want to apply
					Rect rect = new Rect(0, 0, image.getWidth(), image.getHeight());
					canvas.drawBitmap(image, null, rect, paint);
				}
			}
    		// Marked done even when there is no image to darken, leaving highlight null.
    		highlightDone = true;
		}
	}

	public void setNewImages(String imageRef, String highlightRef) {
		m_LocalVars.put("image", imageRef);
		m_LocalVars.put("highlight", highlightRef);
		getImagesNow();
		m_ImageButton = true;
	}
	
	/**
	 * The image must be finished before loadHighlight, because a button without a highlight
	 * reference darkens the image, and both loads share the connection field.
	 */
	public void getImagesNow() {
		m_nCurrentDownloadTask = DOWNLOAD_TASK_IMAGE;
		downloadImage();
		while (!imageDone)
			try {
				Thread.currentThread().sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}

		m_nCurrentDownloadTask = DOWNLOAD_TASK_HIGHLIGHT;
		loadHighlight();
		while (!highlightDone)
			try {
				Thread.currentThread().sleep(20);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Runs once after the second loop; each loop body is only the try statement.
			m_nCurrentDownloadTask = -1;
	}

      
}
