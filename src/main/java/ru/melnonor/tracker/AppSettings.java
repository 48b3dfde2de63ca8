/*
 * Application subclass that holds process-wide settings: the constructor publishes it as a static
 * instance, onCreate opens the default SharedPreferences, and static typed getters and setters
 * wrap those preferences. It also resolves a device identifier: getImeiID tries the cached value,
 * then the telephony service, then the saved "imei_id" preference, and otherwise starts GPS
 * updates whose fix time seeds a random identifier. Storing any identifier saves it, stops the GPS
 * updates and posts an IMEI_SET event on the default EventBus. A pair of default host/port
 * resources is rotated by SwitchDefaultHost.
 */
package ru.melnonor.tracker;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class AppSettings extends Application {
    /**
     * Number of default host/port pairs; SwitchDefaultHost takes default_host_idx modulo this
     * value, so the index stays 0 or 1.
     */
    private final int MAX_DEFAULT_HOSTS = 2;
    private String imeiID = "";
    private int default_host_idx = 0;
    private Context context;
    private static AppSettings instance;
    private static SharedPreferences pref;
    private static LocationManager gpsTimeTask;
    Context mContext;

    public AppSettings() {
        // Android creates the Application object once per process, so getInstance returns this
        // object; it returns null before that happens.
        instance = this;
    }

    public static AppSettings getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The static pref is assigned only here, so the static preference helpers below work only
        // after onCreate has run.
        pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Steps 0 -> 1 -> 0 because the index is reduced modulo MAX_DEFAULT_HOSTS (2).
     */
    public void SwitchDefaultHost() {
        default_host_idx++;
        default_host_idx %= MAX_DEFAULT_HOSTS;
        Dbg.d("RITM.Tracker", "Default host switched: " + GetDefaultHost() + ":" + GetDefaultPort());
    }

    /**
     * An identifier counts as known once imeiID is non-empty; getImeiID, setTimeForImeiID and
     * mapImeiToText all branch on this.
     */
    boolean isImei() {
        return imeiID.length() > 0;
    }

    /**
     * Keeps the identifier in memory and in the imei_id preference, stops pending GPS time
     * updates, then announces it with an IMEI_SET BusEvent.
     */
    private void setImeiID(String id) {
        imeiID = id;
        setStringPref("imei_id", imeiID);
        // остановить получение времени по GPS
        stopGpsTimeTask();

        EventBus.getDefault().post(new BusEvent("IMEI_SET", imeiID));
    }

    /**
     * Called with a GPS fix time; once an identifier exists the call is ignored, so later fixes do
     * not replace it.
     */
    public void setTimeForImeiID(String time) {
        if (isImei()) return;

        setImeiID(getRandomImeiWithTime(time));
    }

    /**
     * Resolution order: cached value, then the telephony id (getDeviceId below API level O,
     * getImei from O on), then the saved preference. If none is found, it starts GPS updates and
     * returns an empty string. A SecurityException from the telephony service is logged and falls
     * through to the preference.
     */
    public String getImeiID() {
        if (isImei()) return imeiID;

        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String deviceId;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                deviceId = tm.getDeviceId();
            else
                deviceId = tm.getImei();
            if (deviceId != null && deviceId.length() > 0) {
                setImeiID(deviceId);
                return deviceId;
            }
        }
        catch (SecurityException e) {
            Dbg.e("RITM.Tracker", "getImeiID SecurityException");
        }
        String sId = getStringPref("imei_id", "");
        if (sId.length() > 0) {
            setImeiID(sId);
            return sId;
        }

        // ничего не нашли, попробуем вычислить время по GPS
        startGpsTimeTask();
        return "";
    }

    /**
     * Requests GPS updates with a 120 ms minimum interval and a 0 m minimum distance, delivered to
     * timeLocationListener; without location permission the SecurityException is only logged.
     */
    private void startGpsTimeTask() {
        try {
            mContext = this;
            gpsTimeTask = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            gpsTimeTask.requestLocationUpdates(LocationManager.GPS_PROVIDER, 120, 0, timeLocationListener);
        }
        catch (SecurityException e) {
            Dbg.e("RITM.Tracker", "startGpsTimeTask SecurityException");
        }
    }

    /**
     * Unregisters the listener and clears the static manager, so a second call does nothing.
     */
    private void stopGpsTimeTask() {
        try {
            if (gpsTimeTask != null) {
                gpsTimeTask.removeUpdates(timeLocationListener);
                gpsTimeTask = null;
            }
        }
        catch (SecurityException e) {
            Dbg.e("RITM.Tracker", "stopGpsTimeTask SecurityException");
        }
    }

    private LocationListener timeLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // The fix time in milliseconds, as decimal text, becomes the seed for a generated
            // identifier.
            AppSettings.this.setTimeForImeiID(String.valueOf(location.getTime()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            Dbg.v("RITM.Tracker", "onProviderEnabled");
        }

        @Override
        public void onProviderDisabled(String provider) {
            Dbg.v("RITM.Tracker", "onProviderDisabled");
        }

    };

    /**
     * Groups the characters in threes after an "IMEI: " prefix, e.g. "123456789" becomes "IMEI:
     * 123 456 789". Whether the waiting text is shown depends on the stored identifier, not on the
     * argument.
     */
    public String mapImeiToText(String imei) {
        if (!isImei()) return getResources().getString(R.string.waiting_gps);

        String imeiText = "IMEI: ";
        for (int i = 0; i < imei.length(); i++) {
            if (i > 0 && (i % 3) == 0)
                imeiText += " ";
            imeiText += imei.charAt(i);
        }

        return imeiText;
    }

    /**
     * Concatenates "9", a random number from 10000 to 99999 and the first 10 characters of time.
     * For example, random 12345 and time "1234567890123" give "9123451234567890". time needs at
     * least 10 characters or substring throws.
     */
    public String getRandomImeiWithTime(String time) {
        Random r = new Random();
        return "9" + (10000 + r.nextInt(90000)) + time.substring(0, 10);
    }

    /**
     * Same pattern with a two-digit random part (10 to 99) followed by the full current
     * millisecond clock.
     */
    public String getRandomImei() {
        Random r = new Random();
        return "9" + (10 + r.nextInt(90)) + System.currentTimeMillis();
    }

    /**
     * Index 0 and any unexpected index use the first address resource; only index 1 selects the
     * second.
     */
    public String GetDefaultHost() {
        String addr;
        switch (default_host_idx) {
            case 0:
            default:
                addr = getResources().getString(R.string.def_addr1);
                break;
            case 1:
                addr = getResources().getString(R.string.def_addr2);
                break;
        }

        return addr;
    }

    public int GetDefaultPort() {
        int port;
        switch (default_host_idx) {
            case 0:
            default:
                port = getResources().getInteger(R.integer.def_port1);
                break;
            case 1:
                port = getResources().getInteger(R.integer.def_port2);
                break;
        }

        return port;
    }

    /**
     * May start GPS updates through getImeiID; until an identifier exists it returns the waiting
     * text.
     */
    public String BuildIMEI() {
        String textImei = mapImeiToText(getImeiID());
        Dbg.d("RITM.Tracker","textImei "+ textImei);
        return textImei;
    }

    /**
     * Matches the given class name against every service that ActivityManager.getRunningServices
     * reports, and returns false if none matches.
     */
    public boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean getBooleanPref(String key, boolean def) {
        return pref.getBoolean(key, def);
    }

    public static int getIntPref(String key, int def) {
        return pref.getInt(key, def);
    }

    public static String getStringPref(String key, String def) {
        return pref.getString(key, def);
    }

    /**
     * The setters commit with apply, which writes to disk asynchronously while the in-memory value
     * changes at once.
     */
    public static void setBooleanPref(String key, boolean value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static void setIntPref(String key, int value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static void setStringPref(String key, String value) {
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
