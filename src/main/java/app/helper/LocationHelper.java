/*
 * Finds the device location through the Google Play services fused location API and
 * reverse-geocodes it into a city label for a single LocationCallback. A caller runs init with the
 * activity and callback, then checkPermissionAndLocate, which checks permission and the network
 * provider before connecting the client. onConnected reports the last known fix and asks for
 * updates; the first update is reported and then the client disconnects. The shared
 * locationDeclined flag stops further attempts after a permission denial or a cancelled settings
 * dialog.
 */
package app.helper;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationServices;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SixBookApplication;

import java.io.IOException;
import java.util.List;

public class LocationHelper implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener {
    public interface LocationCallback {
        void onLocationFound(boolean isLastLocation, double latitude, double longitude,
                             String cityName);

        void onPermissionRequired();

        void onLocationDeclined();

        void onLocationUnavailable();

        void onPermissionDenied();
    }

    /**
     * One shared instance; init must run before any method that calls listener, since most paths
     * call it without a null check.
     */
    private static LocationHelper instance = new LocationHelper();

    FragmentActivity activity = null;

    LocationCallback listener = null;
    private GoogleApiClient googleApiClient;
    private LocationRequest locationRequest;
    /**
     * Update intervals in milliseconds for the low-power request built in requestLocationUpdates.
     */
    private long updateIntervalMs = 1000;
    private long fastestIntervalMs = 500;
    private boolean locationDeclined = false;
    /**
     * Makes the first startLocationLookup call a no-op.
     */
    private boolean firstRequest = true;
    /**
     * Set on each checkPermissionAndLocate call; read by the settings dialog and reused when a
     * permission grant restarts the lookup.
     */
    private boolean useDefaultLocation = true;

    public static LocationHelper getInstance() {
        return instance;
    }

    public static void init(FragmentActivity activity, LocationCallback listener) {
        instance.activity = activity;
        instance.listener = listener;
    }

    /**
     * Builds the client once with the application context and connects it unless a connection is
     * already open or in progress; onConnected continues the flow.
     */
    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(SixBookApplication.getInstance())
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        if (googleApiClient.isConnected() || googleApiClient.isConnecting())
            return;

