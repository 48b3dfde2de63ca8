/*
 * Foreground service that keeps two worker threads alive: RitmServiceTask for location tracking
 * and GeoRitmTask. It also relays event-bus toggles to them. Each onStartCommand calls taskStart,
 * which replaces only threads that are missing or terminated, registers on the bus and promotes
 * the service to the foreground. onDestroy and onTaskRemoved both call taskFinish, which closes
 * and interrupts the threads and leaves the bus. The threads live in static fields, so they are
 * shared across service instances.
 */
package ru.melnonor.tracker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RitmService extends Service {
	/**
	 * Derived from the class-load time in seconds, so each process gets a new notification id and
	 * a new channel id with the same digits.
	 */
	private static final int ONGOING_NOTIFICATION_ID = (int)(System.currentTimeMillis() / 1000L);
	private static final String CHANNEL_ID = ONGOING_NOTIFICATION_ID + "";

	public static RitmService instance = null;

	/**
	 * Static so that a new service instance finds threads that are still running rather than
	 * starting duplicates.
	 */
	private static RitmServiceTask geodataTask = null;
	private static GeoRitmTask connectionTask = null;

	private void taskFinish() {
		Dbg.d("RITM.Tracker", "RitmService: taskFinish");
		// close sets each loop's exit flag and interrupt wakes a thread out of sleep.
		// RitmServiceTask then disables tracking on its own thread as it leaves run.
		stopForeground(true);
		if (geodataTask != null) {
			geodataTask.close();
			geodataTask.interrupt();
			geodataTask = null;
		}

		if (connectionTask != null) {
			connectionTask.close();
			connectionTask.interrupt();
			connectionTask = null;
		}

		// Unregistering stops toggles from reaching threads that have just been discarded.
		if (EventBus.getDefault().isRegistered(this)) EventBus.getDefault().unregister(this);
	}

	private void taskStart(Intent intent) {
		// A thread that was closed but has not yet ended still counts as running, so no
		// replacement is started for it.
		if (geodataTask != null && geodataTask.getState() != Thread.State.TERMINATED) {
			Dbg.d("RITM.Tracker", "RitmService: do nothing " + geodataTask.getState() );
		} else {
			Dbg.d("RITM.Tracker", "RitmService: geodataTask start");
			geodataTask = new RitmServiceTask();
			geodataTask.start();
		}

		if (connectionTask != null && connectionTask.getState() != Thread.State.TERMINATED) {
			Dbg.d("RITM.Tracker", "RitmService: do nothing " + connectionTask.getState() );
		} else {
			Dbg.d("RITM.Tracker", "RitmService: connectionTask start");
			connectionTask = new GeoRitmTask();
			connectionTask.start();
		}

		// The guard matters because EventBus rejects registering the same subscriber twice.
		if (!EventBus.getDefault().isRegistered(this)) EventBus.getDefault().register(this);
		foregroundService(intent);
	}

	public void foregroundService(Intent intent) {
		// Перевод сервиса в режим переднего плана
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel serviceChannel = new NotificationChannel(
					CHANNEL_ID,
					"tracker",
					NotificationManager.IMPORTANCE_DEFAULT);
			serviceChannel.setDescription("RitmTracker channel");
			NotificationManager manager = getSystemService(NotificationManager.class);
			manager.createNotificationChannel(serviceChannel);

			Intent notificationIntent = new Intent(this, MainActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this,
					0, notificationIntent, 0);

			Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
					.setSmallIcon(R.drawable.logo)
					.setContentTitle("Ritm Tracker")
					.setContentText("Foreground service installed")
					.setPriority(NotificationCompat.PRIORITY_DEFAULT)
					.setContentIntent(pendingIntent)
					.setAutoCancel(true)
					.build();

			startForeground(ONGOING_NOTIFICATION_ID, notification);
		}
	}

	@Override
	public void onCreate() {
		Dbg.d("RITM.Tracker", "RitmService: onCreate");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Dbg.d("RITM.Tracker", "RitmService: onStartCommand");
		taskStart(intent);
		// START_STICKY asks the system to recreate the service after it is killed; the intent is
		// then null, which taskStart tolerates because nothing here reads it.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Dbg.d("RITM.Tracker", "RitmService: onDestroy");
		taskFinish();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Dbg.d("RITM.Tracker", "RitmService: onTaskRemoved");
		taskFinish();
	}

	@Override
	public void onTrimMemory(int level){
		Dbg.d("RITM.Tracker", "RitmService: onTrimMemory " + level );
	}

	@Override
	public IBinder onBind(Intent intent) {
		Dbg.d("RITM.Tracker", "RitmService: onBind");
		return null;
	}

	@SuppressWarnings("unused")
	@Subscribe(priority = 50, threadMode = ThreadMode.ASYNC)
	public void onEvent(BusEvent msg) {
		Dbg.v("RITM.Tracker", msg.name);
		switch (msg.name) {
			case "SERVICE_TOGGLE": {
				boolean val = ((boolean) msg.data);

				// The flag is saved first, so a task restarted later reads the new value in its
				// run method.
				AppSettings.setBooleanPref(PrefNames.B_ENABLED, val);

				if (geodataTask != null) geodataTask.onEnableChanged(val);
				if (connectionTask != null) connectionTask.setEnabled(val);
				break;
			}

			case "ALARM_TOGGLE": {
				boolean val = ((boolean) msg.data);
				// The alarm code is picked from one of two values by the toggle state and stamped
				// with the current time.
				AlarmList.getInstance().PushBack(new Alarm(val ? 2001 : 1001, val, System.currentTimeMillis()));
				break;
			}
		}
	}
}
