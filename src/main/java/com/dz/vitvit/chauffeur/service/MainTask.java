/*
 * Timer task that posts an empty message with code 0 to the given handler on each run, moving the
 * work onto the handler's thread.
 */
package com.dz.vitvit.chauffeur.service;

import android.os.Handler;

import java.util.TimerTask;

public class MainTask extends TimerTask {

    private Handler handler = null;

    public MainTask(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void run() {
        handler.sendEmptyMessage(0);
    }
}
