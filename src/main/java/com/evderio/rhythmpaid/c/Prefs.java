/*
 * Static helpers that read and write app settings in a single private SharedPreferences file named
 * after the package. There are also small utilities for toasts, logging and checking whether
 * another package is installed. Setters write through apply, so the new value is visible in memory
 * at once and saved to disk in the background. Getters fall back to fixed defaults when a key has
 * never been written. Favorite taals are kept as a string set of aliases, which is read, changed
 * and written back as a whole.
 */
package com.evderio.rhythmpaid.c;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

public class Prefs {

    public static void setVibrate(Context context, boolean b){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("VibrateSettings", b).apply();
    }

    public static void setSort(Context context, boolean b){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("SortSettings", b).apply();
    }

    public static void setAwake(Context context, boolean b) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putBoolean("AwakeSettings", b).apply();
    }

    /**
     * Normal and slow tempos use separate keys, so each keeps its own value; both default to 120
     * when read.
     */
    public static void setTempo(Context context, int i, boolean slow){
        SharedPreferences prefs = getPrefs(context);
        if(slow){
            prefs.edit().putInt("Tempo2_slow", i).apply();
        } else {
            prefs.edit().putInt("Tempo2", i).apply();
        }
    }

    public static void setScale(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("Scale", i).apply();
    }

    public static int getScale(Context context){
        SharedPreferences prefs = getPrefs(context);
        // The scale defaults to 6 until setScale is called.
        int i = prefs.getInt("Scale", 6);
        return i;
    }

    public static int getTempo(Context context, boolean slow){
        SharedPreferences prefs = getPrefs(context);
        // The 120 here is always replaced by one of the two lookups below, and both of those also
        // default to 120.
        int i = 120;
        if(slow){
            i = prefs.getInt("Tempo2_slow", 120);
        } else {
            i = prefs.getInt("Tempo2", 120);
        }
        return i;
    }

    public static void setTanpuraTempo(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("TanpuraTempoSettings", i).apply();
    }

    public static void setTablaVolume(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("TablaVolume", i).apply();
    }

    public static void setTanpuraVolume(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("TanpuraVolume", i).apply();
    }

    public static void setTanpuraPosition(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("TanpuraPosition", i).apply();
    }

    public static void setPitchShiftCents(Context context, int i){
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putInt("PitchShiftCents", i).apply();
    }

    /**
     * Vibrate, sort and awake all default to true, so they are on for a fresh install.
     */
    public static boolean isVibrate(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("VibrateSettings", true);
    }

    public static boolean isSort(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("SortSettings", true);
    }

    public static boolean isAwake(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getBoolean("AwakeSettings", true);
    }

    /**
     * Defaults are 80 for tanpura tempo, 60 for tabla volume and 40 for tanpura volume; tanpura
     * position and pitch shift both start at 0.
     */
    public static int getTanpuraTempo(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("TanpuraTempoSettings", 80);
    }

    public static int getTablaVolume(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("TablaVolume", 60);
    }

    public static int getTanpuraVolume(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("TanpuraVolume", 40);
    }

    public static int getTanpuraPosition(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("TanpuraPosition", 0);
    }

    public static int getPitchShiftCents(Context context){
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt("PitchShiftCents", 0);
    }

    public static Set<String> getFavTaals(Context context){
        SharedPreferences prefs = getPrefs(context);
        // If nothing has been saved yet, a new empty set is returned.
        return prefs.getStringSet("FavTaals", new HashSet<String>());
    }

    public static void addFavTaal(Context context, String taalAlias){
        //get the favs
        Set<String> favs = getFavTaals(context);

        // Adding an alias that is already present leaves the set unchanged, but the set is still
        // saved again.
        if(!favs.contains(taalAlias)){
            favs.add(taalAlias);
        }

        saveFavTaals(context, favs);
    }

    public static void removeFavTaal(Context context, String taalAlias){
        //get the favs
        Set<String> favs = getFavTaals(context);

        // Removing an absent alias changes nothing apart from the rewrite below.
        if(favs.contains(taalAlias)){
            favs.remove(taalAlias);
        }

        saveFavTaals(context, favs);
    }

    public static void saveFavTaals(Context context, Set<String> s){

        //get the prefs
        SharedPreferences prefs = getPrefs(context);

        //clear the stored string set before writing the new one
        prefs.edit().remove("FavTaals").apply();
        prefs.edit().putStringSet("FavTaals", s).apply();
        // Logs the saved set at error level under the Rhythm-Paid tag.
        Prefs.logError("Favs: " + s.toString());
    }

    public static void showToast(Context context, String text){
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void logError(String error){
        Log.e("Rhythm-Paid", error);
    }

    private static SharedPreferences getPrefs(Context context){
        // Using the package name as the file name means every method here shares one preference
        // file for the app.
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * uri is treated as a package name: getPackageInfo succeeds only if that package is installed,
     * and a NameNotFoundException is turned into false.
     */
    public static boolean isAppInstalled(Context context, String uri) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            installed = false;
        }
        return installed;
    }
}
