/*
 * Robolectric tests for the gotomap script action, which shows a list of locations from the
 * startup script on a map. Each test calls doScriptAction on HomeView.pHomeView and then polls the
 * map fragment's view for the text its camera reports, so the camera helper must run after the
 * action. The map only opens once the Play services package is installed in the shadow package
 * manager. Location permission, a last-known fix and a simulated fix decide which marker gets
 * focus when no index is given. Geocoding goes through the BathGeocoder shadow, so one address
 * resolves without a network service.
 */
package com.meltaren.canall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.meltaren.canall.views.HomeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapTest.BathGeocoder.class)
public class MapTest
{
	/**
	 * Four locations in the "stores" list: Harbour gives coordinates, Castle a position pair,
	 * Bridge only an address and city so it must be geocoded, and Pier a position with one number;
	 * the tests look for markers of the first three only. The zero-time gohome timer takes the app
	 * straight to home.xml.
	 */
	private static final String STARTUP = "<startup homeurl=\"home.xml\">\n"
			+ "<location list=\"stores\" title=\"Harbour\" address=\"1 Quay St\" city=\"Portsmouth\" latitude=\"50.8\" longitude=\"-1.1\" />\n"
			+ "<location list=\"stores\" title=\"Castle\" position=\"51.5,-0.1\" />\n"
			+ "<location list=\"stores\" title=\"Bridge\" address=\"2 High St\" city=\"Bath\" />\n"
			+ "<location list=\"stores\" title=\"Pier\" position=\"51.5\" />\n"
			+ "<timer time=\"0\" action=\"gohome\" />\n</startup>";

	/**
	 * Registers a package under the Play services name; without it gotomap shows a dialog instead
	 * of the map, as mapErrors checks.
	 */
	private static void installPlayServices()
	{
		PackageInfo info = new PackageInfo();
		info.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Builds a GPS fix stamped with the current time, for use as the device's last-known or
	 * simulated position.
	 */
	private static Location at(double latitude, double longitude)
	{
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/**
	 * Test-owned geocoder: the platform's name lookup needs a geocoding service, which is absent.
	 */
	@Implements(Geocoder.class)
	public static class BathGeocoder
	{
		/**
		 * Only the exact name formed from Bridge's address and city, joined by a comma and a
		 * space, gets a result, at 51.38,-2.36; any other name gets an empty list.
		 */
		@Implementation
		protected List<Address> getFromLocationName(String name, int max)
		{
			Address address = new Address(Locale.UK);
			address.setLatitude(51.38);
			address.setLongitude(-2.36);
			return name.equals("2 High St, Bath") ? Collections.singletonList(address) : Collections.<Address>emptyList();
		}
	}

	/**
	 * Waits until the map's camera is at the given position and returns the map's view.
	 */
	private static View camera(final String position) throws Exception
	{
		// A one-element array lets the anonymous Callable hand back the fragment it found, since
		// it can only capture final locals.
		final Fragment[] map = new Fragment[1];
		TestApp.waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				map[0] = Home.pHome.getSupportFragmentManager().findFragmentByTag(Home.MAP_FRAGMENT_TAG);
				// The match includes the zoom, so the wait ends only when the camera is at both
				// the given position and zoom 10.0.
				return map[0] != null && map[0].getView() != null && TestApp.findText(map[0].getView(), "Map (stand-in): camera at " + position + " zoom 10.0") != null;
			}
		});
		return map[0].getView();
	}

	private static void back(Home home) throws Exception
	{
		// Both the press and the release are sent, so the activity gets whichever one it acts on.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Lets the fragment removal run before the assertion below looks for it.
		TestApp.step();
		assertNull(home.getSupportFragmentManager().findFragmentByTag(Home.MAP_FRAGMENT_TAG));
	}

	/**
	 * gotomap shows a marker per location (one geocoded from its address) and focuses the
	 * selected one; with no index it focuses the closest to the device, a marker's info window
	 * opens directions from there, and a new fix that changes the closest moves the camera.
	 */
	@Test
	public void mapShowsMarkersAndFocus() throws Exception
	{
		TestApp.script("startup.xml", STARTUP);
		installPlayServices();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Home home = TestApp.start();

		// Index "0" selects Harbour, so the camera goes to its coordinates.
		HomeView.pHomeView.doScriptAction("gotomap", "stores", "0");
		View map = camera("50.8,-1.1");
		assertNotNull(TestApp.findText(map, "Harbour: 1 Quay St, Portsmouth (50.8,-1.1)"));
		// Castle has no address, so its label shows null while its position comes from the
		// position attribute.
		assertNotNull(TestApp.findText(map, "Castle: null (51.5,-0.1)"));
		assertNotNull(TestApp.findText(map, "Bridge: 2 High St, Bath (51.38,-2.36)"));
		back(home);

		LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
		// From 51.4,-0.2 the closest location is Castle at 51.5,-0.1, about 0.14 degrees away,
		// against more than a degree to Harbour. So with no index the camera goes there.
		shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, at(51.4, -0.2));
		HomeView.pHomeView.doScriptAction("gotomap", "stores", null);
		map = camera("51.5,-0.1");
		TestApp.findText(map, "Harbour: 1 Quay St, Portsmouth (50.8,-1.1)").performClick();
		Intent directions = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The start is the last-known fix. The destination is Harbour's address and city,
		// URL-encoded with spaces as + and the comma as %2C.
		assertEquals("https://maps.google.com/maps?saddr=51.4,-0.2&daddr=1+Quay+St%2C+Portsmouth", directions.getDataString());

		// A fix at 50.7,-1.0 makes Harbour the closest, about 0.14 degrees away, so the camera
		// moves back to it.
		shadowOf(manager).simulateLocation(at(50.7, -1.0));
		camera("50.8,-1.1");
	}

	/**
	 * Without Play services gotomap shows a dialog; an unknown list shows the default marker,
	 * with an index or without.
	 */
	@Test
	public void mapErrors() throws Exception
	{
		// No Play services package is installed yet, so the action ends in a dialog and no map
		// fragment is added.
		Home home = TestApp.start();
		HomeView.pHomeView.doScriptAction("gotomap", "stores", "0");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertNull(home.getSupportFragmentManager().findFragmentByTag(Home.MAP_FRAGMENT_TAG));

		installPlayServices();
		// A list the startup never filled falls back to a single default marker at a fixed
		// position.
		HomeView.pHomeView.doScriptAction("gotomap", "nowhere", "0");
		View map = camera("37.976474962602104,-122.5777217745781");
		assertNotNull(TestApp.findText(map, "Example Co: A great place to work (37.976474962602104,-122.5777217745781)"));
		back(home);
		// Without an index the same default marker is focused.
		HomeView.pHomeView.doScriptAction("gotomap", "nowhere", null);
		camera("37.976474962602104,-122.5777217745781");
	}
}
