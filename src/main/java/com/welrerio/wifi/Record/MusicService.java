package com.welrerio.wifi.Record;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.PIX01.blev2.R;
import com.welrerio.wifi.ActivityTabForBulb;
import com.welrerio.wifi.ActivityTabForRGB;
import com.welrerio.wifi.Common.App;

/**
 * Keeps the app in the foreground while music drives the lights from a screen the user has left.
 * That screen starts it in onStop, with INTENT_FLAG_KEY telling who plays (INTENT_START_APP_CONTROL
 * for a control tab, the one App.musicDeviceType names, INTENT_START_FLUTTER for the Flutter music
 * page), and stops it when it comes back or goes away. The player stays with the screen; the
 * notification leads back to it.
 */
public class MusicService extends Service {
    static final String CHANNEL_ID = "rhythm";
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, buildNotification(this, intent, android.R.drawable.ic_media_play, R.string.flutter_music_service_running));
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * The ongoing notification of a rhythm service. Tapping it brings back the screen that started
     * the service: a control tab (App.musicDeviceType 1 the bulb screen, 2 the RGB screen) to the
     * front as it was left; otherwise the app's task as the user left it, a Flutter page on top.
     */
    static Notification buildNotification(Service service, Intent start, int icon, int textId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    service.getString(R.string.flutter_rhythm_channel_name), NotificationManager.IMPORTANCE_LOW);
            service.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
        Intent launch = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        int tab = App.getInstance().musicDeviceType;
        if ("INTENT_START_APP_CONTROL".equals(start.getStringExtra("INTENT_FLAG_KEY")) && (tab == 1 || tab == 2)) {
            launch = new Intent(service, tab == 1 ? ActivityTabForBulb.class : ActivityTabForRGB.class)
                    .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        }
        PendingIntent contentIntent = null;
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            int immutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
            contentIntent = PendingIntent.getActivity(service, 0, launch, immutable);
        }
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(textId))
                .setContentIntent(contentIntent)
                .setOngoing(true)
                .build();
    }
}
