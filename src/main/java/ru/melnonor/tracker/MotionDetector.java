/*
 * Turns accelerometer readings into a moving or still state and reports each change through
 * MotionDetectorListener. Each sensor event is high-pass filtered, and a reading whose summed
 * linear acceleration passes maxDiff is stored as a timestamp. checkMotionEvents then ages those
 * timestamps out and switches the state. Start registers the sensor and launches a watchdog
 * thread, and Stop undoes both. The watchdog re-subscribes when lastSensorData goes stale and,
 * after a longer silence, reports motion on its own.
 */
package ru.melnonor.tracker;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import java.util.ArrayList;
import java.util.List;

class MotionDetector implements SensorEventListener {
	/**
	 * Motion switches on only when this many significant events fall within 5000 ms of the current
	 * time.
	 */
	private static final int MIN_EVENT_COUNT = 5; // значимые события смены скорости (должно быть 5)

	/**
	 * Static, so one watchdog is shared by every detector: Start creates it only when none exists,
	 * and Stop on any instance ends it. The thread is an inner class, so it reads the fields of
	 * the instance that created it.
	 */
	private static MotionDetectorThread task = null;

	private final int MAX_NODATA_DELAY = 3000; // время молчания датчика, после которого переподписываемся на него
	private int maxDiff = 2000;  		// потенциально значимой смена скорости
	/**
	 * The constructor overwrites this with its argument times 1000, so the argument is in seconds.
	 */
	private int maxDelay = 5000; 		// время ожидания значимой смены скорости (должно быть 5000)
	/**
	 * Refreshed on every sensor event through checkMotionEvents, and compared by the watchdog to
	 * detect a silent sensor.
	 */
	private long lastSensorData = System.currentTimeMillis(); 		// переменная подсчета молчания датчика

	private SensorManager sensorManager = null;
	private	double gravity[] =  {0, 0, 0};
	private double linear_acceleration[] =  {0, 0, 0};

	private boolean motion = false;
	private boolean callBackOnStart = false;  // обратный вызов колбека при старте

	private MotionDetectorListener listener = null;
	private List<Long> motionEvents;

	MotionDetector(boolean _motion, boolean _callback_on_start, int _maxDiff, int _maxDelay ) {
		motionEvents = new ArrayList<>();

		this.motion = _motion;

		// Starting in motion seeds MIN_EVENT_COUNT timestamps of the current time. The state then
		// stays true until they are older than maxDelay and no new events have arrived, and the
		// off switch below does not fire early.
		if ( motion )
			for( int i=0; i<MIN_EVENT_COUNT; i++)
				motionEvents.add(System.currentTimeMillis());

		this.callBackOnStart = _callback_on_start;
		this.maxDiff = _maxDiff;
		this.maxDelay = _maxDelay * 1000;
		this.sensorManager = (SensorManager) AppSettings.getInstance().getSystemService(Context.SENSOR_SERVICE);
	}

	void Start(MotionDetectorListener _listener){
		listener = _listener;
		// The sensor is registered before the start callback, so a listener that reacts to it
		// already has data arriving.
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

		if( callBackOnStart && listener != null  )
			listener.OnMotion( motion );

		if( task != null ) {
			Dbg.d("RITM.Tracker", "TestService: do nothing");
		}
		else {
			task = new MotionDetectorThread(this);
			task.start();
		}
	}

	void Stop(){
		listener = null;
		sensorManager.unregisterListener(this);

		if (task != null) {
			task.close();
			task.interrupt();
			task = null;
		}
	}

