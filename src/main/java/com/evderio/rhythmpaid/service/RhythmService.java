package com.evderio.rhythmpaid.service;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.evderio.rhythm.MusicEngine;

/**
 * Started and stopped by ChooseTaalActivity. When the user swipes the app's task away, playback
 * is paused and the play notification (id 111, see PlayActivity) removed.
 */
public class RhythmService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the process is killed, the system does not recreate this service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        MusicEngine.getInstance().onPlayPause(false);
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null; playback is paused before this check either way.
        if (notificationManager != null) {
            notificationManager.cancel(111);
        }
        stopSelf();
    }
}
