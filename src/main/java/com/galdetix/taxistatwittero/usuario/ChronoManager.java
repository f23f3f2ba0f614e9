/*
 * Keeps the state of a single countdown in the PUSH_FILE SharedPreferences: its start time in ms
 * as a string, the request id, and an active flag. setChronoOn writes all three, and setChronoOff
 * blanks the strings and clears the flag. The readers default to false or "", and compareTime
 * turns a stored start and the current time into seconds for ChronoActivity.
 */
package com.galdetix.taxistatwittero.usuario;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class ChronoManager {

    public static Boolean chronoActive(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        Boolean ChrIsActive = sharedPref.getBoolean("com.galdetix.taxistatwittero.CHRONO_ACTIVE", false);
        return ChrIsActive;
    }

    public static Long getChronoTime(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        // Call only while a countdown is on: after setChronoOff the stored string is "", which
        // Long.valueOf rejects with NumberFormatException.
        Long hora = Long.valueOf(sharedPref.getString("com.galdetix.taxistatwittero.CHRONO_ON", ""));
        Log.i("CHRONO", "CHRONO TIME "+hora);
        return hora;
    }

    public static Long getRealTime(){
        // Wall-clock ms since the epoch, the same scale setChronoOn stores.
        long hora = new Date().getTime();
        Log.i("CHRONO", "REAL TIME "+hora);
        return hora;
    }

    // Returns the seconds left of the 300 s countdown, or the elapsed seconds once it has run out
    public static Long compareTime(Long stored, Long real){
        // If the clock moved back, diff is negative. For example, -10 s passes the check and
        // returns 310, which ChronoActivity treats as expired. A start 250 s ago gives 50.
        long diff = real - stored;
        long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diff);
        if(diffInSec <= 300){
            diffInSec = 300 - diffInSec;
        }
        Log.i("CHRONO", "DIFF "+String.valueOf(diffInSec));
        return diffInSec;
    }

    public static void setChronoOn(Context context, String id){
        long hora = new Date().getTime();
        Log.i("CHRONO", "CHRONO ON "+hora);
        SharedPreferences sharedPref = context.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("com.galdetix.taxistatwittero.CHRONO_ON", String.valueOf(hora));
        editor.putString("com.galdetix.taxistatwittero.CHRONO_ID", id);
        editor.putBoolean("com.galdetix.taxistatwittero.CHRONO_ACTIVE", true);
        // commit writes synchronously, so later reads in onResume or onTick see the new state.
        editor.commit();
    }

    public static String getIdChrono(Context context){
        SharedPreferences sharedPref = context.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        return sharedPref.getString("com.galdetix.taxistatwittero.CHRONO_ID", "");
    }

    public static void setChronoOff(Context context){
        Log.i("CHRONO", "CHRONO OFF");
        SharedPreferences sharedPref = context.getSharedPreferences("com.galdetix.taxistatwittero.PUSH_FILE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Strings are blanked rather than removed, so the readers return "" afterward.
        editor.putString("com.galdetix.taxistatwittero.CHRONO_ON", "");
        editor.putString("com.galdetix.taxistatwittero.CHRONO_ID", "");
        editor.putBoolean("com.galdetix.taxistatwittero.CHRONO_ACTIVE", false);
        editor.commit();
    }
}
