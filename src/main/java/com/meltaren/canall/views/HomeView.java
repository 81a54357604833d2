/*
 * Acts as the root screen container: it loads the startup script, then navigates between
 * script-defined pages. Navigation works as a chain. Script action strings go into doScriptAction,
 * and GotoView either reuses a page cached in m_Pages or starts an EVTScriptParser. The parser's
 * timer, done and view results come back through the listener callbacks and handlers. ShowView
 * then swaps the footer and page, records the key on m_ViewStack and runs viewTransition. When the
 * incoming animation ends, clearViews removes the outgoing view and starts any pending video. The
 * same view also manages the loading spinner overlay, a sliding XML overlay, an XML web view
 * layer, video playback, sharing intents, store purchase flags, Twitch status checks and Flurry
 * events, reaching the app through the static Home.pHome and MobileApp.pApp.
 */
package com.meltaren.canall.views;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.meltaren.canall.Home;
import com.meltaren.canall.MobileApp;
import com.meltaren.canall.R;
import com.meltaren.canall.StoreManager;
import com.meltaren.canall.net.EVTScriptParser;
import com.meltaren.canall.net.NetworkConnection;
import com.meltaren.canall.net.ScriptImage;
import com.meltaren.canall.net.ScriptPage;
import com.meltaren.canall.net.ScriptTabbedView;
import com.meltaren.canall.net.ScriptTimer;
import com.meltaren.canall.net.ScriptVideo;
import com.meltaren.canall.net.ScriptViewable;
import com.meltaren.canall.net.ScriptXmlView;
import com.flurry.android.FlurryAgent;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The startup parser and every view parser register this instance as their listener, so parser
 * results funnel back into the callbacks at the end of the class.
 */
public class HomeView extends AbsoluteView implements EVTScriptParser.onStartupListener, EVTScriptParser.onScriptTimerListener, EVTScriptParser.onScriptDoneListener, EVTScriptParser.onStopTimerListener {	
	/**
	 * Set in init, so it refers to the most recently constructed HomeView.
	 */
	public static HomeView	pHomeView;

	/**
	 * The page on screen or about to be shown; m_PrevView keeps the outgoing page until clearViews
	 * removes it after the transition.
	 */
	public ViewGroup 		m_CurrentView;
	public ViewGroup   	m_PrevView;
	public Footer			m_PrevFooter;
	public boolean			m_AnimateView;
	/**
	 * True until the first GotoView, which then tells Home the screen is ready and turns the
	 * loading spinner on.
	 */
	public boolean			m_FirstView;
	public Footer			m_CurrentFooter;
	/**
	 * Keys of visited pages, with the current one on top; GoBack needs at least two entries.
	 */
	public Stack<String>   m_ViewStack;
	/**
	 * Runs alongside m_ViewStack: the "gotoview" action pushes the footer's selected index, or -1
	 * when there is no footer, and GoBack pops one entry with each page.
	 */
	public Stack<Integer>  m_FooterSelectedStack;
	/**
	 * Key of the page shown or being loaded; it starts as an empty string so no real key matches
	 * it.
	 */
	public String			m_CurrentKey;
	public String 			m_PrevKey;

	/**
	 * Footers by page key; AddFooter files each one under m_CurrentKey, and ShowView looks it up
	 * by the same key.
	 */
	public Hashtable<String, Footer> m_Footers;
	/**
	 * Built pages by key; GotoView shows an entry directly instead of parsing the script again.
	 */
	public Hashtable<String, ViewGroup> m_Pages;
	
	public ImageView		m_WhirlyGig;
	public Animation 		m_WhirlyGigRotate;
	public AbsoluteView	whirlyGigOverlay;
	/**
	 * StartWhirlyGig does nothing while this is false, which it is until the first navigation or
	 * the "gohome" action.
	 */
	public Boolean			m_bShowWhirlyGig	= false;
	/**
	 * Guards against adding the spinner overlay twice and lets StopWhirlyGig know there is
	 * something to remove.
	 */
	public Boolean			m_bWhirlyGigShowing	= false;	
	/**
	 * Set by OpenWebPage so that m_XmlViewHandler hands the next parsed XML view to setXMLWebView
	 * instead of showing it as a page.
	 */
	public Boolean			m_bWebViewShowing	= false;
	public Boolean			m_bOverlayShowing	= false;
	/**
	 * Set by the "gohome" action; after that, clearViews resets the transition type to 1 and
	 * PostPurchaseRefresh may reload the page.
	 */
	public Boolean			m_bSplashScreensDone= false;
	public NetworkConnection mConnection		= null;
	
	public ImageView	mHomeBackground;
	public CustomButton m_HomeButton;
	/**
	 * True once ShowView has run for the current key; GotoView clears it, so a repeat request for
	 * a page still loading is not swallowed.
	 */
	public Boolean		m_bParseSucceed		= false;
	
	public EVTScriptParser	startupParser;
	/**
	 * Replaced by each navigation, overlay, web page or runscript request, and cleared after a
	 * page handler shows its view.
	 */
	public EVTScriptParser viewParser;
	/**
	 * Event scripts use their own parser and EventController, so their timers never occupy
	 * m_Timer.
	 */
	public EVTScriptParser	m_EventParser;
	public EventController m_EventController = new EventController();
	
	/**
	 * The first timer reported by the current parser; later ones are ignored until runNextTask or
	 * StopTimerParsedCallback clears it.
	 */
	public ScriptTimer		m_Timer;
	
	/**
	 * Makes the store initialisation and the first Twitch check in ScriptDoneCallback happen only
	 * once.
	 */
	public Boolean	m_bInitAppStore	= false;

	public Animation 		m_InAnim;
	public Animation 		m_OutAnim;
	public Animation		m_EnterRightAnim;
	public Animation		m_EnterLeftAnim;
	public Animation 		m_LeaveRightAnim;
	public Animation 		m_LeaveLeftAnim;
	public Animation		m_EnterTopAnim;
	public Animation 		m_EnterBottomAnim;
	public Animation 		m_LeaveTopAnim;
	public Animation 		m_LeaveBottomAnim;
	public Animation		m_FadeInAnim;
	public Animation 		m_FadeOutAnim;
	public Animation 		m_ScaleDownAnim;
	public Animation 		m_ScaleUpAnim;
	/**
	 * A code from 0 to 9 that viewTransition maps to an animation pair; GoBack sets 3 and
	 * clearViews resets it to 1 after the splash screens.
	 */
	public int				m_nTransitionType;

	// XML overlay
	public final long OVERLAY_ANIM_TIME	= 333;
	/**
	 * Created by setXMLOverlay and dropped by overlayClosed once the slide-out animation finishes
	 * or is cancelled.
	 */
	public XMLView m_XMLOverlay = null;
	public XMLOverlayController m_XMLOverlayController = new XMLOverlayController();
	
	// XML web view
	public XMLView m_XMLWebView = null;
	public String m_WebURL = null;
	
	// handle touches while transitioning between views
	public final long INTERCEPT_DELAY = 100;
	/**
	 * While true, onInterceptTouchEvent takes every touch from the children; viewTransition sets
	 * it when a transition ends and the handler below clears it INTERCEPT_DELAY ms later.
	 */
	public Boolean m_bInterceptTouches = false;
	/**
	 * A Handler built without a Looper runs on the thread that created this view, so the flag is
	 * cleared there.
	 */
	public Handler m_InterceptHandler = new Handler() {
		public void handleMessage(Message msg) {
			m_bInterceptTouches = false;
		}
	};
	
