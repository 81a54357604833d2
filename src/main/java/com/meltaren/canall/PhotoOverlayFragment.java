/*
 * Keeps the camera tied to the fragment's lifecycle: it is opened in onResume only while the
 * camera menu shows and released in onPause. The preview needs both an open camera and a live
 * surface, so startCamera and surfaceCreated each try to start it, and whichever runs last
 * succeeds. A capture arrives in onPictureTaken, which draws the overlay on the photo, saves it
 * and switches to the share menu. The photo list adds thumbnails tagged with their paths. Taps on
 * them come back to onClick, and every PhotoLoader result is returned through PhotoLoadDone.
 * m_nMenu records the state that showMenu last set.
 */
package com.meltaren.canall;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.GestureImageView;
import com.meltaren.canall.views.GestureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The camera preview under the scripts' overlay image (photooverlay_image). A tap on the overlay
 * turns its editing on or off; while on it is moved, scaled and rotated. A photo is taken with the
 * overlay drawn on it and saved, or picked from the saved and gallery photos, then shared.
 */
public class PhotoOverlayFragment extends Fragment implements SurfaceHolder.Callback, Camera.PictureCallback, View.OnClickListener, PhotoLoader.PhotoLoadListener
{
	// Menus: the fragment's buttons for each state
	public static final int MENU_CAMERA = 1;
	public static final int MENU_SHARE = 2;
	public static final int MENU_SHARED = 3;
	public static final int MENU_PHOTOS = 4;
	/**
	 * Side in pixels of each thumbnail view, and of the bitmaps requested for saved photos.
	 */
	private static final int THUMB_SIZE = 96;
	/**
	 * Any value works here, as long as onRequestPermissionsResult checks for the same one.
	 */
	private static final int CAMERA_REQUEST_CODE = 725;
	/**
	 * Each of these gets this fragment as its click listener. showMenu shows or hides every one of
	 * them except photoClose.
	 */
	private static final int[] BUTTONS = { R.id.photoTake, R.id.photoFilter, R.id.photoPhotos, R.id.photoFacebook, R.id.photoTwitter, R.id.photoCamera, R.id.photoClose };

	/**
	 * Set on the overlay view in onCreateView, where each tap flips the overlay between editing
	 * and fixed.
	 */
	public interface OnTapListener
	{
		public void OnTap(GestureImageView view);
	}

	private View m_View;
	private SurfaceView m_Preview;
	private GestureView m_Gesture;
	private GestureImageView m_Overlay;
	private ImageView m_Photo;
	private LinearLayout m_Thumbnails;
	private PhotoLoader m_Loader;
	public Camera m_Camera;
	private boolean m_bSurfaceReady = false;
	/**
	 * The state that showMenu last set. onResume reopens the camera only in MENU_CAMERA, so coming
	 * back to a photo or to the list keeps that screen.
	 */
	private int m_nMenu = MENU_CAMERA;
	private String m_PhotoPath;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		m_View = inflater.inflate(R.layout.photo_overlay, container, false);
		m_Preview = (SurfaceView) m_View.findViewById(R.id.photoPreview);
		m_Gesture = (GestureView) m_View.findViewById(R.id.photoGesture);
		m_Overlay = (GestureImageView) m_View.findViewById(R.id.photoOverlayImage);
		m_Photo = (ImageView) m_View.findViewById(R.id.photoTaken);
		m_Thumbnails = (LinearLayout) m_View.findViewById(R.id.photoThumbnails);
		m_Loader = new PhotoLoader(getActivity());

		// The surface callbacks set m_bSurfaceReady, which startPreview checks before attaching
		// the camera.
		m_Preview.getHolder().addCallback(this);
		for (int id : BUTTONS)
		{
			m_View.findViewById(id).setOnClickListener(this);
		}

		m_Overlay.setOnTapListener(new OnTapListener()
		{
			public void OnTap(GestureImageView view)
			{
				view.setActive(!view.getActive());
			}
		});

		// The name goes with the photo's shares
		String name = MobileApp.pApp.getScriptVarValue("photooverlay_name");
		m_Overlay.m_SaveName = (name == null) ? "" : name;

