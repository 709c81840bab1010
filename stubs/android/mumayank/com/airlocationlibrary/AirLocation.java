// Stand-in (stubs/android) for the mumayank.com.airlocationlibrary library, which no registry serves; see the README.
package mumayank.com.airlocationlibrary;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

/**
 * Stand-in for the AirLocation library: hands the device's location from LocationManager (the
 * last known fix, else the next GPS fix) to the callbacks; without the permission it asks for it
 * (when told to) and reports the failure.
 */
public class AirLocation {
    public enum LocationFailedEnum {
        LOCATION_PERMISSION_NOT_GRANTED,
        LOCATION_UNAVAILABLE
    }

    public interface Callbacks {
        void onSuccess(Location location);

        void onFailed(LocationFailedEnum locationFailedEnum);
    }

    /**
     * The shouldWeRequestOptimization argument is ignored in this stub, unlike the AirLocation
     * library, which uses it to ask the user to improve the device's location settings.
     */
    public AirLocation(Activity activity, boolean shouldWeRequestPermissions, boolean shouldWeRequestOptimization, final Callbacks callbacks) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (shouldWeRequestPermissions) {
                ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
            // This stub fails right after asking for the permission, unlike the library, which
            // waits for the permission result that the activity passes on to it.
            callbacks.onFailed(LocationFailedEnum.LOCATION_PERMISSION_NOT_GRANTED);
            return;
        }
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location last = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last == null) {
            last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if (last != null) {
            callbacks.onSuccess(last);
            return;
        }
        try {
            manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    callbacks.onSuccess(location);
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                    callbacks.onFailed(LocationFailedEnum.LOCATION_UNAVAILABLE);
                }
            }, Looper.getMainLooper());
        } catch (IllegalArgumentException e) {
            callbacks.onFailed(LocationFailedEnum.LOCATION_UNAVAILABLE);
        }
    }
}
