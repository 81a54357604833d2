/*
 * Runs the app's main screen: it shows a splash image until HomeIsReady swaps in the home layout
 * with HomeView. Other code reaches it through the static pHome to open overlays, a web page,
 * video players, a map or share dialogs. Most overlays are fragments added to home_parent on the
 * back stack, and their close methods pop the newest back-stack entry. Twitter sign-in is an OAuth
 * flow that passes through the shared WebView, and Facebook and billing results come in through
 * onActivityResult. A shake detector runs on accelerometer events while the activity is started.
 */
package com.meltaren.canall;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.meltaren.canall.net.ScriptVideo;
import com.meltaren.canall.views.AbsoluteView;
import com.meltaren.canall.views.HomeView;
import com.meltaren.canall.youtubeplayerview.YoutubePlayerViewActivity;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareOpenGraphAction;
import com.facebook.share.model.ShareOpenGraphContent;
import com.facebook.share.model.ShareOpenGraphObject;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.HashMap;

import twitter4j.AsyncTwitter;
import twitter4j.AsyncTwitterFactory;
import twitter4j.Status;
import twitter4j.TwitterAdapter;
import twitter4j.TwitterException;
import twitter4j.TwitterMethod;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class Home extends FragmentActivity
{
	public static final String MAP_FRAGMENT_TAG = "map";

	/**
	 * Assigned at the start of onCreate to the newest instance and never cleared here, so callers
	 * can reach it while HomeView is still being built.
	 */
	public static Home pHome;

	/**
	 * Set only in HomeIsReady; the web page methods use it without a null check whenever the photo
	 * overlay is absent.
	 */
	ViewGroup m_HomeParent;
	HomeView m_HomeView;
	/**
	 * Non-null exactly while a web page is shown; onKeyDown, onPause and onResume use it as that
	 * flag, and openWebPage keeps it to a single instance.
	 */
	WebView m_WebView;
	/**
	 * Built in the constructor, so it exists before onCreate; openTwitch and openKaltura pause its
	 * audio.
	 */
	public RadioManager mRadioManager;

	/**
	 * titleText and messageText are written by showErrorDialog and read only by the legacy
	 * onCreateDialog.
	 */
	AlertDialog alertDialog;
	String titleText;
	String messageText;

	/**
	 * OAuth state: a non-null requestToken means authorization started but no access token came
	 * back yet; a non-null accessToken means signed in for this instance.
	 */
	AsyncTwitter twitter;
	AccessToken accessToken;
	RequestToken requestToken;
	
	//Facebook
	CallbackManager mCallbackManager;
	
	// Loading image
	private ImageView m_LoadImage;
	/**
	 * Both splash views are dropped in HomeIsReady once the home layout replaces them.
	 */
	private ImageView m_LoadBg;
	
	// Gps Map fragment
	LocationMapFragment mMapFragment;
	
	// Store
	IabHelper mStoreHelper;
	
	// Fragment tags
	private final String twitFragTag = "twitter";
	/**
	 * Also used to find the overlay that hosts the web page and receives share and camera
	 * callbacks.
	 */
	private final String photoFragTag = "photooverlay";
	private final String remindFragTag = "reminder";
	private final String youtubeFragTag = "youtube";
	private final String twitchFragTag = "twitch";
	private final String radioFragTag = "radio";
	private final String fsvideoFragTag = "fsvideo";
	private final String kalturaFragTag = "kaltura";
	
	// Twitter image
	private String m_TwitImagePath = null;
	/**
	 * Set by Twitter(path, name) and used once by openTwitterFragment; the empty default lets it
	 * be appended to the tweet text without changing it.
	 */
	private String m_TwitImageName = "";
	
	// Youtube api init parameter data
	HashMap<String, Object> playerParams;
	
	// Accelerometer
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private SensorManager mSensorManager;
	
	public Home()
	{
		// Runs before onCreate, so mRadioManager is usable from the earliest lifecycle calls.
		mRadioManager = new RadioManager();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		// pHome is set before the splash and HomeView are created, so code run during their
		// construction can already reach this activity.
		pHome = this;
		
		createLoadImage();

		m_HomeView = new HomeView(pHome);
		
		// Add accelerometer listener
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		// The listener is registered in onStart and removed in onStop.
		resetAccelerometer();
		
		// Initialize Facebook
		FacebookSdk.sdkInitialize(getApplicationContext());
		// One callback manager is shared by both share dialogs and fed from onActivityResult.
		mCallbackManager = CallbackManager.Factory.create();
		
		// Initialize store
		String base64EncodedPublicKey = StoreManager.GetPublicKey();
		
		mStoreHelper = new IabHelper(this, base64EncodedPublicKey);
		mStoreHelper.enableDebugLogging(true);
		
		// The same helper is handed to StoreManager, so purchase code there uses this instance and
		// its setup state.
		StoreManager.GetInstance().SetStoreHelper(mStoreHelper);
		
		// Setup finishes asynchronously; the listener only reads the response code on failure.
		mStoreHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
		{
			@Override
			public void onIabSetupFinished(IabResult result)
			{
				if (!result.isSuccess())
				{
					// Oh noes, there was a problem.
					result.getResponse();
				}
			}
		});
		
		// YouTube player parameters
		playerParams = new HashMap<String, Object>();
        // These values travel as the PLAYER_PARAMS extra to YoutubePlayerViewActivity; the
        // standalone player path does not pass them.
        playerParams.put("controls", new Integer(2));
        playerParams.put("playsinline", new Integer(1));
        playerParams.put("autohide", new Integer(2));
        playerParams.put("showinfo", new Integer(0));
	    playerParams.put("modestbranding", new Integer(1));
	    playerParams.put("autoplay", new Integer(1));
	}

	/**
	 * Builds the splash as a full-screen AbsoluteView: the background is stretched to fill
	 * (FIT_XY), and the logo, added second, draws on top scaled to fit (FIT_CENTER).
	 */
	public void createLoadImage()
	{
		AbsoluteView loadImage;

		loadImage = new AbsoluteView(this);
		loadImage.setLayoutParams(new AbsoluteView.LayoutParams(0, 0, AbsoluteView.LayoutParams.MATCH_PARENT, AbsoluteView.LayoutParams.MATCH_PARENT));

		m_LoadBg = new ImageView(this);
		m_LoadBg.setLayoutParams(new AbsoluteView.LayoutParams(0, 0, AbsoluteView.LayoutParams.MATCH_PARENT, AbsoluteView.LayoutParams.MATCH_PARENT));
		m_LoadBg.setImageResource(R.drawable.opening_bg);
		m_LoadBg.setScaleType(ImageView.ScaleType.FIT_XY);

		m_LoadImage = new ImageView(this);
		m_LoadImage.setLayoutParams(new AbsoluteView.LayoutParams(0, 0, AbsoluteView.LayoutParams.MATCH_PARENT, AbsoluteView.LayoutParams.MATCH_PARENT));
		m_LoadImage.setImageResource(R.drawable.opening_logo);
		m_LoadImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

		loadImage.addView(m_LoadBg);
		loadImage.addView(m_LoadImage);
		
		setContentView(loadImage);
	}

	/**
	 * Must run only once: it dereferences m_LoadImage and then nulls it, and m_HomeView is
	 * attached to the new home_parent.
	 */
	public void HomeIsReady()
	{
		setContentView(R.layout.home);
		
		m_HomeParent = (ViewGroup) findViewById(R.id.home_parent);
		m_HomeParent.addView(m_HomeView);
		
		m_LoadImage.setBackgroundDrawable(null);
		m_LoadImage = null;
		m_LoadBg = null;
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{		
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Back is handled in priority order: go back in web history, else close the web page, else
	 * stop HomeView's video; each of these consumes the key, and otherwise default handling runs.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (m_WebView != null)
			{
				// go to previous web page if went too far
				if (m_WebView.canGoBack() == true)
				{
					m_WebView.goBack();
				}
				else
				{
					closeWebPage();
				}

				return true;
			}
			
			if (m_HomeView.stopVideo() == true)
			{
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Legacy managed-dialog path; it reads titleText and messageText at the moment the dialog is
	 * built.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(pHome);
		builder.setTitle(titleText);
		builder.setMessage(messageText);
		builder.setCancelable(true);
		
		alertDialog = builder.create();
		return alertDialog;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both the Facebook callback manager and the billing helper receive every result, in this
		// order.
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
		mStoreHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		m_HomeView.destroy();
		m_HomeView = null;
		m_LoadImage = null;
		m_WebView = null;
		m_LoadBg = null;

		if (mStoreHelper != null)
		{
			mStoreHelper.dispose();
		}
		
		mStoreHelper = null;

		// The process is ended after cleanup, so static fields such as pHome do not carry over
		// into a new launch.
		System.runFinalizersOnExit(true);
		System.exit(0);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		if (m_HomeView != null)
		{
			// Any HomeView video is stopped whenever the activity leaves the foreground, including
			// when a YouTube player activity starts.
			m_HomeView.stopVideo();
		}

		if (m_WebView != null)
		{
			m_WebView.onPause();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (m_WebView != null)
		{
			m_WebView.onResume();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// The shake listener is active only between onStart and onStop, so sensor events stop
		// while the activity is not visible.
		mSensorManager.registerListener(mSensorListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		mSensorManager.unregisterListener(mSensorListener);
	}
	
	/**
	 * Shows the given title and message with an OK button that only dismisses the dialog.
	 */
	public static class ErrorDialogFragment extends DialogFragment
	{
		private String mTitle = null;
		private String mMessage = null;
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(mTitle).setMessage(mMessage).setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			
			return builder.create();
		}

		public static ErrorDialogFragment newInstance(String title, String message)
		{
			ErrorDialogFragment frag = new ErrorDialogFragment();
			frag.mTitle = title;
			frag.mMessage = message;
			return frag;
		}
	}

	/**
	 * Each call adds another dialog fragment tagged "ERROR"; the fields are written too so the
	 * legacy onCreateDialog shows the same text.
	 */
	public void showErrorDialog(String title, String message)
	{
		titleText = title;
		messageText = message;
		
		DialogFragment frag = ErrorDialogFragment.newInstance(title, message);
		frag.show(getSupportFragmentManager(), "ERROR");
	}
	
	/**
	 * The tag check keeps repeated calls from stacking radio fragments, and the back-stack entry
	 * lets the back key or closeRadio remove it.
	 */
	public void openRadio()
	{
		FragmentManager fm = getSupportFragmentManager();
		
		if (!fragmentExists(radioFragTag))
		{
			FragmentTransaction transaction = fm.beginTransaction();
			
			RadioFragment radioFragment = new RadioFragment();
			transaction.add(R.id.home_parent, radioFragment, radioFragTag);
			
			// Add transaction to back stack and commit it
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	/**
	 * Pops the newest back-stack entry, so it removes the radio only when the radio is on top.
	 */
	public void closeRadio()
	{
		closeFragment();
	}
	
	/**
	 * Unlike openRadio there is no tag check, so repeated calls stack TwitchFragment instances,
	 * each with its own back-stack entry.
	 */
	public void openTwitch(String _streamName)
	{
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction transaction = fm.beginTransaction();
		
		Fragment twitchFragment = TwitchFragment.newInstance(_streamName);		
		transaction.add(R.id.home_parent, twitchFragment, twitchFragTag);

		// Add transaction to back stack and commit it
		transaction.addToBackStack(null);
		transaction.commit();
		
		// Clear stream data from current view
		m_HomeView.updateTwitch("");
		
		// Pause radio streaming
		mRadioManager.pauseAudio();
	}
	
	public void closeTwitch()
	{
		closeFragment();
	}
	
	/**
	 * Adds at most one ReminderFragment; closeReminder pops the newest entry.
	 */
	public void openReminder()
	{
		if (!fragmentExists(remindFragTag))
		{
			FragmentManager fm = getSupportFragmentManager();
			
			FragmentTransaction transaction = fm.beginTransaction();

			ReminderFragment reminderFrag = new ReminderFragment();

			transaction.add(R.id.home_parent, reminderFrag, remindFragTag);

			// Add transaction to back stack and commit it
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	public void closeReminder()
	{
		closeFragment();
	}
	
	/**
	 * Looks only at fragments the manager already holds; a fragment from a commit that has not
	 * executed yet is not found, so two quick opens can both add.
	 */
	private boolean fragmentExists(String _tag)
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentByTag(_tag);
		
		if (fragment == null)
		{
			return false;
		}
		else
		{
			return true;
		}
	}
	
	/**
	 * Does nothing while a page is open. The page goes into the photo overlay when one exists,
	 * else into home_parent, and closeWebPage repeats the same test, so the overlay's presence
	 * must not change between opening and closing.
	 */
	public void openWebPage(String url)
	{
		if (m_WebView == null)
		{
			m_WebView = new WebView(this);
			m_WebView.setLayoutParams(new AbsoluteView.LayoutParams(0, 0, AbsoluteView.LayoutParams.MATCH_PARENT, AbsoluteView.LayoutParams.MATCH_PARENT));
			m_WebView.requestFocus(View.FOCUS_DOWN);
			m_WebView.getSettings().setJavaScriptEnabled(true);
			
			m_WebView.setWebViewClient(new WebViewClient()
			{
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
				{
				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					Uri uri = Uri.parse(url);
					
					// Catches the OAuth callback requested in Twitter(): for a URL with host
					// "twitter" and query "oauth_token=a&oauth_verifier=b", the verifier "b" is
					// exchanged for an access token asynchronously.
					if ("twitter".equalsIgnoreCase(uri.getHost()) && uri.getQuery().length() > 0)
					{
						String verifier = null;

						// A "denied" parameter means the user refused access, so the page closes
						// and requestToken stays set.
						if (uri.getQueryParameter("denied") != null)
						{
							closeWebPage();
							return false;
						}

						verifier = uri.getQueryParameter("oauth_verifier");

						if (verifier != null)
						{
							twitter.getOAuthAccessTokenAsync(requestToken, verifier);
						}

						return false;
					}
					// Any other URL loads in this same view and is reported as handled.
					view.loadUrl(url);
					return true;
				}
			});

			m_WebView.loadUrl(url);
			
			// Check to see if photo overlay is open
			// and if so add the webview to it
			PhotoOverlayFragment photoOverlayFragment = (PhotoOverlayFragment) getSupportFragmentManager().findFragmentByTag(photoFragTag);

			if (photoOverlayFragment != null)
			{				
				RelativeLayout photoOverlayBase = (RelativeLayout) photoOverlayFragment.getView().findViewById(R.id.photoOverlayBase);
				photoOverlayBase.addView(m_WebView);
			}
			else
			{
				m_HomeParent.addView(m_WebView);
			}
		}
	}
	
	/**
	 * Clearing the field lets the back key fall through to HomeView again and lets openWebPage
	 * create a new view.
	 */
	public void closeWebPage()
	{
		// Check to see if photo overlay is open
		// and if so remove the webview from it
		PhotoOverlayFragment photoOverlayFragment = (PhotoOverlayFragment) getSupportFragmentManager().findFragmentByTag(photoFragTag);

		if (photoOverlayFragment != null)
		{
			RelativeLayout photoOverlayView = (RelativeLayout) photoOverlayFragment.getView().findViewById(R.id.photoOverlayBase);
			photoOverlayView.removeView(m_WebView);
		}
		else
		{
			m_HomeParent.removeView(m_WebView);
		}

		m_WebView = null;
	}

	/**
	 * Builds the tweet from HomeView's share title, URL and text plus the stored image, then
	 * closes the authorization page that led here.
	 */
	private void openTwitterFragment()
	{
		if (!fragmentExists(twitFragTag))
		{
			FragmentManager fm = getSupportFragmentManager();
			
			FragmentTransaction transaction = fm.beginTransaction();

			TwitterFragment twitterfrag = new TwitterFragment();
			
			twitterfrag.setTweetTitle(m_HomeView.GetShareTitle());
			twitterfrag.setTweetUrl(m_HomeView.GetShareUrl());
			twitterfrag.setTweetText(m_HomeView.GetShareText() + m_TwitImageName);
			twitterfrag.setTweetImage(m_TwitImagePath);
			twitterfrag.populateTweetView();

			transaction.add(R.id.home_parent, twitterfrag, twitFragTag);
			
			// Add transaction to back stack and commit it
			transaction.addToBackStack(null);
			transaction.commit();

			closeWebPage();
			
			// The image path and name are cleared so a later share without an image does not
			// reuse them.
			m_TwitImagePath = null;
			m_TwitImageName = "";
		}
	}
	
	/**
	 * Stores the image for the next tweet, then runs the normal sign-in or compose flow.
	 */
	public void Twitter(String _imagePath, String _imageName)
	{
		m_TwitImagePath = _imagePath;
		m_TwitImageName = _imageName;
		
		Twitter();		
	}

	/**
	 * Chooses one of three paths: reopen the pending authorization page, request a new request
	 * token, or go straight to composing when signed in. The listener is registered only when the
	 * client is first created, so only the first call's listener is ever attached.
	 */
	public void Twitter()
	{
		TwitterAdapter listener = new TwitterAdapter()
		{
			public void gotOAuthRequestToken(RequestToken token)
			{
				super.gotOAuthRequestToken(token);

				requestToken = token;

				// Callbacks arrive off the UI thread, which is why every view change below is
				// posted with runOnUiThread.
				final String AuthorizationURL = token.getAuthorizationURL();
				Home.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						openWebPage(AuthorizationURL);
					}
				});
			}

			public void gotOAuthAccessToken(AccessToken token)
			{
				super.gotOAuthAccessToken(token);

				// Clearing requestToken makes the next Twitter() call skip sign-in and open the
				// compose fragment directly.
				accessToken = token;
				twitter.setOAuthAccessToken(token);
				requestToken = null;

				Home.this.runOnUiThread(new Runnable()
				{
					 @Override
					 public void run()
					 {
						 Home.this.openTwitterFragment();
					 }
				});
			}

			// Runs when TwitterFragment's tweet is posted.
			public void updatedStatus(Status status)
			{
				// Fires for any status update made through this client.
				Home.this.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						closeTwitterFragment();
					}
				});
			}

			// Errors go only to the adapter's default handling; after a failed token exchange
			// requestToken stays set, so the next call reopens the authorization page.
			public void onException(TwitterException te, TwitterMethod method)
			{
				super.onException(te, method);
			}
		};

		if (twitter == null)
		{
			// The factory's singleton is shared across the process, so consumer keys and listeners
			// set here stay with it.
			twitter = AsyncTwitterFactory.getSingleton();
			twitter.setOAuthConsumer(getString(R.string.twitter_key), getString(R.string.twitter_secret));
			twitter.addListener(listener);
		}

		if (requestToken != null)
		{
			// need to login again
			openWebPage(requestToken.getAuthorizationURL());
		}
		else if (accessToken == null)
		{
			twitter.getOAuthRequestTokenAsync("oauth://twitter");
		}
		else
		{
			openTwitterFragment();
		}
	}

	/**
	 * Pops the newest entry, then tells the photo overlay that sharing finished.
	 */
	public void closeTwitterFragment()
	{
		closeFragment();
		shareComplete();
	}
	
	/**
	 * The player is added to the container whose id is passed in, with no tag check, and radio
	 * audio is paused.
	 */
	public void openKaltura(String _entryID, Rect _coord, final int _viewTag)
	{
		FragmentManager fm = getSupportFragmentManager();
		
		FragmentTransaction transaction = fm.beginTransaction();
		
		Fragment kalturaFragment = KalturaFragment.newInstance(_entryID, _coord);
		transaction.add(_viewTag, kalturaFragment, kalturaFragTag);

		// Add transaction to back stack and commit it
		transaction.addToBackStack(null);
		transaction.commit();
		
		// Pause radio streaming
		mRadioManager.pauseAudio();
	}
	
	public void playKaltura(ScriptVideo _video)
	{		
		// The rect holds x, y, width and height, as ScriptViewable.setSize writes them.
		Rect coord = new Rect(_video.getX(), _video.getY(), _video.getWidth(), _video.getHeight());

		// KalturaFragment gets the video reference as its entry id, inside home_parent.
		openKaltura(_video.getVideoRef(), coord, R.id.home_parent);
	}
	
	public void closeKaltura()
	{
		// Pops only when the Kaltura fragment is present, so no other fragment gets closed.
		if (fragmentExists(kalturaFragTag))
		{
			closeFragment();
		}
	}
	
	/**
	 * Delegates with no layout parameters.
	 */
	public void openYoutube(String _videoID, int _viewTag)
	{
		openYoutube(_videoID, _viewTag, null);
	}
	
	/**
	 * Both branches start a separate activity, so playback leaves this activity and onPause runs.
	 */
	public void openYoutube(String _videoID, int _viewTag, AbsoluteView.LayoutParams _params)
	{
		// Use the standalone player up to API level 19
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT)
		{
			Intent intent = YouTubeStandalonePlayer.createVideoIntent(this, "YOUR_YOUTUBE_API_KEY", _videoID);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, YoutubePlayerViewActivity.class);

			intent.putExtra("VIDEO_ID", _videoID);
			intent.putExtra("PLAYER_PARAMS", playerParams);
			startActivity(intent);
		}
	}
	
	public void playYoutubeVideo(ScriptVideo _video)
	{		
		AbsoluteView.LayoutParams params = new AbsoluteView.LayoutParams(_video.getX(),
																		 _video.getY(),
																		 _video.getWidth(),
																		 _video.getHeight());
		String video_id = _video.getVideoRef();

		// HomeView's current view gets the youtube id before its id is passed on.
		m_HomeView.m_CurrentView.setId(R.id.youtubeID);
		openYoutube(video_id, m_HomeView.m_CurrentView.getId(), params);
	}
	
	/**
	 * Pops only when a fragment tagged youtube exists, so no other overlay is closed by mistake.
	 */
	public void closeYoutube()
	{
		if (fragmentExists(youtubeFragTag))
		{
			closeFragment();
		}
	}
	
	/**
	 * At most one overlay exists; while it does, web pages open inside it and share and fullscreen
	 * callbacks target it.
	 */
	public void openPhotoOverlay()
	{
		if (!fragmentExists(photoFragTag))
		{
			FragmentManager fm = getSupportFragmentManager();
										
			FragmentTransaction transaction = fm.beginTransaction();

			PhotoOverlayFragment photoOverlay = new PhotoOverlayFragment();
			transaction.add(R.id.home_parent, photoOverlay, photoFragTag);
			
			// Add transaction to back stack and commit it
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}
	
	public void closePhotoOverlay()
	{
		closeFragment();
	}
	
	public void openFullscreenVideo(String _video)
	{
		// Null or empty references are ignored, so no fragment or back-stack entry is added.
		if (StoreManager.isNullOrEmpty(_video))
		{
			return;
		}
		
		FragmentManager fm = getSupportFragmentManager();										
		FragmentTransaction transaction = fm.beginTransaction();

		FullscreenVideo fsVideoPlayer = FullscreenVideo.newInstance(_video);
		transaction.add(R.id.home_parent, fsVideoPlayer, fsvideoFragTag);
		
		// Add transaction to back stack and commit it
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	public void closeFullscreenVideo()
	{
		closeFragment();
	}
	
	/**
	 * Restarts the overlay's camera after fullscreen playback; nothing happens when no overlay is
	 * open.
	 */
	public void fullscreenFinished()
	{
		PhotoOverlayFragment photoOverlay = (PhotoOverlayFragment) getSupportFragmentManager().findFragmentByTag(photoFragTag);

		if (photoOverlay != null)
		{
			photoOverlay.startCamera();
		}
	}
	
	/**
	 * Gives photo overlay a notion that sharing was completed
	 * and the dialog can be hidden
	 */
	private void shareComplete()
	{
		PhotoOverlayFragment photoOverlayFrag = (PhotoOverlayFragment) getSupportFragmentManager().findFragmentByTag(photoFragTag);

		if (photoOverlayFrag != null)
		{
			photoOverlayFrag.showMenu(PhotoOverlayFragment.MENU_SHARED);
		}
	}
	
	/**
	 * Decodes the image file and shows it as photo content through a dialog bound to the given
	 * fragment. On success the overlay is told only when a post id comes back, and without the
	 * Facebook app a toast is shown.
	 */
	public void OpenShareDialog(String _imagePath, final String _tweetText, Fragment _photooverlay)
	{
		String ShareTitle = "" +  HomeView.pHomeView.GetShareTitle();
		String ShareUrl = "" +  HomeView.pHomeView.GetShareUrl();
		String ShareText = HomeView.pHomeView.GetShareText() + _tweetText;

		Bitmap image = BitmapFactory.decodeFile(_imagePath);
		
		SharePhoto photo = new SharePhoto.Builder()
										.setBitmap(image)
										.setUserGenerated(true)
										.build();
    
		ShareOpenGraphObject canallPhoto = new ShareOpenGraphObject.Builder()
		  .putString("og:type", "picture")
		  .putString("og:title", ShareTitle)
		  .putString("og:description", ShareText)
		  .putString("og:url", ShareUrl)
		  .build();
		
		ShareOpenGraphAction action = new ShareOpenGraphAction.Builder()
													.setActionType("canall:share")
													.putObject("picture", canallPhoto)
													.putPhoto("image", photo)
													.build();
		
		ShareOpenGraphContent content = new ShareOpenGraphContent.Builder()
		  .setPreviewPropertyName("picture")
		  .setAction(action)
		  .build();
		
		SharePhotoContent myPhotoContent = new SharePhotoContent.Builder().addPhoto(photo).build();
		
		ShareDialog shareDialog = new ShareDialog(_photooverlay);
		shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result)
			{
				String postID = result.getPostId();
				
				if (postID != null)
				{
					shareComplete();
				}
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException error)
			{
			}
		});
		
		if(ShareDialog.canShow(SharePhotoContent.class))
		{
			shareDialog.show(myPhotoContent);
		}
		else
		{
			Toast.makeText(this, "Facebook app is needed to use this feature", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Link share built from HomeView's share data, setting each field only when it is non-empty;
	 * when the dialog cannot show, nothing happens.
	 */
	public void OpenShareDialog()
	{
		String ShareTitle = HomeView.pHomeView.GetShareTitle();
		String ShareText = HomeView.pHomeView.GetShareText();
		String ShareImage = HomeView.pHomeView.GetShareImage();
		String ShareUrl = HomeView.pHomeView.GetShareUrl();
		
		ShareLinkContent.Builder builder = new ShareLinkContent.Builder();

		if (!TextUtils.isEmpty(ShareTitle))
		{
			builder.setContentTitle(ShareTitle);
		}
		
		if (!TextUtils.isEmpty(ShareText))
		{
			builder.setContentDescription(ShareText);
		}

		if (!TextUtils.isEmpty(ShareImage))
		{
			builder.setImageUrl(Uri.parse(ShareImage));
		}
		
		if (!TextUtils.isEmpty(ShareUrl))
		{
			builder.setContentUrl(Uri.parse(ShareUrl));
		}		
		
		ShareContent shareContent = builder.build();

		ShareDialog shareDialog = new ShareDialog(this);
		shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result)
			{
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException error)
			{
			}
		});
    
		if (ShareDialog.canShow(ShareLinkContent.class))
		{
			shareDialog.show(shareContent);
		}
	}
	
	/**
	 * With Play Services available, adds at most one map fragment over the whole window
	 * (android.R.id.content), not home_parent, and the fragment is its own map-ready callback.
	 * Otherwise the library's error dialog is shown, or a plain alert when none is returned.
	 */
	public void ShowMap(String _title, int _viewtag)
	{
		int resultcode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this); 

		if (resultcode == ConnectionResult.SUCCESS)
		{
			mMapFragment = (LocationMapFragment) getSupportFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

			if (mMapFragment == null)
			{			
				mMapFragment = LocationMapFragment.newInstance(_title, _viewtag);		
				mMapFragment.getMapAsync(mMapFragment);
				
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				transaction.add(android.R.id.content, mMapFragment, MAP_FRAGMENT_TAG);
				transaction.addToBackStack(null);
				transaction.commit();
			}
		}
		else
		{			
			Dialog errorDlg = GooglePlayServicesUtil.getErrorDialog(resultcode, this, 6767);
			if (errorDlg != null)
			{
				errorDlg.show();
			}
			else
			{
				String message = "Something went wrong. Please make sure that you have the Play Store installed and that you are connected to the internet.";

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton("OK", null);
				
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		}
	}
	
	public void CloseMap()
	{
		FragmentManager fm = getSupportFragmentManager();
		// The pop runs asynchronously and removes the newest back-stack entry, whatever it holds.
		fm.popBackStack();
	}
	
	private void closeFragment()
	{
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack();
	}
	
	/**
	 * Shake detector: each event takes the magnitude of the acceleration vector, and mAccel keeps
	 * 90% of its old value plus the change. At rest the magnitude stays near 9.81, so the change
	 * is about 0; a jump to 15 gives a change of 5.19, which exceeds 4 and plays the sound.
	 */
	private final SensorEventListener mSensorListener = new SensorEventListener()
	{
		public void onSensorChanged(SensorEvent se)
		{
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter
			if (mAccel > 4)
			{
				// The reset starts mAccel again from 0 and measures the next change against
				// standard gravity.
				resetAccelerometer();
				MobileApp.pApp.playShakeSound();
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}
	};
	
	/**
	 * Called in onCreate before any event arrives and after each detected shake.
	 */
	public void resetAccelerometer()
	{
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}
}
