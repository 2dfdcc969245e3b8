/*
 * Starts LockerService on every broadcast this receiver gets; the intent's action is never
 * checked, so any delivered broadcast triggers a start.
 */
package com.dravilix.catlock.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dravilix.catlock.services.LockerService;

public class BootReceiver extends BroadcastReceiver {
	
	public BootReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent)
    {
    	Intent newIntent = new Intent(context, LockerService.class);
		context.startService(newIntent);
    }
    
}
