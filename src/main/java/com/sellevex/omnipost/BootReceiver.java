/*
 * Keeps one on/off setting in a private preferences file named BOOT. On a broadcast, MainActivity
 * is launched as a new task only when that setting is on.
 */
package com.sellevex.omnipost;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Opens MainActivity for whichever broadcast this receiver is registered for, unless the AllowBoot
 * setting is off.
 */
public class BootReceiver extends BroadcastReceiver {

    public static String Settings_Key = "BOOT";
    /**
     * The same value as Context.MODE_PRIVATE, so the preferences file is readable only by this
     * app.
     */
    public static final int MODE_PRIVATE = 0x0000;
    public static Boolean GetAllowBoot(Context context)
    {
        SharedPreferences pref = context.getSharedPreferences(Settings_Key,MODE_PRIVATE);
        // Defaults to true, so MainActivity opens on broadcasts until SetAllowBoot(false) is
        // called.
        Boolean allowboot = pref.getBoolean("AllowBoot",true);
        return allowboot;
    }
    public static void SetAllowBoot(Context context, Boolean value) {
        SharedPreferences pref = context.getSharedPreferences(Settings_Key,MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("AllowBoot",value);
        // commit writes synchronously, so a GetAllowBoot call right after it sees the new value.
        editor.commit();
    }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (!GetAllowBoot(context)) return;
    Intent i = new Intent(context, MainActivity.class);
    // A receiver's context is not an activity, so startActivity needs FLAG_ACTIVITY_NEW_TASK.
    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(i);
  }
}
