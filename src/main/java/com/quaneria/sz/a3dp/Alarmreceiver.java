/*
 * Restarts CallService when the repeating alarm that CallService sets up fires, but only if that
 * service is not already listed among the running services reported by ActivityManager.
 */
package com.quaneria.sz.a3dp;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.List;

public class Alarmreceiver extends BroadcastReceiver{
	
	  @Override
	  public void onReceive(Context context, Intent intent) {

		  System.out.println("Alarmreceiver ");
		  if(isRuningService(context, "com.quaneria.sz.a3dp.CallService")==false)
		  {
				Intent i=new Intent();
				i.setClass(context, CallService.class);
				context.startService(i);
				Log.w(getClass().getName(), "Alarmreceiver receive!");

		  }
	  }
	  
	  /**
	   * Compares the class name of each of at most 100 running-service entries with ServiceName.
	   * Returns false when none matches, including when the list is empty.
	   */
	  public static boolean isRuningService(Context ctx, String ServiceName) {
	        boolean isRunning = false;
	        ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
	        List<ActivityManager.RunningServiceInfo> serviceList =  activityManager.getRunningServices(100) ;
	        
	        for(ActivityManager.RunningServiceInfo info:serviceList){
      	
	        	if(ServiceName.equals(info.service.getClassName())){
	        		isRunning =true;
	        		break;
	        	}
	        }

	        return isRunning;
	    }
	  
}
