package com.lorronex.habit.app;

import android.content.Context;
import android.content.Intent;
import android.support.v4.b.p;

import com.lorronex.habit.alarm.InitService;

public class InitReceiver extends p {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Redirects every received intent to InitService before passing it on.
        a(context, intent.setComponent(InitService.getComponentName(context)));
    }
}