	private void checkMotionEvents( )
	{
	    // Motion switches on after 5 events within 5 s and off only once every event is older than
	    // maxDelay. Example: events at 1000, 1500, 2000, 2500 and 3000 with now at 3200 give 3200
	    // - 1000 = 2200 < 5000, so OnMotion(true) fires once.
	    long now = System.currentTimeMillis();

		// Resetting i to -1 after a removal rescans from the start, so no entry is skipped when the
		// list shifts.
		for(int i = 0; i < motionEvents.size(); i++)
			if( (now - motionEvents.get(i))  > maxDelay) {
			    motionEvents.remove(i);
			    i = -1;
			}

		if(motionEvents.size() == 0 && motion == true)
		{
			motion = false;
			if (listener != null)
				listener.OnMotion(false);
		}

		// The 5000 here is fixed, separate from maxDelay; get(size - 5) is the fifth-newest event.
		if(motionEvents.size() >= MIN_EVENT_COUNT &&
			(now - motionEvents.get(motionEvents.size() - MIN_EVENT_COUNT)) < 5000 &&
			motion == false)
		{
			motion = true;
			if (listener != null)
				listener.OnMotion(true);
		}
		lastSensorData = now;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// A low-pass filter with weight 0.8 tracks gravity, and subtracting it leaves the quick
		// changes caused by movement.
		final double alpha = 0.8;

        gravity[0] = alpha * gravity[0] + (1 - alpha) * event.values[0];
        gravity[1] = alpha * gravity[1] + (1 - alpha) * event.values[1];
        gravity[2] = alpha * gravity[2] + (1 - alpha) * event.values[2];

        linear_acceleration[0] = event.values[0] - gravity[0];
        linear_acceleration[1] = event.values[1] - gravity[1];
        linear_acceleration[2] = event.values[2] - gravity[2];

		// Each axis is scaled to thousandths and truncated before its absolute value is taken.
		// Example: (0.5, -1.0, 0.7) gives 500 + 1000 + 700 = 2200, which is above a maxDiff of
		// 2000, so one event is stored.
		int acceleration =
				Math.abs( (int)(linear_acceleration[0] * 1000) )
			  + Math.abs( (int)(linear_acceleration[1] * 1000) )
			  + Math.abs( (int)(linear_acceleration[2] * 1000) );

		if( acceleration > maxDiff )
			motionEvents.add( System.currentTimeMillis());

		checkMotionEvents();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) { }

	private class MotionDetectorThread extends Thread {
		private boolean done = false;
		private boolean emulMotion = false; // эмуляция движения при молчании датчика
		private SensorEventListener se_listener = null;

		MotionDetectorThread ( SensorEventListener se_listener ){
			this.se_listener = se_listener;
		}

		/**
		 * Reports only on a change of the emulated flag, and sends emulMotion || motion so the
		 * real state is not hidden. The listener is copied to a local so the null check and the
		 * call see the same reference.
		 */
		void emulateMotion(boolean val){
			if( emulMotion != val ) {
				emulMotion = val;
				Dbg.w("RITM.Tracker", "MDT: emulate motion - " + emulMotion);
				MotionDetectorListener l = listener;
				if (l != null) l.OnMotion(emulMotion || motion);
			}
		}

		void close() {
			Dbg.d("RITM.Tracker", "MDT: close");
			done = true;
		}

		/**
		 * Checks once a second. After 3000 ms without data it re-registers the sensor, and after
		 * 9000 ms it also emulates motion. Once data flows again, emulation is cleared. Sleeping
		 * while interrupted ends the loop.
		 */
		public void run() {
			Dbg.d("RITM.Tracker", "MDT: run enter");

			try {
				while( !done ) {
					Thread.sleep(1000);

					if( (System.currentTimeMillis() - lastSensorData) > MAX_NODATA_DELAY ) {
						Dbg.w("RITM.Tracker", "MDT: sensor stop, resubscribe!");
						sensorManager.unregisterListener(se_listener);
						sensorManager.registerListener(se_listener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);

						if( (System.currentTimeMillis() - lastSensorData) > ( 3 * MAX_NODATA_DELAY) )
							emulateMotion( true );

						continue;
					}

					emulateMotion( false );
				}
			}
			catch (InterruptedException e) {
				Dbg.d("RITM.Tracker", "MDT: interrupted" );
			}

			Dbg.d("RITM.Tracker", "MDT: run exit");
		}
	}
}
