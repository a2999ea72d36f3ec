/*
 * Forwards every broadcast it receives to InitService as a wakeful start, holding a wake lock
 * until InitService completes the intent.
 */
package com.lorronex.habit.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.lorronex.habit.alarm.InitService;

public class InitReceiver extends WakefulBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        startWakefulService(context, intent.setComponent(InitService.getComponentName(context)));
    }
}
