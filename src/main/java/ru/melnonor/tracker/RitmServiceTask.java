/*
 * Worker thread that ties motion detection to location updates and records accepted fixes in
 * HistoryTrack. While tracking is enabled, OnMotion(true) requests every fix from the GPS or
 * network provider, chosen by B_USEGPS, and OnMotion(false) removes them. onEnableChanged switches
 * tracking on or off, called from run and from the service's event handler. The run loop wakes
 * every 10 s and pushes a 60 s wake-up alarm further ahead. The alarm therefore fires only when
 * the loop stops re-arming it.
 */
package ru.melnonor.tracker;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;

class RitmServiceTask extends Thread implements MotionDetectorListener {
	private boolean done = false;
	private boolean enable = false;

	/**
	 * The last accepted fix for each mode; it serves as the filter baseline for the next fix.
	 */
	private Location LastGPSLocation;
	private Location LastNetLocation;

	private LocationManager locationManager;
	private MotionDetector motion;

	@Override
	public void OnMotion( boolean val ) {
		Dbg.v("RITM.Tracker", "OnMotion: " + Boolean.toString(val));
		try {
			locationManager.removeUpdates(locationListener);

			if (val) {
				if (AppSettings.getBooleanPref(PrefNames.B_USEGPS, true))
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
				else
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
			}
		}
		catch (SecurityException e) {
			Dbg.e("RITM.Tracker", e.getLocalizedMessage() );
		}
		catch (Exception e) {
			Dbg.e("RITM.Tracker", e.getLocalizedMessage() );
		}
	}

	/**
	 * Synchronized and idempotent: a repeated value returns at once. As a result, the disable
	 * branch runs only after an enable has set locationManager and motion.
	 */
	synchronized void onEnableChanged(boolean new_enable) {
		Dbg.v("RITM.Tracker", "onEnableChanged: " + new_enable);
		if (enable == new_enable) return;
		enable = new_enable;

		if (enable) {
			locationManager = (LocationManager) AppSettings.getInstance().getSystemService(Context.LOCATION_SERVICE);

			HistoryTrack.getInstance().ReadFromDisk();
			try {
				// The baseline comes from the last known fix of the chosen provider, falling back
				// to the other one. It is also stored as a history point.
				if (AppSettings.getBooleanPref(PrefNames.B_USEGPS, true )) {
					LastGPSLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					if (LastGPSLocation == null)
						LastGPSLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

					if (LastGPSLocation != null) {
						History history = new History(LastGPSLocation, RitmUtil.GetHistoryUID());
						HistoryTrack.getInstance().PushBack(history);
					}
				} else {
					LastNetLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (LastNetLocation == null)
						LastNetLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

					if (LastNetLocation != null) {
						History history = new History(LastNetLocation, RitmUtil.GetHistoryUID());
						HistoryTrack.getInstance().PushBack(history);
					}
				}
			}
			catch (SecurityException e) {
				Dbg.e("RITM.Tracker", e.toString() );
			}

			int motion_diff = AppSettings.getInstance().getResources().getInteger(R.integer.motion_diff);
			int motion_delay = 0;
			// MotionDetector multiplies this again by 1000. Example: a resource value of 5 gives
			// 5000 ms in release mode and 500000 ms otherwise.
			if (AppSettings.getInstance().getResources().getBoolean(R.bool.release_mode))
				motion_delay = AppSettings.getInstance().getResources().getInteger(R.integer.motion_delay);
			else
				motion_delay = AppSettings.getInstance().getResources().getInteger(R.integer.motion_delay) * 100;

			// Starting in motion with a start callback calls OnMotion(true) at once, so location
			// updates begin before any movement is sensed.
			motion = new MotionDetector(true, true, motion_diff, motion_delay);
			motion.Start(this);
		} else {
			try {
				locationManager.removeUpdates(locationListener);
			}
			catch (SecurityException e) {
				Dbg.e("RITM.Tracker", e.toString() );
			}
			// History is saved before the detector stops; re-enabling reads it back from disk.
			HistoryTrack.getInstance().WriteOnDisk();
			motion.Stop();
		}
	}

	void close() {
		Dbg.d("RITM.Tracker", "RitmServiceTask : close");
		done = true;
	}

	public void run() {
		AlarmManager AMang;
		Intent AIntent;
		PendingIntent AlarmIntent = null;

		Dbg.d("RITM.Tracker", "RitmServiceTask: enter");

		try {
			// Restores the saved enabled state when the thread starts.
			if( AppSettings.getBooleanPref(PrefNames.B_ENABLED, false) ) onEnableChanged( true );

			AMang = (AlarmManager) AppSettings.getInstance().getSystemService(Context.ALARM_SERVICE);
			boolean phone_state = false;

			while( !done ) {
				Thread.sleep(10000);

				PowerManager pm = (PowerManager) AppSettings.getInstance().getSystemService(Context.POWER_SERVICE);
				// isInteractive needs API 20 or higher, and only a change of screen state is
				// logged.
				if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT && phone_state != pm.isInteractive() ){
					phone_state = pm.isInteractive();
					Dbg.i("RITM.Tracker", "Phone activity changed: " + phone_state );
				}

				Dbg.v("RITM.Tracker", "RitmServiceTask: alive");

				AIntent = new Intent();
				AIntent.setAction("ru.melnonor.tracker.ALARM");
				// The previous alarm is cancelled before a new one is set 60 s ahead, so only one
				// pending alarm exists.
				if (AlarmIntent != null) AMang.cancel(AlarmIntent);
				AlarmIntent = PendingIntent.getBroadcast(AppSettings.getInstance(), 0, AIntent, 0);
				AMang.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 60000, AlarmIntent);
			}
		}
		catch (InterruptedException e) {
			Dbg.d("RITM.Tracker", "RitmServiceTask: interrupted" );
		}

		// Reached after close or an interrupt, and releases location updates and the detector; if
		// tracking was never enabled it returns at once.
		onEnableChanged( false );
		Dbg.d("RITM.Tracker", "RitmServiceTask: exit");
	}

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			// Only fixes from the provider matching the current mode are kept; the first fix in a
			// mode is accepted without filtering.
			if (AppSettings.getBooleanPref(PrefNames.B_USEGPS, true)) {
				if ( location.getProvider().equals(LocationManager.GPS_PROVIDER) ) {
					if (LastGPSLocation == null || LocationFilter.isAcceptPointGPS(LastGPSLocation, location)) {
						History history = new History(location, RitmUtil.GetHistoryUID());
						HistoryTrack.getInstance().PushBack(history);
						LastGPSLocation = location;
					}
				}
			}
			else {
				if ( location.getProvider().equals(LocationManager.NETWORK_PROVIDER) ) {
					// Example: a previous fix 20000 ms earlier and 300 m away gives seconds 20 and
					// a speed of 15 m/s. A gap under 1000 ms truncates to 0 and leaves the speed
					// unset.
					if( LastNetLocation != null  ) {
						// Network fixes carry no speed or bearing, so both are taken from the
						// previous fix. The bearing points from the previous fix to this one.
						long seconds = (location.getTime() - LastNetLocation.getTime()) / 1000;
						// скорость считается только при ненулевом интервале между точками
						if (seconds != 0)
							location.setSpeed(LastNetLocation.distanceTo(location) / seconds);
						location.setBearing(LastNetLocation.bearingTo(location));
					}
					if (LastNetLocation == null || LocationFilter.isAcceptPointNET(LastNetLocation, location)) {
						History history = new History(location, RitmUtil.GetHistoryUID());
						HistoryTrack.getInstance().PushBack(history);
						LastNetLocation = location;
					}
				}
			}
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
}
