/*
 * Loads bytes, bitmaps or text for a reference that may be relative, and hands the result to a
 * listener from a fresh background thread. setURLString turns the reference into urlString, a get
 * method starts a task thread, and the thread's run calls the matching download method and then
 * the listener. Every download goes through openHttpConnection, which tries an external app file,
 * then a raw resource, then an HTTP GET. The listeners and urlString are shared instance state, so
 * the listener must be set before the get call, and an instance should carry only one request at a
 * time.
 */
package com.meltaren.canall.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meltaren.canall.MobileApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;

public class NetworkConnection  {
	/**
	 * Each holds the last thread started by its get method, until done() drops it.
	 */
	public DownloadImageDataTask imageDataTask;
	public DownloadBitmapTask bitmapTask;
    public DownloadStringTask stringTask;
    /**
     * Each listener serves one request and is set back to null by its task's thread.
     */
    public onXMLDownloadListener xmlListener = null;
	public onImageDataDownloadListener imageDataListener = null;
	public onBitmapDownloadListener bitmapListener = null;
	/**
	 * Absolute URL written by setURLString and read only when a task thread runs, so a later get
	 * call on the same instance changes what an earlier, not yet running task fetches.
	 */
	public String urlString;

    public interface onImageDataDownloadListener {
		public void ImageDataDownloadCallback(byte[] imageData);
	}
	public interface onBitmapDownloadListener {
		public void BitmapDownloadCallback(Bitmap image);
	}
	public interface onXMLDownloadListener {
        public void XMLDownloadCallback(String xml);
    }

