/*
 * Starts UpdateService to check bookmarks for new chapters whenever this receiver gets a
 * broadcast, but only if SysConfig reports new-chapter notifications as enabled.
 */
package com.fentalix.mg.update;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.fentalix.mg.common.SysConfig;

public class MyReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		if (SysConfig.getInstance().isNotifyNewChapters(context))
		{
			Intent i = new Intent(context, UpdateService.class);
			context.startService(i);
		}
	}	
}