		String image = MobileApp.pApp.getScriptVarValue("photooverlay_image");
		if (image != null)
		{
			// Loads in the background. PhotoLoadDone receives the bitmap and, because the target
			// is the overlay, passes it to setImage.
			m_Loader.loadImageResource(m_Overlay, image, this);
		}
		else
		{
			// Without an image there is nothing to edit, and no drawable for its touches
			m_Gesture.setVisibility(View.GONE);
		}
		return m_View;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Only the camera screen needs the camera. Other menus leave it closed until the camera
		// button calls startCamera.
		if (m_nMenu == MENU_CAMERA)
		{
			startCamera();
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Other apps get the camera while the overlay is not in front
		if (m_Camera != null)
		{
			m_Camera.release();
			// Cleared so that the next startCamera opens the camera again.
			m_Camera = null;
		}
	}

	public static Bitmap filterImage(Bitmap bitmap, int maxWidth, int maxHeight, int type)
	{
		// Only shrinks, to fit maxWidth x maxHeight; 1 is black and white, 2 is sepia
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		Bitmap filtered = Bitmap.createBitmap(Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), Bitmap.Config.ARGB_8888);

		ColorMatrix colors = new ColorMatrix();
		// Every type is desaturated first. Only type 2 then adds the sepia scale.
		colors.setSaturation(0);
		if (type == 2)
		{
			ColorMatrix sepia = new ColorMatrix();
			// Applied after the grey step, this multiplies red, green and blue by 1, 0.9 and 0.7:
			// a grey of 200 becomes 200, 180, 140.
			sepia.setScale(1f, 0.9f, 0.7f, 1f);
			colors.postConcat(sepia);
		}

		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setColorFilter(new ColorMatrixColorFilter(colors));
		Canvas canvas = new Canvas(filtered);
		// The canvas is scaled instead of resizing the bitmap, so the source is drawn once at 0,0
		// and shrunk with the paint's bitmap filtering.
		canvas.scale(scale, scale);
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return filtered;
	}

	public void startCamera()
	{
		// The permission is checked only while no camera is open. In every branch the method goes
		// on to startPreview and showMenu, so the camera menu shows even while the request is
		// pending or the camera failed to open.
		if (m_Camera == null && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
		{
			// onRequestPermissionsResult comes back here once the camera is allowed
			requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_REQUEST_CODE);
		}
		else if (m_Camera == null)
		{
			try
			{
				m_Camera = Camera.open();
			}
			catch (RuntimeException e)
			{
				// In use by another app, or disabled
				e.printStackTrace();
			}

			if (m_Camera == null)
			{
				Toast.makeText(getActivity(), "The camera is not available", Toast.LENGTH_SHORT).show();
			}
		}
		// Does nothing until a camera and a ready surface both exist.
		startPreview();
		showMenu(MENU_CAMERA);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// On a denial, or an empty result from a cancelled request, the camera stays closed.
		if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
			startCamera();
		}
	}

	private void startPreview()
	{
		if (m_Camera != null && m_bSurfaceReady)
		{
			try
			{
				// The holder must be attached before startPreview. It is attached again on every
				// call, because surfaceDestroyed stops the preview.
				m_Camera.setPreviewDisplay(m_Preview.getHolder());
				m_Camera.startPreview();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		m_bSurfaceReady = true;
		startPreview();
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		m_bSurfaceReady = false;

		if (m_Camera != null)
		{
			// Only the preview stops here. The camera stays open until onPause releases it.
			m_Camera.stopPreview();
		}
	}

	/**
	 * Draws the overlay on the photo as it shows over the preview, scaled from the view to the
	 * photo, and saves it to the app's Pictures folder.
	 */
	public void onPictureTaken(byte[] data, Camera camera)
	{
		// The copy is mutable, which drawing through a Canvas requires.
		Bitmap photo = BitmapFactory.decodeByteArray(data, 0, data.length, MobileApp.m_BitmapOptions).copy(Bitmap.Config.ARGB_8888, true);

		if (m_Overlay.m_ImageDone)
		{
			// Editing is switched off first, so the overlay is drawn in its fixed state.
			m_Overlay.setActive(false);
			Canvas canvas = new Canvas(photo);
			// Maps view pixels to photo pixels on each axis separately: a 720 x 1280 overlay view
			// and a 1920 x 2560 photo give scales of 2.67 and 2, so the overlay lands where it
			// appeared over the preview.
			canvas.scale((float) photo.getWidth() / m_Overlay.getWidth(), (float) photo.getHeight() / m_Overlay.getHeight());
			m_Overlay.draw(canvas);
		}

		// Named by the current time in milliseconds, so each save gets a new name.
		File file = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
		try
		{
			FileOutputStream out = new FileOutputStream(file);
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		// This path is what the share buttons send.
		m_PhotoPath = file.getPath();
		m_Photo.setImageBitmap(photo);
		showMenu(MENU_SHARE);
	}

	public void onClick(View v)
	{
		int id = v.getId();

		if (id == R.id.photoTake)
		{
			if (m_Camera != null)
			{
				// The JPEG arrives in onPictureTaken. The preview stops while the picture is
				// taken, and the camera button later restarts it through startCamera.
				m_Camera.takePicture(null, null, this);
			}
		}
		else if (id == R.id.photoFilter)
		{
			// Cycles the overlay's filter type through 0, 1 and 2: from 2, (2 + 1) % 3 gives 0.
			m_Overlay.setFilterType((m_Overlay.m_nFilterType + 1) % 3);
		}
		else if (id == R.id.photoPhotos)
		{
			showPhotos();
		}
		else if (id == R.id.photoFacebook)
		{
			// Home is given this fragment so that it can report the finished share back.
			Home.pHome.OpenShareDialog(m_PhotoPath, m_Overlay.m_SaveName, this);
		}
		else if (id == R.id.photoTwitter)
		{
			Home.pHome.Twitter(m_PhotoPath, m_Overlay.m_SaveName);
		}
		else if (id == R.id.photoCamera)
		{
			startCamera();
		}
		else if (id == R.id.photoClose)
		{
			Home.pHome.closePhotoOverlay();
		}
		else if (v.getTag() != null)
		{
			// A photo of the list
			m_PhotoPath = (String) v.getTag();
			// Only thumbnails carry a tag, and it holds a path. loadFile shows the full photo in
			// the taken-photo view, not the small thumbnail.
			m_Loader.loadFile(m_Photo, m_PhotoPath, this);
			showMenu(MENU_SHARE);
		}
	}

	/**
	 * The photos saved here, then the gallery's
	 */
	private void showPhotos()
	{
		m_Thumbnails.removeAllViews();

		// The list is rebuilt on every call. Saved photos come first, each loaded at THUMB_SIZE.
		for (File file : getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles())
		{
			m_Loader.loadFileThumbnail(addThumbnail(file.getPath()), file.getPath(), THUMB_SIZE, THUMB_SIZE, this);
		}

		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA };
		// Column 0 is the ID that loadMediaStore fetches by. Column 1 is the file path, which
		// becomes the thumbnail's tag.
		Cursor cursor = getActivity().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null, null);
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				m_Loader.loadMediaStore(addThumbnail(cursor.getString(1)), cursor.getInt(0), this);
			}
			cursor.close();
		}
		showMenu(MENU_PHOTOS);
	}

	private ImageView addThumbnail(String path)
	{
		ImageView thumbnail = new ImageView(getActivity());
		thumbnail.setLayoutParams(new LinearLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE));
		// The tag carries the path to onClick, which uses it to tell a thumbnail from a button.
		thumbnail.setTag(path);
		thumbnail.setOnClickListener(this);
		m_Thumbnails.addView(thumbnail);
		return thumbnail;
	}

	public void PhotoLoadDone(ImageView imageView, Bitmap bitmap)
	{
		// The overlay takes its bitmap through setImage. The taken photo and the thumbnails take
		// theirs through setImageBitmap.
		if (imageView == m_Overlay)
		{
			m_Overlay.setImage(bitmap);
		}
		else
		{
			imageView.setImageBitmap(bitmap);
		}
	}

	/**
	 * 1 camera, 2 share the photo, 3 shared (Home's call when a share completes), 4 photos
	 */
	public void showMenu(int menu)
	{
		m_nMenu = menu;
		// After a share the photo stays shown while both share buttons hide. photoCamera shows in
		// every menu except the camera menu.
		show(R.id.photoTaken, menu == MENU_SHARE || menu == MENU_SHARED);
		show(R.id.photoList, menu == MENU_PHOTOS);
		show(R.id.photoTake, menu == MENU_CAMERA);
		show(R.id.photoFilter, menu == MENU_CAMERA);
		show(R.id.photoPhotos, menu == MENU_CAMERA);
		show(R.id.photoFacebook, menu == MENU_SHARE);
		show(R.id.photoTwitter, menu == MENU_SHARE);
		show(R.id.photoCamera, menu != MENU_CAMERA);
	}

	private void show(int id, boolean shown)
	{
		m_View.findViewById(id).setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