	// show parsed tabbed views
	public Handler m_TabbedViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			ScriptTabbedView tabbedView = (ScriptTabbedView) msg.obj;
			TabbedView view = new TabbedView(Home.pHome);
			view.populateFromScript(tabbedView);
			
			StopWhirlyGig(tabbedView.getHomeButton());
			ShowView(view);
			
			// Dropping the parser here marks the navigation as finished.
			viewParser = null;
		}
	};
	
	// show parsed xml views, or the web view if one is being opened
	public Handler m_XmlViewHandler = new Handler() {
		public void handleMessage(Message msg) {
			ScriptXmlView xmlView = (ScriptXmlView) msg.obj;
			// A web view request wins over normal page display, so the web page appears above the
			// current page instead of replacing it.
			if (m_bWebViewShowing) {
				setXMLWebView(xmlView);
			}
			else {
				XMLView view = new XMLView(Home.pHome);
				view.populateFromScript(xmlView);
				
				StopWhirlyGig(xmlView.getHomeButton());
				ShowView(view);
			}
			
			viewParser = null;
		}
	};
	
	// flurry params
	public HashMap<String, String> m_FlurryParams;
	
	/**
	 * Each constructor ends in init, which also starts parsing the startup script.
	 */
	public HomeView(Context context) {
		super(context);

		init(context);
	}

	public HomeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		init(context);
	}

	public HomeView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	/**
	 * Consumes any touch that no child handled, so it does not fall through to views behind this
	 * container.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// Returning true diverts touches away from child views while a page transition is
		// settling.
		return m_bInterceptTouches;
	}
	
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	 
	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
	    super.onSizeChanged(w, h, oldw, oldh);
	}
	
	/**
	 * For example, with a display density of 2.0, 24 dp becomes 48 px; the cast drops any
	 * fraction.
	 */
	public int convertDpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * The stacks, maps and animations are set up before loadStartupScript because the parser
	 * callbacks can use them.
	 */
	private void init(Context context) {
		pHomeView = this;
		
		m_ViewStack = new Stack<String>();
		m_FooterSelectedStack = new Stack<Integer>();
		m_Pages = new Hashtable<String, ViewGroup>();
		m_Footers = new Hashtable<String, Footer>();
		
		m_CurrentFooter = null;
		m_PrevFooter = null;
		m_AnimateView = false;
		m_FirstView = true;
		m_CurrentKey = "";
		m_PrevKey = "";
		
		m_LeaveLeftAnim = AnimationUtils.loadAnimation(context, R.anim.transition_leave_toleft);
		m_EnterRightAnim = AnimationUtils.loadAnimation(context, R.anim.transition_enter_fromright);
		
		m_LeaveRightAnim = AnimationUtils.loadAnimation(context, R.anim.transition_leave_toright);
		m_EnterLeftAnim = AnimationUtils.loadAnimation(context, R.anim.transition_enter_fromleft);
		
		m_EnterBottomAnim = AnimationUtils.loadAnimation(context, R.anim.transition_enter_frombottom);
		m_EnterTopAnim = AnimationUtils.loadAnimation(context, R.anim.transition_enter_fromtop);
		
		m_LeaveBottomAnim = AnimationUtils.loadAnimation(context, R.anim.transition_leave_tobottom);
		m_LeaveTopAnim = AnimationUtils.loadAnimation(context, R.anim.transition_leave_totop);
		
		m_FadeInAnim = AnimationUtils.loadAnimation(context, R.anim.transition_fadein);
		m_FadeOutAnim = AnimationUtils.loadAnimation(context, R.anim.transition_fadeout);
		
		m_ScaleDownAnim = AnimationUtils.loadAnimation(context, R.anim.transition_scale_down);
		m_ScaleUpAnim = AnimationUtils.loadAnimation(context, R.anim.transition_scale_up);
		
		loadStartupScript();
	}
	
	/**
	 * The startup parser gets no stop-timer listener; only view parsers report that.
	 */
	private void loadStartupScript() {
		startupParser = new EVTScriptParser();
		startupParser.setOnStartupListener(this);
		startupParser.setOnScriptTimerListener(this);
		startupParser.setOnScriptDoneListener(this);
		startupParser.Parse("startup.xml");	
	}
	
	/**
	 * Replaces any footer already stored for the page that is loading.
	 */
	public void AddFooter(Footer footer) {
		if (m_Footers.containsKey(m_CurrentKey)) {
			m_Footers.remove(m_CurrentKey);
		}
		m_Footers.put(m_CurrentKey, footer);
	}
	
	/**
	 * Takes the picture name from the last path segment, without its last extension:
	 * "images/wall.jpg" becomes "wall", "a.b.png" becomes "a.b", and "photo" stays "photo".
	 */
	public void GetPicture(String url) {
		String s = new String(url);

		int pos = s.lastIndexOf("/");
		if (pos >= 0) {
			s = s.substring(pos + 1);
		}
		
		pos = s.lastIndexOf(".");
		String pictureName = s;
		if (pos >= 0) {
			pictureName = s.substring(0, pos);
		}

		// The spinner covers the screen until the download callback posts StopWhirlyGig back to
		// the UI thread.
		StartWhirlyGig();

		final String finalName = pictureName;
		
		mConnection = new NetworkConnection();
		mConnection.setOnBitmapDownloadListener(new NetworkConnection.onBitmapDownloadListener() {
			
			// The file is written on the callback's thread, and only the spinner change is posted
			// to the UI thread.
			public void BitmapDownloadCallback(final Bitmap bmp) {
				SavePictureToFile(bmp, finalName);
				
				Home.pHome.runOnUiThread(new Runnable() {
					public void run() {
						StopWhirlyGig(false);
					}
				});		
				
				mConnection.done();
				mConnection = null;
			}
		});
		mConnection.getBitmap(url);
	}

	/**
	 * Writes the bitmap as <external storage>/Pictures/<name>.png. It returns false for a null
	 * bitmap, for unmounted storage and for any exception; PNG is lossless, so the quality
	 * argument has no effect.
	 */
	public boolean SavePictureToFile(Bitmap bmp, String pictureName) {
		if (bmp == null) {
			return false;
		}

		try {
			String mediaState = Environment.getExternalStorageState();
			if (Environment.MEDIA_MOUNTED.equals(mediaState)) {
				String dirPath = Environment.getExternalStorageDirectory().getPath();
				dirPath = dirPath + "/Pictures/";

				String imagePath = dirPath + pictureName + ".png";
				File imageFile = new File(imagePath);
				File imageDir = imageFile.getParentFile();
				// Creates the Pictures folder, and any missing parents, on first use.
				if (!imageDir.exists()) {
					imageDir.mkdirs();
				}
				FileOutputStream outStream = new FileOutputStream(imageFile);

				bmp.compress(Bitmap.CompressFormat.PNG, 90, outStream);
				outStream.close();

				// The media scanner broadcast makes the new file visible to gallery apps.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				intent.setData(Uri.fromFile(imageFile));
				MobileApp.pApp.sendBroadcast(intent);
				
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
	
	/**
	 * The method name is compared without regard to case, and names other than facebook, twitter
	 * and email do nothing.
	 */
	public void DoShare(String method, String url) {
		if (method.compareToIgnoreCase("facebook") == 0) {
			Home.pHome.OpenShareDialog();
		}
		else if (method.compareToIgnoreCase("twitter") == 0) {
			Home.pHome.Twitter();
		}
		else if (method.compareToIgnoreCase("email") == 0) {
			// The mailto URI holds a single-space recipient, so the chooser opens mail apps with
			// an empty-looking "to" field.
			Uri uri = Uri.fromParts("mailto", " ", null);
			
		    // Set up the initial intent
		    Intent i = new Intent(Intent.ACTION_SENDTO, uri);

		    // Append the subject
		    String text = GetShareTitle(); 
		    if (text != null) {
		    	i.putExtra(Intent.EXTRA_SUBJECT, text);
		    }

		    // The body is only set when a share URL exists: share_text "Watch" and URL "u" give
		    // "Watch u", and with no share_text the body is just "u".
		    String shareUrl = GetShareUrl();
		    if (shareUrl != null) {
		    	text = GetShareText(); 
			    if (text != null) {
			    	text = text + " " + shareUrl;
			    }
			    else {
			    	text = shareUrl;
			    }
		    
		    	i.putExtra(Intent.EXTRA_TEXT, text);
		    }
		    
		    // Send it off
		    Home.pHome.startActivity(Intent.createChooser(i, "Send email..."));
		}
	}
	
	/**
	 * Posted to the UI thread because it is reached from ScriptDoneCallback, which the parser
	 * calls on its download thread.
	 */
	private void GetProductInfoFromAppStore() {
		Home.pHome.runOnUiThread(new Runnable() {
			public void run() {
				StoreManager.GetInstance().UpdateInventory();
			}
		});
	}
	
	/**
	 * Product flags are written from saved data before the inventory refresh is requested.
	 */
	private void InitializeStore() {
		SetProductStates();
		GetProductInfoFromAppStore();
	}
	
	public void PurchaseProduct(String product) {
		if (product == null) {
			return;
		}
		
		StoreManager.GetInstance().BuyItem(product);
	}
	
	private void RestorePurchases() {
		StoreManager.GetInstance().UpdateInventory();
	}
	
	/**
	 * Walks store_product0, store_product1 and so on, stopping at the first missing or empty name.
	 * Each product's saved value, defaulting to "false", is copied into store_productN_bought. For
	 * example, if store_product0 is "gold" and it is not yet saved, "gold" is stored as "false"
	 * and store_product0_bought becomes "false"; a gap at store_product1 stops the loop even if
	 * store_product2 exists.
	 */
	public void SetProductStates() {
		int counter = 0;
		String varName;
		String productName;
		Boolean bChanged = false;
		
		StoreManager storeMan = StoreManager.GetInstance();
		
		JSONObject json = storeMan.getProductData(); 
		
		while (true) {
			// get the key
			varName = "store_product" + String.valueOf(counter);
			productName = MobileApp.pApp.getInternalScriptValue(varName);
			if (StoreManager.isNullOrEmpty(productName)) {
				break;
			}
			
			// initialize it to false if it doesn't exist
			if (!json.has(productName)) {
				try {
					json.put(productName, "false");
					bChanged = true;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// get value and set it in the local vars
			try {
				String val = json.getString(productName);
				varName = "store_product" + String.valueOf(counter) + "_bought";
				MobileApp.pApp.setScriptVar(varName, val);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			counter++;
		}

		// save the data
		if (bChanged) {
			storeMan.setProductData(json);
		}
	}
	
	public String GetShareTitle() {
		return MobileApp.pApp.getScriptVarValue("share_title");
	}
	
	public String GetShareText() {
		return MobileApp.pApp.getScriptVarValue("share_text");
	}
	
	private String GetShareCaption() {		
		return MobileApp.pApp.getScriptVarValue("share_caption");
	}
	
	/**
	 * The current page's share value takes priority over the script-wide share_url.
	 */
	public String GetShareUrl() {
		String url;
		
		// check if we're watching a video
		url = GetCurrentVideoShare();
		if (url != null) {
			return url;
		}
		
		// return the default url
		return MobileApp.pApp.getScriptVarValue("share_url");		
	}
	
	/**
	 * Any current page that is not an XMLView is treated as a TabbedView.
	 */
	private String GetCurrentVideoShare() {
		String shareUrl;
		
		if (m_CurrentView instanceof XMLView) {
			shareUrl = ((XMLView) m_CurrentView).getShare();
		}
		else {
			shareUrl = ((TabbedView) m_CurrentView).getShare();
		}
		
		return shareUrl;
	}
	
	public String GetShareImage() {
		return MobileApp.pApp.getScriptVarValue("share_image");
	}
	
	public String GetShareAppUrl() {
		return MobileApp.pApp.getScriptVarValue("share_appurl");
	}
	
	/**
	 * Each key is added only when its script value is non-null; "actions" is a JSON object string
	 * naming the app link, added only when share_appurl is non-empty.
	 */
	public Bundle GetFacebookShareBundle() {
		Bundle bundle = new Bundle();
		
		String text = GetShareTitle(); 
		if (text != null) {
			bundle.putString("name", text);
		}
		
		text = GetShareUrl();
		if (text != null) {
			bundle.putString("link", text);
		}
		
		text = GetShareText(); 
		if (text != null) {
			bundle.putString("description", text);
		}

		text = GetShareImage();
		if (text != null) {
			bundle.putString("picture", text);
		}

		text = GetShareCaption(); 
		if (text != null) {
			bundle.putString("caption", text);
		}
		
		text = GetShareAppUrl();		
		
		if ((text != null) && (text.length() > 0)) {
			final JSONObject appAction = new JSONObject();

			try {
				appAction.put("name", "Get App Here");
				appAction.put("link", text);

				bundle.putString("actions", appAction.toString());

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		
		return bundle;
	}
	
	/**
	 * Runs once the slide-out animation ends or is cancelled, so the overlay stays in the
	 * hierarchy while it moves.
	 */
	private void overlayClosed() {
		if (m_XMLOverlay != null) {
			m_bOverlayShowing = false;

			removeView(m_XMLOverlay);
			m_XMLOverlay = null;
		}
	}

	/**
	 * Slides the overlay up by the device height over OVERLAY_ANIM_TIME ms; it is removed in the
	 * listener, not here.
	 */
	public void closeXMLOverlay() {
		if (m_XMLOverlay != null) {
			
			m_XMLOverlay.animate().setDuration(OVERLAY_ANIM_TIME)
				.translationY(-MobileApp.m_DeviceHeight)
				.setListener(new Animator.AnimatorListener() {
					
					public void onAnimationStart(Animator animation) {
					}
					
					public void onAnimationRepeat(Animator animation) {
					}
					
					public void onAnimationEnd(Animator animation) {
						overlayClosed();
					}
					
					public void onAnimationCancel(Animator animation) {
						overlayClosed();
					}
				});
		}
	}
	
	/**
	 * Only the first script page is looked at, and every "webview" item on it gets m_WebURL as its
	 * ref before the view is built.
	 */
	public void setXMLWebView(ScriptXmlView xmlView) {
		ScriptPage page = xmlView.m_ScriptPages.get(0);
		ScriptViewable web;

		for (int i = 0; i < page.m_SubItems.size(); ++i) {
			web = page.m_SubItems.get(i);
			if (web.m_Type.compareTo("webview") == 0) {
				web.setLocalVar("ref", m_WebURL);
			}
		}

		m_XMLWebView = new XMLView(Home.pHome);
		m_XMLWebView.populateFromScript(xmlView);
		
		StopWhirlyGig(xmlView.getHomeButton());		
		// Added on top of the current page with no transition and no view stack entry, so
		// closeXMLWebView simply removes it.
		addView(m_XMLWebView);
	}
	
	/**
	 * Clears the routing flag and URL so the next parsed XML view is shown as a normal page again.
	 */
	public void closeXMLWebView() {
		if (m_XMLWebView != null) {
			m_bWebViewShowing = false;
			removeView(m_XMLWebView);
			m_XMLWebView = null;
			m_WebURL = null;
		}
	}
	
	/**
	 * Starts one device height above the screen and slides down to 0 over OVERLAY_ANIM_TIME ms.
	 */
	public void setXMLOverlay(ScriptXmlView xmlView) {
		// An overlay still showing is replaced, not left behind.
		removeView(m_XMLOverlay);
		m_XMLOverlay = new XMLView(Home.pHome);
		m_XMLOverlay.populateFromScript(xmlView);
		
		StopWhirlyGig(xmlView.getHomeButton());		
		addView(m_XMLOverlay);
		m_XMLOverlay.setTranslationY(-MobileApp.m_DeviceHeight);		
		m_XMLOverlay.animate().setDuration(OVERLAY_ANIM_TIME)
			.translationY(0);
	}
	
	/**
	 * Before the splash screens finish, a purchase only updates state and does not reload the
	 * page.
	 */
	public void PostPurchaseRefresh() {
		if (m_bSplashScreensDone) {
			RefreshCurrentView();
		}
	}
	
	/**
	 * The XML view listener here is m_XMLOverlayController, so the parsed view goes to
	 * setXMLOverlay instead of becoming a page.
	 */
	public void OpenOverlay(String url) {
		m_bOverlayShowing = true;
		
		StartWhirlyGig();
		
		viewParser = null;
		viewParser = new EVTScriptParser();
		viewParser.setOnScriptTimerListener(this);
		viewParser.setOnScriptDoneListener(this);
		viewParser.setOnStopTimerListener(this);
		viewParser.setOnXmlViewListener(m_XMLOverlayController);
		viewParser.Parse(url);		
	}
	
	/**
	 * ref is the address loaded into the web view; url is the script that describes the page
	 * holding it.
	 */
	public void OpenWebPage(String ref, String url) {
		m_bWebViewShowing = true;
		m_WebURL = ref;
		
		StartWhirlyGig();
		
		viewParser = null;
		viewParser = new EVTScriptParser();
		viewParser.setOnScriptTimerListener(this);
		viewParser.setOnScriptDoneListener(this);
		viewParser.setOnStopTimerListener(this);
		viewParser.Parse(url);
	}
		
	/**
	 * For example, the stack [home, news, story] becomes [home, news] and GotoView("news") runs;
	 * ShowView then finds "news" already on top and pushes nothing.
	 */
	public void GoBack() {
		if (m_ViewStack.size() <= 1) {
			return;
		}
		
		m_nTransitionType = 3;
		
		m_ViewStack.pop();
		m_FooterSelectedStack.pop();
		
		GotoView(m_ViewStack.peek());
	}
	
	/**
	 * A request for the current key, after its page has been shown, only closes the overlay; any
	 * other request stops media, updates the keys and then shows a cached page or parses its
	 * script.
	 */
	public void GotoView(String viewName) {
		if ((m_bParseSucceed) && (viewName.compareTo(m_CurrentKey) == 0)) {
			closeXMLOverlay();
			return;
		}
		
		// stop any video playback
		stopVideo();
		
		// stop any youtube
		Home.pHome.closeYoutube();
		Home.pHome.closeKaltura();
		
		// A previous view that is still present means a transition is under way, so both
		// animations are cleared before the next swap.
		if (m_PrevView != null) {
			m_CurrentView.clearAnimation();
			m_PrevView.clearAnimation();
		}
		
		m_PrevKey = m_CurrentKey;
		m_CurrentKey = viewName;

		// The spinner is enabled here, before StartWhirlyGig below, so the very first page load
		// shows it.
		if (m_FirstView) {
			m_FirstView = false;
			m_AnimateView = true;
			Home.pHome.HomeIsReady();
			m_bShowWhirlyGig = true;
		}
		
		m_bParseSucceed = false;
		
		// Cached pages are shown at once, without the spinner or a parser.
		if (m_Pages.containsKey(m_CurrentKey)) {
			ShowView(m_Pages.get(m_CurrentKey));
		}
		else {					
			MobileApp.pApp.debugLog("View Loading: " + m_CurrentKey);
			
			StartWhirlyGig();
			
			viewParser = null;		
			viewParser = new EVTScriptParser();
			viewParser.setOnScriptTimerListener(this);
			viewParser.setOnScriptDoneListener(this);
			viewParser.setOnStopTimerListener(this);
			viewParser.Parse(m_CurrentKey);
		}		
	}	
	
	/**
	 * Swaps in the footer registered for m_CurrentKey. The same footer instance stays on screen,
	 * while a different or missing one leaves the old footer in m_PrevFooter for clearViews to
	 * remove.
	 */
	public void ShowView(ViewGroup newView) {
		m_bParseSucceed = true;
		
		Footer newFooter = m_Footers.get(m_CurrentKey);
		if (newFooter != null) {
			if (newFooter != m_CurrentFooter) {
				m_PrevFooter = m_CurrentFooter;
				m_CurrentFooter = newFooter;
				
				addView(newFooter);				
			}
		}
		else {
			m_PrevFooter = m_CurrentFooter;
			m_CurrentFooter = null;
		}

		// Restores the footer selection from the top of m_FooterSelectedStack unless it is -1 or
		// already selected. The "gotoview" action pushes after GotoView returns, so a cached page
		// reads the entry below the one about to be pushed.
		if (m_CurrentFooter != null) {
			if ((m_FooterSelectedStack.size() > 0) &&
					(m_CurrentFooter.getSelected() != m_FooterSelectedStack.peek().intValue()) &&
					(m_FooterSelectedStack.peek().intValue() != -1)) {
				m_CurrentFooter.ToggleButtonCallback(m_FooterSelectedStack.peek().intValue());
			}
		}
		
		if (newView != null) {
			m_PrevView = m_CurrentView;
			m_CurrentView = newView;
			
			m_Pages.containsKey(m_CurrentKey);
			
			// A key is pushed only when it differs from the top, so returning to or refreshing a
			// page does not grow the stack.
			if (m_ViewStack.size() == 0) {
				m_ViewStack.push(m_CurrentKey);
			}
			else if (m_CurrentKey.compareTo(m_ViewStack.peek()) != 0) {
				m_ViewStack.push(m_CurrentKey);
			}
			
			// add the new view to the screen
			if (!containsView(m_CurrentView)) {
				addView(m_CurrentView);
			}
		}
		
		// bring the new one to front
		// trigger the animation
		if (m_CurrentView instanceof XMLView) {
			m_nTransitionType = ((XMLView) m_CurrentView).getTransition();
		}
		else if (m_CurrentView instanceof TabbedView) {
			m_nTransitionType = ((TabbedView) m_CurrentView).getTransition();
		}
		
		// always fade between views
		m_nTransitionType = 2;
		
		if (m_nTransitionType > 0) {
			viewTransition(m_nTransitionType);
		}
		else {
			bringChildToFront(newView);
			clearViews();
		}
		
		// close the overlay
		if (m_XMLOverlay != null) {
			closeXMLOverlay();
		}
	}

	/**
	 * Maps the code to an incoming and outgoing animation: 2 crossfades, 3 to 6 slide, 7 scales
	 * the new page up, 8 scales the old page down, 9 scales down then up, and anything else fades
	 * out then in. The start offset is set every time because the animation objects are shared
	 * between cases.
	 */
	public void viewTransition(int animType) {
		if (m_InAnim != null
				&& m_InAnim.hasStarted()
				&& !m_InAnim.hasEnded()) {

		}
		
		m_InAnim = null;
		m_OutAnim = null;

		switch(animType) {
		case 2: {
			m_InAnim = m_FadeInAnim;
			m_OutAnim = m_FadeOutAnim;
			m_InAnim.setStartOffset(0);
		} break;
		case 3: {
			m_InAnim = m_EnterLeftAnim;
			m_OutAnim = m_LeaveRightAnim;
			m_InAnim.setStartOffset(0);
		} break;
		case 4: {
			m_InAnim = m_EnterRightAnim;
			m_OutAnim = m_LeaveLeftAnim;
			m_InAnim.setStartOffset(0);
		} break;
		case 5: {
			m_InAnim = m_EnterTopAnim;
			m_OutAnim = m_LeaveBottomAnim;
			m_InAnim.setStartOffset(0);
		} break;
		case 6: {
			m_InAnim = m_EnterBottomAnim;
			m_OutAnim = m_LeaveTopAnim;
			m_InAnim.setStartOffset(0);
		} break;
		case 7: {			
			m_InAnim = m_ScaleUpAnim;
			m_InAnim.setStartOffset(0);
			bringChildToFront(m_CurrentView);
		} break;
		case 8: {
			m_OutAnim = m_ScaleDownAnim;
			bringChildToFront(m_PrevView);
		} break;
		case 9: {
			m_OutAnim = m_ScaleDownAnim;
			m_InAnim = m_ScaleUpAnim;
			// The incoming animation waits for the outgoing one: with a 300 ms scale-down, the
			// scale-up starts at 300 ms.
			m_InAnim.setStartOffset(m_OutAnim.getDuration());
			bringChildToFront(m_PrevView);
		} break;
		default: { // 1 or 0
			m_OutAnim = m_FadeOutAnim;
			m_InAnim = m_FadeInAnim;
			m_InAnim.setStartOffset(m_OutAnim.getDuration());
		}
		}

		// hide the prevView

		if (m_PrevView != null && m_OutAnim != null) {
			// Resetting lets a shared animation instance that already ran start again from its
			// beginning.
			m_OutAnim.reset();
			m_PrevView.startAnimation(m_OutAnim);
		}

		if (m_CurrentView != null) {
			m_CurrentView.clearAnimation();

			if (m_InAnim != null) {
				m_InAnim.reset();

				// Each transition installs a new listener on the shared animation object,
				// replacing the one from the previous transition.
				m_InAnim.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// When the new page finishes animating in, touches are blocked briefly and
						// the outgoing page and footer are removed.
						Home.pHome.runOnUiThread(new Runnable() {
							public void run() {
								// delay touch management for a bit
								m_bInterceptTouches = true;
								m_InterceptHandler.sendEmptyMessageDelayed(0, INTERCEPT_DELAY);
								
								clearViews();
							}
						});
					}
				});

				m_CurrentView.startAnimation(m_InAnim);
			}
		}
	}
	
	/**
	 * Removes the outgoing page and footer and then starts any pending video, which is how
	 * deferred videos from playVideo begin.
	 */
	public void clearViews() {
		if (m_PrevView != null) {			
			removeView(m_PrevView);
		}
		
		if (m_PrevFooter != null) {
			removeView(m_PrevFooter);
		}
		
		m_PrevView = null;
		m_PrevFooter = null;
		
		if (m_bSplashScreensDone) {
			m_nTransitionType = 1;
		}

		System.gc();
		
		startVideo();
	}	
	
	/**
	 * Setting m_CurrentKey to the previous key stops GotoView from treating the request as the
	 * current page. For example, with previous "a" and current "b", the key becomes "a",
	 * GotoView("b") runs, and the keys end up as previous "a", current "b".
	 */
	public void RefreshCurrentView() {
		String currentName = m_CurrentKey;
		m_CurrentKey = m_PrevKey;

		GotoView(currentName);
	}
	
	/**
	 * Names are matched without regard to case; a null action and unknown names do nothing, and
	 * each branch checks its own parameters.
	 */
	public void doScriptAction(String action, String param1, String param2) {
		if (action == null) {
			return; 
		}
		
		// The footer selection is pushed after navigation starts, keeping m_FooterSelectedStack in
		// step with m_ViewStack.
		if (action.compareToIgnoreCase("gotoview") == 0) {
			if (param1 != null) {
				GotoView(param1);
				
				if (m_CurrentFooter != null) {
					m_FooterSelectedStack.push(m_CurrentFooter.getSelected());
				}
				else {
					m_FooterSelectedStack.push(-1);
				}
			}
		}
		else if (action.compareToIgnoreCase("goback") == 0) {
			GoBack();
		}
		else if (action.compareToIgnoreCase("gotowebpage") == 0) {
			if ((param1 != null) && (param2 != null)) {
				OpenWebPage(param1, param2);
			}
		}
		else if (action.compareToIgnoreCase("gotomap") == 0) {
			if (param1 != null) {
				// Zoom stays -1 when param2 is missing or not a number: "12" gives 12 and "x"
				// gives -1.
				int zoom = -1;
				if (param2 != null) {
					try {
						zoom = Integer.parseInt(param2);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				stopVideo();
				Home.pHome.ShowMap(param1, zoom);
			}
		}
		else if (action.compareToIgnoreCase("gohome") == 0) {
			// Clearing m_CurrentKey means the home page is never skipped as "already current", and
			// clearViews removes the old page before the new one loads.
			m_bSplashScreensDone = true;
			m_bShowWhirlyGig = true;
			
			m_ViewStack.clear();
			m_FooterSelectedStack.clear();

			m_CurrentKey = "";
			clearViews();
			
			GotoView(MobileApp.m_HomeUrl);
		}
		else if (action.compareToIgnoreCase("runscript") == 0) {
			// Runs a script without changing m_CurrentKey; its timer and done callbacks still come
			// back to this view.
			StartWhirlyGig();
			
			viewParser = null;
			viewParser = new EVTScriptParser();
			viewParser.setOnScriptTimerListener(this);
			viewParser.setOnScriptDoneListener(this);
			viewParser.setOnStopTimerListener(this);
			viewParser.Parse(param1);
		}
		else if (action.compareToIgnoreCase("webback") == 0) {
			goWebBack();
		}
		else if (action.compareToIgnoreCase("webexit") == 0) {
			closeXMLWebView();
		}
		else if (action.compareToIgnoreCase("gotobrowser") == 0) {
			if (param1 != null) {
				MobileApp.pApp.OpenBrowser(param1);
			}
		}
		else if (action.compareToIgnoreCase("doshare") == 0) {
			DoShare(param1, param2);
		}
		else if (action.compareToIgnoreCase("gotooverlay") == 0) {
			if (param1 != null) {
				OpenOverlay(param1);
			}
		}
		else if (action.compareToIgnoreCase("gotovideo") == 0) {
			gotoVideo(param1, param2);
		}
		else if (action.compareToIgnoreCase("setwallpaper") == 0) {
			GetPicture(param1);
		}
		else if (action.compareToIgnoreCase("refresh") == 0) {
			RefreshCurrentView();
		}
		else if (action.compareToIgnoreCase("initappstore") == 0) {
			RestorePurchases();
		}
		else if (action.compareToIgnoreCase("purchase") == 0) {
			PurchaseProduct(param1);
		}
		else if (action.compareToIgnoreCase("gotophotooverlay") == 0) {
			// These screens open outside this view, so the spinner is dismissed straight away.
			Home.pHome.openPhotoOverlay();
			StopWhirlyGig(false);
		}
		else if (action.compareToIgnoreCase("gotoreminder") == 0) {
			Home.pHome.openReminder();
			StopWhirlyGig(false);
		}
		else if (action.compareToIgnoreCase("gotoyoutubevideo") == 0) {
			Home.pHome.openYoutube(param1, R.id.home_parent);
		}
		else if (action.compareToIgnoreCase("gototwitchvideo") == 0) {
			Home.pHome.openTwitch(param1);
		}
		else if (action.compareToIgnoreCase("inittwitchtvstatus") == 0) {
			// param1 is a page key to open after the Twitch status check, and null means no
			// navigation.
			updateTwitch(param1);
		}
		else if (action.compareToIgnoreCase("openradio") == 0) {
			Home.pHome.openRadio();
		}
		else if (action.compareToIgnoreCase("gotophoto") == 0) {
			// nothing to do
		}
		else if (action.compareToIgnoreCase("gotoagegateoverlay") == 0) {
			MobileApp.pApp.showAgeGate();
		}
		else if (action.compareToIgnoreCase("gotokalturavideo") == 0) {
			Home.pHome.openKaltura(param1, null, R.id.home_parent);
		}
		else if (action.compareToIgnoreCase("flurryevent_start") == 0) {
			startFlurry();
		}
		else if (action.compareToIgnoreCase("flurryevent_stop") == 0) {
			stopFlurry(param1);
		}
		else if (action.compareToIgnoreCase("overlayexit") == 0) {
			closeXMLOverlay();
		}
	}
	
	/**
	 * Event scripts report to m_EventController, leaving m_Timer and the view parser untouched; a
	 * null URL is ignored.
	 */
	public void doEvent(String url) {
		if (url == null) {
			return;
		}
		
		m_EventParser = null;		
		m_EventParser = new EVTScriptParser();
		m_EventParser.setOnScriptTimerListener(m_EventController);
		m_EventParser.setOnScriptDoneListener(m_EventController);
		m_EventParser.Parse(url);
	}
	
	/**
	 * An open web view layer takes the back request before the current page does.
	 */
	public void goWebBack() {
		if (m_XMLWebView != null) {
			m_XMLWebView.goWebBack();
		}
		else if (m_CurrentView instanceof XMLView) {
			((XMLView) m_CurrentView).goWebBack();
		}
		else if (m_CurrentView instanceof TabbedView) {
			((TabbedView) m_CurrentView).goWebBack();
		}
	}
	
	/**
	 * Unlike playVideo, this replaces any pending video and starts it at once; loopCount is passed
	 * on as a string.
	 */
	public void gotoVideo(String videoRef, String loopCount) {
		if (videoRef == null) {
			return;
		}
		
		ScriptVideo video = new ScriptVideo();
		video.setLocalVar("ref", videoRef);
		if (loopCount != null) {
			video.setLocalVar("loop", loopCount);
		}
		
		// set it as pending
		pendingVideo = video;
		startVideo();
	}
	
	public void SetBackgroundImage(Bitmap bmp) {		
		if ((mHomeBackground != null) && (bmp != null)) {
			mHomeBackground.setImageBitmap(bmp);
		}
	}
	
	/**
	 * Keeps the first timer from an event script and runs its action on the UI thread when the
	 * script is done, without scheduling it by the timer's time.
	 */
	public class EventController implements EVTScriptParser.onScriptTimerListener, EVTScriptParser.onScriptDoneListener {
		public ScriptTimer pendingTimer;

		public void ScriptTimerParsedCallback(ScriptTimer timer) {
			// Later timers from the same event script are dropped until the pending one runs.
			if (pendingTimer != null) {
				return;
			}
			
			pendingTimer = timer;
		}

		public void ScriptDoneCallback() {
			// The parser calls this on its download thread, so the timer is handed to the UI
			// thread before the field is cleared.
			final ScriptTimer timer = pendingTimer;
			if (timer != null) {
				Home.pHome.runOnUiThread(new Runnable() {
					public void run() {
						doScriptAction(timer.getAction(), timer.getParam1(), timer.getParam2());
					}
				});
			}
			
			pendingTimer = null;
		}
	}
	
	/**
	 * Overlay scripts report their XML view here, and it is built on the UI thread.
	 */
	public class XMLOverlayController implements EVTScriptParser.onXmlViewListener {

		@Override
		public void XmlViewParsedCallback(final ScriptXmlView xmlView) {
			Home.pHome.runOnUiThread(new Runnable() {
				public void run() {
					setXMLOverlay(xmlView);
				}
			});				
		}
	}
	
	/**
	 * Always stops video and hides the home button first, then shows the spinner if it is allowed
	 * and not already up. The overlay is built once: a 128x128 image centred on the screen, so a
	 * width of 1080 gives x = (1080 - 128) / 2 = 476.
	 */
	public void StartWhirlyGig() {	
		stopVideo();
		
		if (m_HomeButton != null && containsView(m_HomeButton)) {
			removeView(m_HomeButton);
		}
		
		if (m_bWhirlyGigShowing || (!m_bShowWhirlyGig)) {
			return;
		}
		
		if (m_WhirlyGig == null) {
			m_WhirlyGig = new ImageView(Home.pHome);
			m_WhirlyGig.setImageResource(R.drawable.load_icon);
		
			final int gigWidth = 128; 
			final int gigHeight = 128;
			final int horizMargin = ((MobileApp.m_DeviceWidth - gigWidth) / 2);
			final int vertMargin = ((MobileApp.m_DeviceHeight - gigHeight) / 2);
		
			final LayoutParams params = new LayoutParams(horizMargin, vertMargin, gigWidth, gigHeight);		
			m_WhirlyGig.setLayoutParams(params);
		
			m_WhirlyGigRotate = AnimationUtils.loadAnimation(Home.pHome, R.anim.rotate);
		
			whirlyGigOverlay = new AbsoluteView(Home.pHome);
			// 0x88 alpha dims the screen to roughly 53 percent opaque black.
			whirlyGigOverlay.setBackgroundColor(0x88000000);
		
			final LayoutParams overlayParams = new LayoutParams(0, 0, MobileApp.m_DeviceWidth, MobileApp.m_DeviceHeight);
			whirlyGigOverlay.setLayoutParams(overlayParams);
			whirlyGigOverlay.addView(m_WhirlyGig);
			// An empty click handler makes the overlay clickable, so taps do not reach the page
			// beneath it on first build.
			whirlyGigOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) { }
			});
		}

		// The rotation restarts each time the spinner is shown, and the overlay is added again
		// each time.
		m_WhirlyGig.startAnimation(m_WhirlyGigRotate);
		addView(whirlyGigOverlay);

		m_bWhirlyGigShowing = true;
	}
	
	/**
	 * refreshView puts back the home button that StartWhirlyGig removed and brings it above
	 * everything else.
	 */
	public void StopWhirlyGig(boolean refreshView) {		
		if (m_bWhirlyGigShowing) {	
			m_WhirlyGig.clearAnimation();
			m_WhirlyGigRotate.reset();
			removeView(whirlyGigOverlay);
			whirlyGigOverlay.setOnClickListener(null);

			m_bWhirlyGigShowing = false;
		}
		
		if (refreshView) {
			addView(m_HomeButton);
			bringChildToFront(m_HomeButton);
		}
	}
	
	/**
	 * Checks direct children only, with a linear scan comparing by equals.
	 */
	public boolean containsView(View view) {
		for (int i = 0; i < this.getChildCount(); ++i) {
			if (view.equals(this.getChildAt(i))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Resets the footer selection with -1 before removing every child and dropping the footer map.
	 */
	public void destroy() {
		stopVideo();
		
		if (m_CurrentFooter != null) {
			m_CurrentFooter.ToggleButtonCallback(-1);
		}

		removeAllViews();
		
		m_Footers.clear();
		m_Footers = null;
		
		m_CurrentFooter = null;
		m_PrevFooter = null;
	}
	
	/**
	 * Ignored while another video is pending. When deferStart is true the video is only queued;
	 * the next clearViews or gotoVideo starts it. When it is false, playback starts now.
	 */
	public void playVideo(final ScriptVideo video, final Boolean deferStart) {	
		if (pendingVideo != null) {
			return;
		}
		
		pendingVideo = video;
		if (!deferStart) {
			startVideo();
		}
	}
	
	/**
	 * A null URL becomes "", which onPostExecute treats as "do not navigate".
	 */
	public void updateTwitch(String url) {
		if (url == null) {
			url = "";
		}
		
		new UpdateTwitchTask().execute(url);
	}
	
	/**
	 * Runs the network checks off the UI thread. For every script variable key starting with
	 * "twitchtv_status_", the text after those 16 characters is the channel, so
	 * "twitchtv_status_foo" checks "foo".
	 */
	public class UpdateTwitchTask extends AsyncTask<String, Void, String> {
		@Override
	    public String doInBackground(String... params) {
			ArrayList<String> list = new ArrayList<String>();
			for (String s : MobileApp.pApp.m_ScriptVars.keySet()) {
				if (s.startsWith("twitchtv_status_")) {
					list.add(s);
				}
			}

			for (String s : list) {
				// A key that is exactly the prefix has no channel and is skipped.
				if (s.length() > 16) {
					String chanName = s.substring(16);

					// send request
					String url = MobileApp.pApp.getSharedPreferences(MobileApp.SETTINGS, Context.MODE_PRIVATE).getString("twitch_api_url", "https://api.twitch.tv/kraken/streams/") + chanName;
					InputStream input = null;
					String body = "";

					try {
						// create url connection
						HttpURLConnection urlConnection = (HttpURLConnection) (new URL(url).openConnection());
						urlConnection.setRequestMethod("GET");
						urlConnection.connect();

						int statusCode = urlConnection.getResponseCode();

						if (statusCode == HttpURLConnection.HTTP_OK) {
							input = new BufferedInputStream(urlConnection.getInputStream());
						
							BufferedReader reader = new BufferedReader(new InputStreamReader(input, "UTF-8"));
							StringBuilder sb = new StringBuilder();

							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line + "\n");
							}

							body = sb.toString();
							JSONObject json = new JSONObject(body);
							
							// check if json["stream"] is present
							if (json.optJSONObject("stream") != null) {
								MobileApp.pApp.setScriptVar(s, "true");
								MobileApp.pApp.debugLog("Stream online: " + chanName);
							} else {
								MobileApp.pApp.debugLog("Stream offline: " + chanName);
							}
						}
					} catch (Exception e) {
					} finally {
						if (input != null) {
							try {
								input.close();
							} catch (IOException e) {
							}
						}
					}
				}
			}

			return params[0];
		}
	    
	    /**
	     * Runs on the UI thread after every channel has been checked, and navigates only when a
	     * page key was passed in.
	     */
	    @Override
	    public void onPostExecute(String url) {
	    	if (url.length() > 0) {
	    		doScriptAction("gotoview", url, null);
	    	}
	    }
	}
	
	/**
	 * Logs the event named by flurryevent_name, with up to four parameters taken only where both
	 * name and value are non-empty. The timed flag is true only for a case-insensitive "true".
	 */
	private void startFlurry() {
		String eventName = MobileApp.pApp.getInternalScriptValue("flurryevent_name");
		if (eventName == null) {
			return;
		}
		
		// get the event timed value
		String value = MobileApp.pApp.getInternalScriptValue("flurryevent_timed");
		boolean bEventTimed = Boolean.parseBoolean(value);
		
		m_FlurryParams = new HashMap<String, String>(4);
		
		for (int i = 1; i <= 4; ++i) {
			// name param
			String paramName = MobileApp.pApp.getInternalScriptValue("flurryevent_param" + i + "_name");
			
			// value param
			String paramValue = MobileApp.pApp.getInternalScriptValue("flurryevent_param" + i + "_value");
			
			// add it
			if (paramName != null && paramName.length() > 0) {
				if (paramValue != null && paramValue.length() > 0) {
					m_FlurryParams.put(paramName, paramValue);
				}
			}
		}
		
		// start the event
		FlurryAgent.logEvent(eventName, m_FlurryParams, bEventTimed);
	}
	
	/**
	 * Ends the timed event using the parameters from the last startFlurry, which are null if it
	 * never ran.
	 */
	private void stopFlurry(String eventName) {
		// stop the event
		FlurryAgent.endTimedEvent(eventName, m_FlurryParams);
	}
	
	/**
	 * Radio audio is always resumed and any pending video is dropped. Returns false when no video
	 * view exists, after removing a live video's container and reloading the current XMLView.
	 * Returns true after the player and its container are torn down.
	 */
	public Boolean stopVideo() {
		// The radio is resumed and the pending video dropped before anything else, including when
		// no video is playing.
		Home.pHome.mRadioManager.resumeAudio();
		pendingVideo = null;
		
		if (videoView != null) {
			videoView.setOnPreparedListener(null);
			videoView.setOnCompletionListener(null);
			
			if (videoView.isPlaying()) {
				videoView.stopPlayback();
			}
		} else {
			removeView(videoContainer);
			videoContainer = null;
			if (m_CurrentView != null) {
				if (m_CurrentView instanceof XMLView) {
					((XMLView) m_CurrentView).reloadXMLView();
				}
			}

			return false;
		}

		videoView = null;
		mediaController = null;
		
		removeView(videoContainer);
		videoContainer.setOnClickListener(null);
		videoContainer = null;
		
		setKeepScreenOn(false);
		
		return true;
	}
	
	public VideoView videoView;
	public FrameLayout videoContainer;
	public MediaController mediaController;
	/**
	 * Counts the repeats left after the current play: 2 plays the video three times in all, and a
	 * negative value repeats without end.
	 */
	public int videoLoopsRemaining;
	
	/**
	 * Set by playVideo and gotoVideo, and cleared by stopVideo.
	 */
	public ScriptVideo pendingVideo = null;
	
	/**
	 * Picks the source in order: a direct ref, where "none" means show nothing; then a live ref,
	 * which gets an empty container only; then a random entry from a named video list. A width or
	 * height of 0 fills the parent.
	 */
	public void startVideo() {		
		// check to see if there is a video to start
		ScriptVideo video = pendingVideo;
		if (video == null) {
			return;
		}
		
		// check to see if a video is already playing. if so, stop it
		if (videoView != null) {
			stopVideo();
		}
		
		if (video == null) {
			return;
		}
		
		// get the video ref and size to use
		String videoRef = video.getVideoRef();
		int width = video.getWidth();
		int height = video.getHeight();
		
		if (width == 0) {
			width = LayoutParams.MATCH_PARENT;
		}
		
		if (height == 0) {
			height = LayoutParams.MATCH_PARENT;
		}
		
		videoLoopsRemaining = video.getLooping();
		
		if (videoRef != null) {
			if (videoRef.compareTo("none") == 0) {
				return;
			}
		} else {
			String liveRef = video.getLiveRef();
			if (liveRef != null) {
				videoContainer = new FrameLayout(Home.pHome);
				videoContainer.setLayoutParams(new LayoutParams(video.getX(), video.getY(), width, height));
				addView(videoContainer);
				
				try {
					Integer.parseInt(video.getLiveRef());
				} catch (NumberFormatException e) {
				}
				
				return;
			} else {
				videoRef = video.getVideoList();
				if (videoRef != null) {
					// any videos in the list?
					if (!MobileApp.pApp.m_ScriptVideos.containsKey(videoRef)) {
						return;
					}
					ArrayList<ScriptVideo> videos = MobileApp.pApp.m_ScriptVideos.get(videoRef);

					// grab one at "random"
					Calendar calendar = Calendar.getInstance();
					Random rand = new Random(calendar.getTimeInMillis());
					// Seeded from the current time; for example, with 3 videos and nextInt() = -7,
					// the index is 7 % 3 = 1.
					int index = Math.abs(rand.nextInt()) % videos.size();

					ScriptVideo currentVideo = videos.get(index);
					videoRef = currentVideo.getRef(); 
				}
			}
		}
		
		// Radio audio is paused while the video plays and resumed by stopVideo.
		Home.pHome.mRadioManager.pauseAudio();
		videoView = new VideoView(Home.pHome);
		videoContainer = new FrameLayout(Home.pHome);
		videoContainer.setLayoutParams(new LayoutParams(video.getX(), video.getY(), width, height));
		videoContainer.setBackgroundColor(Color.BLACK);
		
		// catch all taps
		videoContainer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		
		mediaController = new MediaController(Home.pHome);
		mediaController.setAnchorView(videoView);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);

		videoView.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Any non-zero count restarts the video, and only positive counts go down, so a
				// negative count repeats without end.
				if (videoLoopsRemaining != 0) {
					videoView.start();
					
					if (videoLoopsRemaining > 0) {
						videoLoopsRemaining--;
					}
				} else {
					stopVideo();
				}
			}
		});
		
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {			
			@Override
			public void onPrepared(MediaPlayer arg0) {
				// Raised once playback is ready, so it sits above any page added while the video
				// was loading.
				bringChildToFront(videoContainer);
			}
		});
		
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int i, int j) {
				Toast.makeText(Home.pHome, R.string.video_error_message, Toast.LENGTH_LONG).show();
				stopVideo();
				// Returning true marks the error as handled after the toast and teardown.
				return true;
			}
		});
		
		videoContainer.addView(videoView, params);
		addView(videoContainer);
		
		// let's "roll"
		videoView.setMediaController(mediaController);
		videoView.setVideoURI(Uri.parse(videoRef));
		videoView.requestFocus();
		videoView.start();
		
		// keep screen from timing out
		setKeepScreenOn(true);
	}
	
	/**
	 * Runs the timer's action and then its optional event on the UI thread, then clears m_Timer so
	 * the next parser can register a timer.
	 */
	public void runNextTask() {
		Home.pHome.runOnUiThread(new Runnable() {
			public void run() {
				if (m_Timer != null) {
					String action = m_Timer.getAction();
					String param1 = m_Timer.getParam1();
					String param2 = m_Timer.getParam2();
					doScriptAction(action, param1, param2);
					
					String event = m_Timer.getEvent();
					if (event != null) {
						doEvent(event);
						MobileApp.pApp.debugLog("DID EVENT: " + event);
					}
					
					m_Timer = null;
				}
			}
		});
	}
	
	public Handler m_TimerHandler = new Handler();
	public Boolean	m_StopTimer = false;
	
	/**
	 * Schedules runNextTask at the timer's delay from now by uptime, so 3000 runs it about 3 s
	 * later; StopTimerParsedCallback can cancel it.
	 */
	public void startTimer() {
		if (m_Timer == null) {
			return;
		}			
		
		final Runnable timerCallback = new Runnable() {			
			public void run() {
				runNextTask();				
			}
		};

		m_TimerHandler.postAtTime(timerCallback, SystemClock.uptimeMillis() + m_Timer.getTime());
	}
	
	// EVTScriptParser callbacks
	
	public void ScriptDoneCallback() {	
		if (!m_bInitAppStore) {
			m_bInitAppStore = true;
			InitializeStore();
			updateTwitch("");
		}

		// The spinner stays up when the timer has a time of 0, leaving it in place while that
		// action runs right away.
		if ((m_Timer == null) || (m_Timer.getTime() != 0)) {
			Home.pHome.runOnUiThread(new Runnable() {
				public void run() {
					StopWhirlyGig(false);
				}
			});
		}
		
		startTimer();
	}
	
	/**
	 * The first timer reported wins, and later ones are ignored until m_Timer is cleared.
	 */
	public void ScriptTimerParsedCallback(ScriptTimer timer) {
		if (m_Timer != null) {
			return;
		}
		
		m_Timer = timer;
	}
	
	/**
	 * The background is added before any page, so pages draw over it. The home button is only
	 * created here; StopWhirlyGig(true) adds it to the screen.
	 */
	public void StartupParsedCallback() {
		// set the home background
		final ScriptImage image = MobileApp.m_HomeBackground;
		if (image != null) {
			Bitmap bmp = image.getImage();
			if (bmp != null) {
				mHomeBackground = new ImageView(Home.pHome);
				mHomeBackground.setLayoutParams(new LayoutParams(0, 0, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
				mHomeBackground.setImageBitmap(bmp);
				mHomeBackground.setScaleType(ImageView.ScaleType.FIT_XY);

				addView(mHomeBackground);
			}
		}
		
		// create the home button
		if (MobileApp.m_HomeButton != null) {
			m_HomeButton = CustomButton.createButton(Home.pHome, MobileApp.m_HomeButton);
		}
		
		startupParser = null;
	}
	
	/**
	 * Passing null removes every pending callback on m_TimerHandler, then the stored timer is
	 * dropped.
	 */
	public void StopTimerParsedCallback() {
		m_TimerHandler.removeCallbacksAndMessages(null);
		m_Timer = null;
	}
}
