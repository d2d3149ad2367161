/*
 * Builds the night-mode choices as pairs of an AppCompatDelegate mode and a string resource for
 * its label. AppPreferences calls it once, through its lazy delegate. The first entry depends on
 * the API level in the same way as the fallback in getDayNightMode, so the mode that getter
 * returns is always one of these choices.
 */
package app.prefs;

import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import net.cytevel.autotransfer.lite.R;

final class NightModeOptionsInit extends Lambda<ArrayList<Pair<Integer, Integer>>> implements Function0<ArrayList<Pair<Integer, Integer>>> {


    public final static NightModeOptionsInit instance = new NightModeOptionsInit();

    NightModeOptionsInit() {
        super(0);
    }

    @Override
    public final ArrayList<Pair<Integer, Integer>> invoke() {
        ArrayList list = CollectionsKt.arrayListOf(
                new Pair<Integer, Integer>(Integer.valueOf(AppCompatDelegate.MODE_NIGHT_NO), R.string.setting_fragment_tv_option_theme_night_off),
                new Pair<Integer, Integer>(Integer.valueOf(AppCompatDelegate.MODE_NIGHT_YES), R.string.setting_fragment_tv_option_theme_night_on)
        );
        // Inserting at index 0 puts the system-linked option first. For example, API 28 gives
        // [AUTO_BATTERY, NO, YES] and API 29 gives [FOLLOW_SYSTEM, NO, YES].
        list.add(0, Build.VERSION.SDK_INT <= Build.VERSION_CODES.P ?
                new Pair<Integer, Integer>(Integer.valueOf(AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY), R.string.setting_fragment_tv_option_theme_auto_battery) :
                new Pair<Integer, Integer>(Integer.valueOf(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM), R.string.setting_fragment_tv_option_theme_follow_system)
        );
        return list;
    }

}
