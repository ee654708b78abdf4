/*
 * Handles incoming push messages: each broadcast is passed to a wakeful service, then the alert,
 * vibrate, flash and ring preferences are read. When alerts are on and the extras are not empty, a
 * notification is posted from the "type" and "message" extras. The "Attack" type gets its own
 * sound, red light, three-pulse vibration and notification id. Every other type shares a message
 * sound, blue light, single vibration and a second id. Vibrate, ring and flash take effect only
 * while alert is true.
 */
package com.dorsafen.assassin;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.v4.content.WakefulBroadcastReceiver;

import java.util.Random;

public class GCMReceiver extends WakefulBroadcastReceiver
{
    public static final String MAIN_PREFS_NAME = "AssassinPreferences";
    public boolean alert = true;
    public boolean vibrate = true;
    public boolean flash = true;
    public boolean ring = true;
    public String msgtype;
    public Context ctx;

    private Intent starterIntent;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        ComponentName comp = new ComponentName(context.getPackageName(), GCMReceiver.class.getName());
        startWakefulService(context, (intent.setComponent(comp)));
        setResultCode(Activity.RESULT_OK);

        // Same preference file and keys that GCMService writes; each switch counts as on when its
        // key is missing.
        SharedPreferences mainsettings = context.getSharedPreferences(MAIN_PREFS_NAME, 0);
        alert = mainsettings.getBoolean("alert", true);

        vibrate = mainsettings.getBoolean("vibrate", true);
        flash = mainsettings.getBoolean("flash", true);
        ring = mainsettings.getBoolean("ring", true);

        // Kept so attackvibrate and msgvibrate, which take no context, can reach the vibrator
        // service.
        ctx = context;

        Bundle extras = intent.getExtras();

        if (!extras.isEmpty())
        {
            msgtype = extras.getString("type");
            if(alert){
                alert(extras.getString("type"), extras.getString("message"), context);
                if(vibrate){
                    if("Attack".equals(msgtype)) {
                        attackvibrate();
                    } else {
                        msgvibrate();
                    }
                }
            }
        }
    }
    public void attackvibrate(){
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(300);
        // vibrate() returns at once, so the sleeps space the pulses: 300 ms buzzes start at 0 and
        // 400 ms and a 600 ms buzz at 800 ms, holding the calling thread about 800 ms.
        SystemClock.sleep(400);
        v.vibrate(300);
        SystemClock.sleep(400);
        v.vibrate(600);
    }
    public void msgvibrate(){
        Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(700);
    }
    private void alert(String stitle, String stext, Context ctx)
    {
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        //Set icon to app icon
        int icon = R.drawable.logo;

        long when = System.currentTimeMillis();

        Notification notification = new Notification(icon, stext, when);

        //Auto cancel when tapped notification, and show lights
        notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;

        Intent notificationIntent = new Intent(ctx, MainActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);

        notification.setLatestEventInfo(ctx, stitle, stext, contentIntent);

        if(ring) {
            if ("Attack".equals(msgtype)) {
                notification.sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.attack_sound);
            } else {
                notification.sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + R.raw.message_sound);
            }
        }
        if(flash){
            if ("Attack".equals(msgtype)) {

                // Opaque red for attacks, blue for everything else, both blinking 500 ms on and
                // 1000 ms off.
                notification.ledARGB= 0xFFFF0000;
                notification.ledOnMS=500;
                notification.ledOffMS=1000;
            } else {
                notification.ledARGB= 0xFF0000FF;
                notification.ledOnMS=500;
                notification.ledOffMS=1000;
            }

        }

        int notifId;
        // A fixed id per type means a new attack replaces the previous attack notification and a
        // new message replaces the previous message notification.
        if ("Attack".equals(msgtype)) {
            notifId=1;
        } else {
            notifId=2;
        }
        Random r = new Random();

        notificationManager.notify(notifId, notification);
    }

}
