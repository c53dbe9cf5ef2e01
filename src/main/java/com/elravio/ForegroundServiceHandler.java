/*
 * Android service that keeps a stream playing by running in the foreground behind a low-importance
 * notification and drives its own RadioService from intent actions. Each onStartCommand first
 * posts the notification through startForeground, then plays on a "start" action using the
 * "streamUrl" extra or stops on "stop". onDestroy stops playback, and START_STICKY asks the system
 * to recreate the service after killing it.
 */
package com.elravio;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

public class ForegroundServiceHandler extends Service
{
    /**
     * A separate instance from the plugin's, so the plugin's stop does not reach this player,
     * though stopAll does through the static list.
     */
    private RadioService radioService = new RadioService();

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public void onDestroy()
    {
        radioService.stop();
        super.onDestroy();
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.M)
    public int onStartCommand( final Intent intent, int flags, int startId )
    {
        // The notification is posted before the action is read, so even a "stop" command reposts
        // it; a null intent is swapped for an empty one because PendingIntent needs an intent.
        startNotification(intent == null ? new Intent() : intent);

        // A null intent, possible when the system restarts a START_STICKY service, or a null
        // action plays nothing.
        String action = intent == null ? null : intent.getAction();
        if("start".equals(action)){
            // A "start" intent must carry extras, or getExtras() returns null; a missing
            // "streamUrl" key yields null, which RadioService.play ignores.
            play((String) intent.getExtras().get("streamUrl"));
        } else if("stop".equals(action)){
            stop();
        }

        return START_STICKY;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void startNotification(Intent intent){
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);

        final String CHANNEL_ID = "radio";

        // Creating a channel with an existing id only updates it, so repeating this on every
        // command is harmless; NotificationChannel needs API 26, older versions have no channels.
        Notification.Builder builder = new Notification.Builder(this);
        // Below API 26 the builder without a channel id made above is kept.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Background Services",
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setDescription( "Enables background processing." );
            notificationChannel.setSound( null, null );
            notificationChannel.enableLights( false );
            notificationChannel.enableVibration( false );
            NotificationManager notificationManager = getSystemService( NotificationManager.class );
            notificationManager.createNotificationChannel( notificationChannel );
            // Replaces the channel-less builder so the notification lands in the "radio" channel,
            // which newer Android versions require for it to show.
            builder = new Notification.Builder(this, CHANNEL_ID);
        }

        //Creating notification
        Notification notification = builder
                .setDefaults( Notification.DEFAULT_ALL )
                .setSound( null )
                .setContentTitle( "Title" )
                .setContentText( "Text" )
                .setContentIntent( pendingIntent )
                .build();

        // Foreground notification ids must be non-zero, and reusing 1 means each command replaces
        // the earlier notification instead of adding one.
        startForeground(1, notification);
    }

    private void play(String streamUrl){
        radioService.play( streamUrl, this);
    }

    private void stop(){
        radioService.stop();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only through startService
        // intents.
        return null;
    }
}
