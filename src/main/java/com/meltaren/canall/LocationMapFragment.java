/*
 * Shows a named list of locations from the app's shared location table as markers on a Google map,
 * and keeps the camera on either a chosen location or the one nearest the device. onCreateView
 * builds the location clients and the tracker. onResume either asks for permission or fetches the
 * last fix and starts tracking, then connects the API client, and onPause undoes both. The shared
 * fields mFocusedMarkerPosition and m_bAnimateToMarker carry a pending camera move between marker
 * setup, the closest-location search and the connection and location callbacks, so whichever runs
 * once the map exists performs it. Tapping a marker's info window opens directions from the
 * current fix.
 */
package com.meltaren.canall;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.meltaren.canall.net.ScriptLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocationMapFragment extends SupportMapFragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, OnMapReadyCallback, GoogleMap.OnInfoWindowClickListener, LocationTracker.onMyLocationUpdated {

    /**
     * Key into MobileApp.pApp.m_ScriptLocations; when null, onMapReady skips addMarkers entirely.
     */
    public String mLocationList = null;
    /**
     * A negative value switches the fragment into closest-location mode instead of focusing a
     * fixed entry.
     */
    public int mLocationIndex = 0;
    public GoogleMap mMap;
    /**
     * Index of the entry currently judged nearest; -1 means none has been chosen yet.
     */
    public int m_ClosestIndex;
    public GoogleApiClient mApiClient;
    public FusedLocationProviderClient mFusedLocationClient;
    public LocationTracker mLocationTracker;

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to requestLocationPermission.
     */
    public static final int LOCATION_REQUEST_CODE = 724;
    public Location mCurrentLocation;
    /**
     * Target for the next camera move, consumed by AnimateToPosition.
     */
    public LatLng mFocusedMarkerPosition;
    /**
     * True while the focus should follow the nearest location rather than a fixed index.
     */
    public Boolean m_bGetClosest = Boolean.valueOf(false);
    /**
     * Set when a camera move is pending; cleared only after the map has actually animated.
     */
    public Boolean m_bAnimateToMarker = Boolean.valueOf(false);

    public LocationMapFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LocationMapFragment.
     */
    public static LocationMapFragment newInstance(String list, int index) {
        // The list key and index are stored on fields and are read only when the map is ready.
        LocationMapFragment fragment = new LocationMapFragment();
        fragment.mLocationList = list;
        fragment.mLocationIndex = index;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = super.onCreateView(inflater,container,savedInstanceState);

        // These clients are created here, so onResume and onPause depend on this having run first.
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getContext());
        mApiClient = new GoogleApiClient.Builder(getContext())
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        mLocationTracker = new LocationTracker();
        // Every tracker fix comes back to this fragment through LocationCallback.
        mLocationTracker.setOnLocationListener(this);

        return rootView;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // The my-location layer is enabled only with fine location; otherwise it is turned on
        // later in onRequestPermissionsResult.
        if(checkLocationPermission())
            mMap.setMyLocationEnabled(true);
        mMap.setOnInfoWindowClickListener(this);

        if (mLocationList != null) {
            addMarkers(mLocationList,mLocationIndex);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the connect and startTracking calls in onResume.
        mApiClient.disconnect();
        mLocationTracker.stopTracking();
    }

    /**
     * Adds one marker per resolvable location in the named list and records which position the
     * camera should move to.
     */
    private void addMarkers(String list, int selected) {
        m_bGetClosest = false;
        // Any negative selection means follow the nearest location, so the closest index is reset
        // for GetClosest.
        if (selected < 0)
        {
            m_bGetClosest = true;
            m_ClosestIndex = -1;
        }
        ArrayList<MarkerOptions> markers = new ArrayList<MarkerOptions>();
        if(list != null) {
            ArrayList<ScriptLocation> locations = MobileApp.pApp.m_ScriptLocations.get(list);
            if (locations != null) {
                // Add markers for all locations
                for (int idx = 0; idx < locations.size(); idx++) {
                    ScriptLocation location = locations.get(idx);
                    LatLng position = location.getLatLng();
                    // Entries without coordinates are geocoded from their address, taking at most
                    // one match; an IOException or an empty result leaves position null and the
                    // entry gets no marker.
                    if (position == null) {
                        String address = location.getAddress();
                        try {
                            if (address != null) {
                                List<Address> addressList = new Geocoder(Home.pHome).getFromLocationName(address, 1);
                                if (addressList != null && !addressList.isEmpty()) {
                                    double latitude = addressList.get(0).getLatitude();
                                    double longitude = addressList.get(0).getLongitude();
                                    position = new LatLng(latitude, longitude);
                                }
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (position != null) {
                        MarkerOptions options = new MarkerOptions();
                        options.position(position);
                        options.title(location.getTitle());
                        options.snippet(location.getAddress());
                        mMap.addMarker(options);
                        // Kept only to count how many markers were actually placed.
                        markers.add(options);
                    }
                }
            }
            // The focus comes from the mLocationIndex entry's coordinates; the move happens when a
            // later callback calls AnimateToPosition.
            if (!m_bGetClosest && locations != null) {
                // Only animate to selected location if not getting closest
                ScriptLocation location = locations.get(mLocationIndex);
                mFocusedMarkerPosition = new LatLng(location.getLatitude(),location.getLongitude());
                m_bAnimateToMarker = true;
            }
        }
        // Reached when nothing was placed, for example a missing list, or every entry lacked
        // coordinates and an address that geocodes; a fixed fallback marker is then shown and
        // focused.
        if (markers.size() == 0) {
            // If no markers, add default marker
            mFocusedMarkerPosition = new LatLng(37.976474962602104, -122.5777217745781);
            m_bAnimateToMarker = true;
            MarkerOptions options = new MarkerOptions();
            options.position(mFocusedMarkerPosition);
            options.title("Example Co");
            options.snippet("A great place to work");
            mMap.addMarker(options);
        }
    }

    /**
     * Scans the current list for the entry nearest mCurrentLocation and returns true only when
     * that changes the focused entry, which also flags a camera move.
     */
    public Boolean GetClosest() {
        // The previous index is kept so that a change can be detected and so it can be restored
        // when no fix is available.
        int currentClosest = m_ClosestIndex;

        m_ClosestIndex = -1;

        if (mLocationList != null) {
            ArrayList<ScriptLocation> locations = MobileApp.pApp.m_ScriptLocations.get(mLocationList);
            if (locations != null) {
                // -1 works as a "nothing yet" sentinel because squared distances are never
                // negative.
                double closestDistance = -1;
                // Find closest location
                for(int count = 0; count < locations.size(); count++) {
                    ScriptLocation location = locations.get(count);
                    if (mCurrentLocation != null) {
                        // No distance conversion necessary - only for comparison here
                        double xDistance = (location.getLatitude() - mCurrentLocation.getLatitude());
                        double yDistance = (location.getLongitude() - mCurrentLocation.getLongitude());
                        // Example: a fix at (10, 20) gives entries at (11, 20) and (10, 22) values
                        // of 1 and 4, so index 0 wins.
                        double distance = xDistance * xDistance + yDistance * yDistance;
                        if (closestDistance == -1 || distance < closestDistance) {
                            closestDistance = distance;
                            m_ClosestIndex = count;
                        }
                    }
                }
            }
            // No closest location found - keep the previous one, or the first
            if (m_ClosestIndex == -1)
                m_ClosestIndex = (currentClosest == -1) ? 0 : currentClosest;
            // If we have changed closest, set animate flag
            if (m_ClosestIndex != currentClosest && locations != null) {
                // On the first call the index moves from -1 to 0 or more, so this always runs
                // once, even without a fix, when index 0 is used as the fallback.
                ScriptLocation location = locations.get(m_ClosestIndex);
                mFocusedMarkerPosition = new LatLng(location.getLatitude(),location.getLongitude());
                m_bAnimateToMarker = true;
                return true;
            }
        }
        // Returned when there is no list, or when the nearest entry is unchanged.
        return false;
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        // Directions need a fix for the start point, so taps are ignored until one arrives.
        if(mCurrentLocation != null) {
            String origin = mCurrentLocation.getLatitude() + "," + mCurrentLocation.getLongitude();
            // The snippet holds the address set in addMarkers.
            String destination = marker.getSnippet();

            String uri = "https://maps.google.com/maps?saddr=" + origin + "&daddr="
                    + Uri.encode(destination, " ");

            // Uri.encode leaves spaces alone, and they then become '+', so "1 Main St" is sent as
            // "1+Main+St".
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(uri.replace(" ", "+")));
            startActivity(intent);
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The search runs first because it may set the focus and the flag that the next check
        // reads.
        if (m_bGetClosest)
            GetClosest();
        if (m_bAnimateToMarker)
            AnimateToPosition(mFocusedMarkerPosition);
    }

    @Override
    public void LocationCallback(Location location) {
        // Each fix from the tracker moves the camera only when the closest location changes.
        mCurrentLocation = location;
        // GetClosest runs only in closest mode, and the camera moves only when it reports a
        // change.
        if (m_bGetClosest && GetClosest())
            AnimateToPosition(mFocusedMarkerPosition);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * When the map or the position is missing, nothing happens and the flag stays set, so a later
     * callback can retry.
     */
    private void AnimateToPosition(LatLng position) {
        if (mMap != null && position != null)
        {
            // Always uses zoom level 10. The flag is cleared so later fixes leave a panned map
            // alone until the focus changes again.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 10));
            m_bAnimateToMarker = false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode == LOCATION_REQUEST_CODE){
            // Only the first result is checked because a single permission was requested.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                if (checkLocationPermission()) {
                    // Once permission is granted, the my-location layer is enabled and a
                    // last-known fix is fetched.
                    mMap.setMyLocationEnabled(true);
                    getLocation();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without permission, nothing is tracked on this resume; the user is asked instead.
        if (checkLocationPermission()){
            getLocation();
            mLocationTracker.startTracking();
        } else {
            requestLocationPermission();
        }
        // Connecting triggers onConnected, which performs any pending search or camera move.
        mApiClient.connect();
    }

    private boolean checkLocationPermission() {
        // Only fine location counts; coarse location alone reads as not granted.
        return ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
    private void requestLocationPermission() {
            // Asked through this fragment, so its onRequestPermissionsResult gets code 724.
            requestPermissions(new String[]{ Manifest.permission.ACCESS_FINE_LOCATION },LOCATION_REQUEST_CODE);
    }

    private void getLocation() {
        if (checkLocationPermission()){
            mFusedLocationClient.getLastLocation()
                    .addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            // Got last known location. In some rare situations this can be null.
                            if (location != null) {
                                // Logic to handle location object
                                mCurrentLocation = location;
                                // Mirrors onConnected: this fix may arrive before or after the
                                // connection, and whichever comes later finds the map and moves
                                // the camera.
                                if (m_bGetClosest)
                                    GetClosest();
                                if (m_bAnimateToMarker)
                                    AnimateToPosition(mFocusedMarkerPosition);
                            }
                        }
                    });
        }
    }
}
