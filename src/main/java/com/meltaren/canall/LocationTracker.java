/*
 * Follows the device position through the platform LocationManager and forwards each new fix to a
 * single registered listener. The constructor chooses a provider and, if fine location is granted,
 * reads the last known fix and starts updates. Provider enable, disable and status events re-run
 * that choice, which can swap between network and GPS and stop the old updates first. The tracking
 * flag makes startTracking and stopTracking safe to call repeatedly.
 */
package com.meltaren.canall;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

public class LocationTracker implements LocationListener {
    public interface onMyLocationUpdated {

        /**
         * Called with the updated location.
         */
        void LocationCallback(Location location);
    }

    /**
     * Only one listener is held; while it is null, fixes are stored but not forwarded.
     */
    public onMyLocationUpdated locationListener = null;

    public LocationManager m_LocationManager;
    public String m_BestProvider;
    public Location lastLocation;

    /**
     * Becomes true only after updates have actually been requested.
     */
    public boolean tracking = false;

    public LocationTracker() {
        m_LocationManager = (LocationManager) MobileApp.pApp.getSystemService(Context.LOCATION_SERVICE);
        getTrackingProvider(null);
    }

    /**
     * Returns the last fix as text, or null before any fix.
     */
    public String getLocation() {
        if (lastLocation == null)
            return null;
        else
            return lastLocation.toString();
    }

    /**
     * provider is the provider whose state changed, or null when called from the constructor.
     */
    public void getTrackingProvider(String provider) {
        Criteria criteria = new Criteria();
        // An empty Criteria with enabledOnly false lets a disabled provider be chosen as best.
        m_BestProvider = m_LocationManager.getBestProvider(criteria,false);
        // Example: if network is best and network just changed, GPS is chosen instead;
        // stopTracking clears the flag so the startTracking call below registers again with the
        // new provider.
        if (provider != null && m_BestProvider.compareTo(provider) == 0)
        {
            // The changed provider is the best one - switch to the other provider
            if (provider.compareTo(LocationManager.NETWORK_PROVIDER) == 0) {
                m_BestProvider = LocationManager.GPS_PROVIDER;
                // Previous provider is not available - turn off old updates
                stopTracking();
            } else {
                m_BestProvider = LocationManager.NETWORK_PROVIDER;
                // Previous provider is not available - turn off old updates
                stopTracking();
            }
        }
        if (m_BestProvider == null) {
            m_BestProvider = LocationManager.NETWORK_PROVIDER;
        }
        if(ContextCompat.checkSelfPermission(Home.pHome,Manifest.permission.ACCESS_FINE_LOCATION)
                ==
                PackageManager.PERMISSION_GRANTED) {
            lastLocation = m_LocationManager.getLastKnownLocation(m_BestProvider);
            System.out.println("Location = " + getLocation());
            startTracking();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        System.out.println("Location = " + getLocation());
        if (locationListener != null)
            locationListener.LocationCallback(lastLocation);
    }


    @Override
    public void onProviderDisabled(String provider) {
        getTrackingProvider(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        getTrackingProvider(provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Any status other than AVAILABLE re-runs the provider choice.
        if (status != LocationProvider.AVAILABLE)
            // Provider is not available - try again
            getTrackingProvider(provider);
    }

    public void setOnLocationListener(onMyLocationUpdated listener) {
        locationListener = listener;
    }

    public void startTracking() {
        if (tracking)
            return;

        if (ContextCompat.checkSelfPermission(Home.pHome,Manifest.permission.ACCESS_FINE_LOCATION)
            ==
            PackageManager.PERMISSION_GRANTED) {
            // Asks for updates at most every 2000 ms and only after at least 1 metre of movement.
            m_LocationManager.requestLocationUpdates(m_BestProvider, 2000, 1, this);
            tracking = true;
        }
    }

    public void stopTracking() {

        if (!tracking)
            return;

        if(ContextCompat.checkSelfPermission(Home.pHome,Manifest.permission.ACCESS_FINE_LOCATION)
                ==
                PackageManager.PERMISSION_GRANTED) {
            // Without permission, the updates are not removed, but the flag is still cleared.
            m_LocationManager.removeUpdates(this);
        }
        tracking = false;
    }

}