        googleApiClient.connect();
    }

    /**
     * Used when geocoding gives no address: the city label is the saved "city" flag from AppPrefs.
     */
    private void notifyLocationResult(boolean isLastLocation, double latitude, double longitude) {
        if (listener != null) {
            listener.onLocationFound(isLastLocation, latitude, longitude, AppPrefs.getInstance()
                    .getFlag("city"));
        }
    }

    private void resolveAddress(Location location, boolean lastLocation) {
        double latitude = location.getLatitude();
        double longtitude = location.getLongitude();

        Geocoder geocoder;
        List<Address> addresses = null;
        geocoder = new Geocoder(activity);

        try {
            // may throw an IOException
            addresses = geocoder.getFromLocation(latitude, longtitude, 1);
        } catch (IOException ioException) {
            // Catch network or other I/O problems.
            notifyLocationResult(lastLocation, latitude, longtitude);
            ioException.printStackTrace();
            return; // notified once; addresses stays null, and the else below would notify again
        }

        // Only the first address is used. The label is the country, followed by ", " and the admin
        // area when that is non-empty, so country A with area B gives "A, B".
        if (addresses != null && addresses.size() > 0) {
            Address address = addresses.get(0);
            String country = address.getCountryName();
            String state = address.getAdminArea();

            String cityName = country;
            if (state != null && state.length() > 0)
                cityName += ", " + state;

            listener.onLocationFound(lastLocation, latitude, longtitude, cityName);
        } else {
            notifyLocationResult(lastLocation, latitude, longtitude);
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. OK opens the location settings and leaves
     * locationDeclined false, so a later call can try again; Cancel sets the flag and reports
     * onLocationUnavailable.
     */
    private void showLocationSettingsDialog() {
        Context context = SixBookApplication.getInstance();
        String msg = context.getString(R.string.seed_open_location_service_setting);
        if (useDefaultLocation)
            msg += "\n(" + context.getString(R.string.seed_use_default_location) +
                    AppPrefs.getInstance().getFlag("city") + ")";

        androidx.appcompat.app.AlertDialog.Builder b = new androidx.appcompat.app.AlertDialog.Builder(activity);

        b.setCancelable(false);
        b.setTitle(R.string.seed_no_location_service);
        b.setMessage(msg);
        b.setPositiveButton(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });

        b.setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDeclined = true;
                listener.onLocationUnavailable();
            }
        });

        b.create().show();
    }

    public boolean isLocationDeclined() {
        return locationDeclined;
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    public void stopLocationUpdates() {
        if (googleApiClient == null || !googleApiClient.isConnected())
            return;

        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        googleApiClient.disconnect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // A resolution is attempted only when claimFirstLoad returns true and the activity is
        // still alive, and its result reaches the activity under request code 2404. In every other
        // case the failure ends here with no callback.
        if (VirtueData.getInstance().claimFirstLoad() && result.hasResolution()) {
            try {
                if (activity != null && !activity.isFinishing() &&
                        !activity.isDestroyed()) {
                    result.startResolutionForResult(activity, 2404);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    /**
     * Skips the very first call and every call after a decline. Otherwise it builds the client, or
     * reconnects it when idle, without rechecking permission.
     */
    public void startLocationLookup() {
        if (locationDeclined || firstRequest) {
            firstRequest = false;
            return;
        }

        if (googleApiClient == null) {
            buildGoogleApiClient();
            return;
        }

        if (googleApiClient.isConnected() || googleApiClient.isConnecting())
            return;

        googleApiClient.connect();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Empty arrays, as from an interrupted request, count as a denial.
        if (permissions.length == 0 || grantResults.length == 0) {
            listener.onPermissionDenied();
            return;
        }

        // 1205 is the location permission request code
        if (requestCode == 1205
                && (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only the first permission entry is checked; a grant reruns the whole check with the
            // stored useDefaultLocation.
            checkPermissionAndLocate(useDefaultLocation);
            return;
        }

        // Any other result blocks later attempts until setLocationDeclined(false) is called.
        setLocationDeclined(true);
        listener.onPermissionDenied();
    }

    public void setLocationDeclined(boolean locationDeclined) {
        this.locationDeclined = locationDeclined;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            // The last known fix is reported with isLastLocation true, and a null fix reports
            // onLocationUnavailable. Updates are still requested below either way, so a fresh fix
            // may follow.
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);

            if (lastLocation != null) {
                resolveAddress(lastLocation, true);
            } else {
                listener.onLocationUnavailable();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }

        requestLocationUpdates();
    }

    // LOCATION CALLBACK

    @Override
    public void onLocationChanged(Location location) {
        resolveAddress(location, false);
        // Removing updates after the first fix means each connection yields at most one fresh
        // location; startLocationLookup or checkPermissionAndLocate must run again for another.
        if (googleApiClient != null && googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
    }

    public void checkPermissionAndLocate(boolean useDefaultLocation) {
        this.useDefaultLocation = useDefaultLocation;

        if (locationDeclined) {
            listener.onLocationDeclined();
            return;
        }

        Context context = SixBookApplication.getInstance();
        // Either fine or coarse permission is enough. Below Android M a missing permission returns
        // silently, since runtime permission requests do not exist there.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                listener.onPermissionRequired();
            return;
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is checked, so a device with just GPS enabled still gets the
        // settings dialog.
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationSettingsDialog();
            return;
        }

        buildGoogleApiClient();
    }

    protected void requestLocationUpdates() {
        Context context = SixBookApplication.getInstance();
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Unlike checkPermissionAndLocate, a missing permission below Android M here marks the
            // lookup declined and reports it unavailable.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                listener.onPermissionRequired();
            else {
                locationDeclined = true;
                listener.onLocationUnavailable();
            }

            return;
        }

        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_LOW_POWER)
                .setInterval(updateIntervalMs)
                .setFastestInterval(fastestIntervalMs);
        // When the client is idle this only reconnects; onConnected then calls this method again
        // to register the request.
        if (googleApiClient.isConnected())
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
        else if (!googleApiClient.isConnecting())
            googleApiClient.connect();
    }
}
