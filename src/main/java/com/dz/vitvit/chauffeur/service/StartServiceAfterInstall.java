package com.dz.vitvit.chauffeur.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts course polling again on the broadcasts PageActivity registers it for, and on
 * com.dz.vitvit.chauffeur.START_SERVICE sent when PageActivity is destroyed.
 */
public class StartServiceAfterInstall extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(context, CheckCourseServiceOld.class));
    }
}
