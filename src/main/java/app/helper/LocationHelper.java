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

import androidx.core.content.a_2;
import androidx.fragment.app.e_2;

import app.prefs.AppPrefs;
import app.prefs.VirtueData;

import com.google.android.gms.common.api.d_2;
import com.google.android.gms.location.LocationRequest;
import com.vellavio.sixplusthebook.R;
import com.vellavio.sixplusthebook.SixBookApplication;

import java.io.IOException;
import java.util.List;

public class LocationHelper implements d_2.b_2,
        d_2.c_2,
        c5.d_2 {
    public interface LocationCallback {
        void onLocationFound(boolean isLastLocation, double latitude, double longitude,
                             String cityName);

        void onPermissionRequired();

        void onLocationDeclined();

        void onLocationUnavailable();

        void onPermissionDenied();
    }

    private static LocationHelper instance = new LocationHelper();

    e_2 activity = null;

    LocationCallback listener = null;
    private d_2 googleApiClient;
    private LocationRequest locationRequest;
    private long updateIntervalMs = 1000;
    private long fastestIntervalMs = 500;
    private boolean locationDeclined = false;
    private boolean firstRequest = true;
    private boolean useDefaultLocation = true;

    public static LocationHelper getInstance() {
        return instance;
    }

    public static void init(e_2 activity, LocationCallback listener) {
        instance.activity = activity;
        instance.listener = listener;
    }

    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new d_2.a_2(SixBookApplication.getInstance())
                    .b(this)
                    .c(this)
                    .a(c5.e_2.a)
                    .d();
        }

        if (googleApiClient.j() || googleApiClient.k())
            return;

        googleApiClient.d();
    }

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
        }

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

    private void showLocationSettingsDialog() {
        Context context = SixBookApplication.getInstance();
        String msg = context.getString(R.string.seed_open_location_service_setting);
        if (useDefaultLocation)
            msg += "\n(" + context.getString(R.string.seed_use_default_location) +
                    AppPrefs.getInstance().getFlag("city") + ")";

        androidx.appcompat.app.b_2.a_2 b = new androidx.appcompat.app.b_2.a_2(activity);

        b.d(false);
        b.n(R.string.seed_no_location_service);
        b.h(msg);
        b.l(R.string.text_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                activity.startActivity(intent);
            }
        });

        b.i(R.string.text_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDeclined = true;
                listener.onLocationUnavailable();
            }
        });

        b.a().show();
    }

    public boolean isLocationDeclined() {
        return locationDeclined;
    }

    @Override
    public void f(int cause) {

    }

    public void stopLocationUpdates() {
        if (googleApiClient == null || !googleApiClient.j())
            return;

        c5.e_2.b.c(googleApiClient, this);
        googleApiClient.e();
    }

    @Override
    public void h(i4.b_2 result) {
        if (VirtueData.getInstance().claimFirstLoad() && result.u()) {
            try {
                if (activity != null && !activity.isFinishing() &&
                        !activity.isDestroyed()) {
                    result.w(activity, 2404);
                    return;
                }
            } catch (IntentSender.SendIntentException e) {
            }
        }
    }

    public void startLocationLookup() {
        if (locationDeclined || firstRequest) {
            firstRequest = false;
            return;
        }

        if (googleApiClient == null) {
            buildGoogleApiClient();
            return;
        }

        if (googleApiClient.j() || googleApiClient.k())
            return;

        googleApiClient.d();
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        if (permissions.length == 0 || grantResults.length == 0) {
            listener.onPermissionDenied();
            return;
        }

        // 1205 is the location permission request code
        if (requestCode == 1205
                && (permissions[0].equals(Manifest.permission.ACCESS_COARSE_LOCATION) ||
                permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION))
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkPermissionAndLocate(useDefaultLocation);
            return;
        }

        setLocationDeclined(true);
        listener.onPermissionDenied();
    }

    public void setLocationDeclined(boolean locationDeclined) {
        this.locationDeclined = locationDeclined;
    }

    @Override
    public void m(Bundle connectionHint) {
        try {
            Location lastLocation = c5.e_2.b.b(googleApiClient);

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
        if (googleApiClient != null && googleApiClient.j()) {
            c5.e_2.b.c(googleApiClient, this);
            googleApiClient.e();
        }
    }

    public void checkPermissionAndLocate(boolean useDefaultLocation) {
        this.useDefaultLocation = useDefaultLocation;

        if (locationDeclined) {
            listener.onLocationDeclined();
            return;
        }

        Context context = SixBookApplication.getInstance();
        if (a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && a_2.a(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                listener.onPermissionRequired();
            return;
        }

        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            showLocationSettingsDialog();
            return;
        }

        buildGoogleApiClient();
    }

    protected void requestLocationUpdates() {
        Context context = SixBookApplication.getInstance();
        if (a_2.a(context, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && a_2.a(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                listener.onPermissionRequired();
            else {
                locationDeclined = true;
                listener.onLocationUnavailable();
            }

            return;
        }

        locationRequest = LocationRequest.m()
                .v(104)
                .u(updateIntervalMs)
                .t(fastestIntervalMs);
        if (googleApiClient.j())
            c5.e_2.b.a(googleApiClient, locationRequest, this);
        else if (!googleApiClient.k())
            googleApiClient.d();
    }
}
