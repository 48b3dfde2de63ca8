/*
 * Starts RitmService for any broadcast it receives; the action is only logged and never changes
 * what happens.
 */
package ru.melnonor.tracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RitmBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) {
		Dbg.w("RITM.Tracker", "onReceive: action = " + intent.getAction() );
		context.startService(new Intent(context, RitmService.class));
	}
}
