/*
 * Base broadcast receiver with a helper that logs an intent's action and then each extra as a
 * key=value line at error level. Messages go under the tag each subclass returns from getTag.
 */
package com.fenravo.mozi24.spns;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public abstract class AbstractBroadcastReceiver extends BroadcastReceiver
{
	protected void printExtras(Intent intent)
	{
		String tag = getTag();
		String action = intent.getAction();
		
		Log.e(tag, "Action: " + action);
		
		Bundle extras = intent.getExtras();
		if (extras == null)
		{
			Log.e(tag, "Extras got: NONE");
		}
		else
		{
			// String.valueOf turns a null action into "null"; passing null straight to the
			// StringBuilder constructor would throw.
			StringBuilder sb = new StringBuilder(String.valueOf(action)).append('\n');
			
			for (String key : extras.keySet())
			{
				sb.append(key).append('=').append(extras.get(key)).append('\n');
			}
			
			Log.e(tag, "Extras got: " + sb.toString());
		}
	}
	
	protected abstract String getTag();
}
