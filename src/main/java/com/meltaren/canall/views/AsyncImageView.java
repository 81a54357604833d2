package com.meltaren.canall.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.meltaren.canall.Home;
import com.meltaren.canall.net.NetworkConnection;

/**
 * An image view that downloads its image off the UI thread. The downloaded bitmap is kept as
 * originalBitmap and shown through setFilteredImage, so subclasses can show a filtered copy.
 */
public class AsyncImageView extends ImageView implements NetworkConnection.onBitmapDownloadListener {
	public Bitmap originalBitmap;
	public boolean m_ImageDone = false;
	public int m_nFilterType = 0;
	public NetworkConnection m_Connection;

	public AsyncImageView(Context context) {
		super(context);
	}

	public AsyncImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AsyncImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void loadImage(String url) {
		cancelLoading();
		m_ImageDone = false;
		m_Connection = new NetworkConnection();
		m_Connection.setOnBitmapDownloadListener(this);
		m_Connection.getBitmap(url);
	}

	/**
	 * A download still running is ignored when it ends.
	 */
	public void cancelLoading() {
		if (m_Connection != null) {
			m_Connection.done();
			m_Connection = null;
		}
	}

	@Override
	public void BitmapDownloadCallback(final Bitmap bitmap) {
		final NetworkConnection connection = m_Connection;
		Home.pHome.runOnUiThread(new Runnable() {
			public void run() {
				if ((connection == null) || (connection != m_Connection))
					return;
				m_Connection = null;
				setImage(bitmap);
			}
		});
	}

	public void setImage(Bitmap bitmap) {
		originalBitmap = bitmap;
		setFilteredImage();
		m_ImageDone = true;
		onImageLoaded();
	}

	public void onImageLoaded() {
	}

	public void setFilterType(int filterType) {
		m_nFilterType = filterType;
		setFilteredImage();
	}

	public void setFilteredImage() {
		setImageBitmap(originalBitmap);
	}
}