    /**
     * Reads the whole stream into memory and closes it, also on a read error; an empty stream
     * gives an empty array.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream)
            throws IOException {

        BufferedInputStream bufferedInputStream = new BufferedInputStream(
                inputStream, 8192);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] buf = new byte[1024];
        int bytesRead = 0;
        try {
            while ((bytesRead = bufferedInputStream.read(buf)) != -1) {
                if (bytesRead > 0) {
                    byteArrayOutputStream.write(buf, 0, bytesRead);
                }
            }
        } finally {
            // Also closed when a read fails, which releases the connection.
            bufferedInputStream.close();
        }
        byteArrayOutputStream.close();

        return byteArrayOutputStream.toByteArray();
    }    
	/*
	 * Skips by reading a single byte whenever the wrapped
	 * stream skips nothing, until EOF is reached.
	 */
    public static class HackFlushedInputStream extends FilterInputStream {
        public HackFlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {

            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int byte_ = read();
                    if (byte_ < 0) {
                        break; // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }

                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }
    
	
    /**
     * Lookup order is an external file under the full reference, then a raw resource named by the
     * last path segment, then HTTP; a null string is rejected at once with an IOException.
     */
    private InputStream openHttpConnection(String strURL) throws IOException {
    	InputStream inputStream = null;
    	if (strURL == null)
    		throw new IOException("NULL String: PossibleRelative URL Failed");
    	inputStream = MobileApp.pApp.getExternalFileByName(strURL);
    	if (inputStream == null) {
	    	// For "images/logo.png", pos is 6 and the raw resource looked up is "logo.png"; with
	    	// no slash, pos is -1 and the whole string is used.
	    	int pos = strURL.lastIndexOf('/');
	    	String resourceName = strURL.substring(pos + 1);
	    	inputStream = MobileApp.pApp.getRawFileByName(resourceName);
    	}
    	if (inputStream == null) {
	        URLConnection conn = new URL(strURL).openConnection();
	        // Only HTTP or HTTPS URLs get this far; other schemes fail before any request is sent.
	        if (!(conn instanceof HttpURLConnection))                     
	                throw new IOException("Not an HTTP Connection");
	            
	        try{
	            HttpURLConnection httpConn = (HttpURLConnection) conn;
	            httpConn.setAllowUserInteraction(false);
	            httpConn.setInstanceFollowRedirects(true);
	            httpConn.setUseCaches(false);
	            httpConn.setRequestMethod("GET");
	            httpConn.connect();
	            int responseCode = httpConn.getResponseCode();
	            if (responseCode == HttpURLConnection.HTTP_OK){
	                inputStream = httpConn.getInputStream();
	            }
	            else
	            	throw new IOException("Error connecting: " + strURL);
	        }
	        catch (Exception e) {                
                throw new IOException("Error connecting: " + strURL);
            }
    	}
        return inputStream;
        }
    
	/**
	 * Absolute http or https references are kept as they are; other references are resolved
	 * against MobileApp.m_BaseUrl.
	 */
	private void setURLString(String str) {
    	if (str.startsWith("http:") || str.startsWith("https:"))
    		urlString = str;
    	else {
    		// Only references containing ".." get full URI resolution, so a base ending in "/a/b/"
    		// with "../c.png" gives ".../a/c.png"; if the base cannot be parsed, urlString becomes
    		// null and the later open fails.
    		if (str.contains("..")) {
    			URI base;
    			try {
    				base = new URI(MobileApp.m_BaseUrl);
    				URI relative = base.resolve(str);
    				urlString = relative.toString();
    			} catch (URISyntaxException e) {
    				e.printStackTrace();
    				urlString = null;
    			}
    		} else 
    			urlString = MobileApp.m_BaseUrl + str;
    	}
    }
	/**
	 * Only drops the task references; a thread that is already running goes on and still calls its
	 * listener.
	 */
	public void done() {
		imageDataTask = null;
		bitmapTask =  null;
		stringTask = null;
    }
	
	/**
	 * Returns null when opening or reading fails, or when BitmapFactory cannot decode the bytes;
	 * decoding uses the shared MobileApp.m_BitmapOptions.
	 */
	public Bitmap downloadBitmap(String urlString) {   
		Bitmap bitmap = null; 
        InputStream in = null;
        byte[] bytearray;
        try {
            in = openHttpConnection(urlString);
            bytearray = convertInputStreamToByteArray(in);
            bitmap = BitmapFactory.decodeByteArray(bytearray, 0, bytearray.length, MobileApp.m_BitmapOptions);
            in.close();
        } 
        catch (IOException e1) {
            e1.printStackTrace();
        }
        
        return bitmap;   
	}

	/**
	 * Returns the raw undecoded bytes, or null when opening or reading fails.
	 */
	public byte[] downloadImageData(String urlString) {
	    InputStream in = null;
	    byte[] imageData = null;

		try {
	        in = openHttpConnection(urlString);

		    imageData = convertInputStreamToByteArray(in);
		    
		    in.close();
		} catch (IOException e1) {
		    e1.printStackTrace();
		}
		
		return imageData;
	}    
	
	/**
	 * Returns null when opening or reading fails and an empty string for an empty body.
	 */
	public String downloadText(String urlString)  {        
        int BUFFER_SIZE = 4096;
        InputStream in = null;
        try {
            in = openHttpConnection(urlString);
        } catch (IOException e1) {
        	e1.printStackTrace();
        	return null;
        }
        
        // No charset is given, so the bytes are decoded with the platform default charset.
        InputStreamReader isr = new InputStreamReader(in);
        int charRead;
        String str = "";
        char[] inputBuffer = new char[BUFFER_SIZE];          
        try {
            // read returns -1 at end of stream, which ends the loop.
            while ((charRead = isr.read(inputBuffer))>0)
            { 
                // Convert the buffer to a string and attach to the current result string.
                str += String.copyValueOf(inputBuffer, 0, charRead);                    
                inputBuffer = new char[BUFFER_SIZE];
            }
            in.close();
        } catch (IOException e) {
        	e.printStackTrace();
        	try {
        		in.close();
        	} catch (IOException e2) {
        		e2.printStackTrace();
        	}
        	return null;
        }    
        
        return str;
        
    } 	
	
	/**
	 * The bitmap listener must already be set, because the thread reads it when it runs and
	 * reports a network error if it is null.
	 */
	public void getBitmap(String str) {
		setURLString(str);
		bitmapTask = new DownloadBitmapTask();
		bitmapTask.start();
	}
	

	public void getImageData(String str) {
		setURLString(str);
		imageDataTask = new DownloadImageDataTask();
		imageDataTask.start();
	}
	

	public void getXmlData(String str) {
    	setURLString(str);
		stringTask = new DownloadStringTask();
    	stringTask.start();
	}

	
    public void setOnXMLDownloadListener(onXMLDownloadListener l) {
        xmlListener = l;
	}
    

	public void setOnImageDataDownloadListener(onImageDataDownloadListener l) {
		imageDataListener = l;
	}

	
	public void setOnBitmapDownloadListener(onBitmapDownloadListener l) {
		bitmapListener = l;
	}

	
	/**
	 * Runs once on its own thread, so the callback is not on the UI thread. The listener is
	 * cleared before the callback and must be set again before the next getXmlData.
	 */
	public class DownloadStringTask extends Thread {		
		private DownloadStringTask() {}

		@Override
		public void run() {
			// Cleared before the callback, so a listener that the callback sets for its next
			// getXmlData is kept.
			onXMLDownloadListener listener = xmlListener;
			xmlListener = null;
			if (listener == null)
				MobileApp.pApp.showNetworkError("Network Error", "No XMLDownloadListener");
			else 
				listener.XMLDownloadCallback(downloadText(urlString));
		}
	}
	
	/**
	 * Runs once on its own thread and calls the image data listener on that thread.
	 */
	public class DownloadImageDataTask extends Thread {		
		private DownloadImageDataTask() {}

		@Override
		public void run() {
			if (imageDataListener == null)
				MobileApp.pApp.showNetworkError("Network Error", "No ImageDownloadListener");
			else 
				imageDataListener.ImageDataDownloadCallback(downloadImageData(urlString));
			// Cleared after the callback returns, so a listener set from inside the callback is
			// discarded.
			imageDataListener = null;
		}
	}

	/**
	 * Runs once on its own thread and calls the bitmap listener on that thread.
	 */
	public class DownloadBitmapTask extends Thread {		
		private DownloadBitmapTask() {}

		@Override
		public void run() {
			if (bitmapListener == null)
				MobileApp.pApp.showNetworkError("Network Error", "No BitmapDownloadListener");
			else 
				bitmapListener.BitmapDownloadCallback(downloadBitmap(urlString));
			// Cleared after the callback returns, as in DownloadImageDataTask.
			bitmapListener = null;
		}
	}



}
