/*
 * Foreground service that keeps a single TestTask thread running. Each start command shows a
 * notification and starts the thread only if none exists; START_STICKY lets the system recreate
 * the service. Destroying the service or removing its task drops the notification and stops the
 * thread.
 */
package ru.melnonor.tracker;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.IBinder;

public class TestService extends Service
{
/**
 * Fixed once per class load from the clock in seconds, then used as the notification id.
 */
private static final int ONGOING_NOTIFICATION_ID = (int)(System.currentTimeMillis() / 1000L);
/**
 * Static, so one thread is shared across service instances in the process.
 */
private static TestTask task = null;

private void taskFinish()
{
	Dbg.d(Tag.TAG, "TestService: taskFinish");
	stopForeground(true);	//boolean removeNotification - and remove his
	if(task != null)
	{
		// close sets the stop flag, and interrupt wakes the thread from its sleep so it exits at
		// once.
		task.close();
		task.interrupt();
		task = null;
	}
}

private void taskStart()
{
	Dbg.d(Tag.TAG, "TestService: taskStart");
	Notification notification = new Notification(R.drawable.logo, "tracker", System.currentTimeMillis());
	PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);

	startForeground(ONGOING_NOTIFICATION_ID, notification);

	if(task == null)
	{
		task = new TestTask();
		task.start();
	}
}

@Override
public void onCreate()
{
	Dbg.d(Tag.TAG, "TestService: onCreate");
}

@Override
public void onConfigurationChanged(Configuration newConfig)
{
	Dbg.d(Tag.TAG, "TestService: onConfigurationChanged");
}

@Override
public void onLowMemory()
{
	Dbg.d(Tag.TAG, "TestService: onLowMemory");
}

@Override
public void onTrimMemory(int level)
{
	Dbg.d(Tag.TAG, "TestService: onTrimMemory "+level);
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)
{
	Dbg.d(Tag.TAG, "TestService: onStartCommand");
	taskStart();
	return Service.START_STICKY;
}

@Override
public void onDestroy()
{
	Dbg.d(Tag.TAG, "TestService: onDestroy");
	taskFinish();
}

@Override
public void onTaskRemoved(Intent rootIntent)
{
	Dbg.d(Tag.TAG, "TestService: onTaskRemoved");
	taskFinish();
}

@Override
public IBinder onBind(Intent intent)
{
	Dbg.d(Tag.TAG, "TestService: onBind");
	// Binding is not offered.
	return null;
}

}
