package com.meltaren.canall;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.GestureImageView;

public class PhotoOverlayFragment extends Fragment
{
	public interface OnTapListener
	{
		public void OnTap(GestureImageView view);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.photo_overlay, container, false);
	}

	public static Bitmap filterImage(Bitmap bitmap, int maxWidth, int maxHeight, int type)
	{
		return bitmap;
	}

	public void startCamera()
	{
	}

	public void showMenu(int menu)
	{
	}
}
