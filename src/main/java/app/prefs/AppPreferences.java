/*
 * A singleton that exposes the app's stored settings as typed getters and setters: start on boot,
 * a migration version, a premium-migrate flag, the locale, the day/night mode and a nullable task
 * string. Each setting is a preference delegate object built once, with a key and a default, from
 * the application context. Every accessor hands its delegate this object and the KProperty at a
 * fixed index of the delegates array. The locale and night-mode option lists are built on first
 * use. getDayNightMode turns a stored mode that is neither on nor off into a mode that suits the
 * device's API level.
 */
package app.prefs;

import android.content.Context;
import android.os.Build;

import androidx.appcompat.app.AppCompatDelegate;

import com.cytevel.autotransfer.MyApplication;

import app.fragment.delegate.BooleanPreference;
import app.fragment.delegate.IntPreference;
import app.fragment.delegate.NullableStringPreference;
import app.fragment.delegate.StringPreference;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.MutablePropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

import java.util.ArrayList;

public final class AppPreferences {

    /**
     * Created before the delegate fields below, which is possible only because the constructor
     * touches none of them.
     */
    public static final AppPreferences instance = new AppPreferences();
    /**
     * Same object as instance, so both names share one set of preferences.
     */
    public static final AppPreferences INSTANCE = instance;

    private AppPreferences() {
    }

    /**
     * Static delegates call getContext() during class initialization, so MyApplication must
     * already have its app context before this class is first used.
     */
    private final static BooleanPreference startOnBootPref = new BooleanPreference(getContext(),
            "is_start_on_boot", true);

    private final static IntPreference migrateVersionPref = new IntPreference(getContext(),
            "migrate_version", -1);

    private final static BooleanPreference premiumMigratePref = new BooleanPreference(getContext(),
            "is_premium_migrate", false);

    private static Context getContext() {
        return MyApplication.Companion.getAppContext();
    }

    /**
     * Built by LocaleOptionsInit on first call of getLocaleOptions and cached after that.
     */
    private final static Lazy localeOptions$delegate = LazyKt.lazy(LocaleOptionsInit.instance);

    /**
     * The empty default matches the first entry of getLocaleOptions(), which uses the follow-system
     * label.
     */
    private final static StringPreference localePref = new StringPreference(getContext(), "locale", "");

    /**
     * Built by NightModeOptionsInit on first call of getNightModeOptions and cached after that.
     */
    private final static Lazy nightModeOptions$delegate = LazyKt.lazy(NightModeOptionsInit.instance);

    private final static IntPreference dayNightModePref = new IntPreference(getContext(),
            "day_night_mode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);

    private final static NullableStringPreference task1Pref = new NullableStringPreference(getContext(), "task_1", null);

    /**
     * The indexes here must match the accessors: 0 start on boot, 1 migrate version, 2 premium
     * migrate, 3 locale, 4 day/night mode, 5 task1; reordering one side alone hands a delegate the
     * wrong property.
     */
    private static final KProperty[] delegates = {
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "isStartOnBoot", "isStartOnBoot()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "migrateVersion", "getMigrateVersion()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "isPremiumMigrate", "isPremiumMigrate()Z", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "locale", "getLocale()Ljava/lang/String;", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "_dayNightMode", "get_dayNightMode()I", 0)),
            Reflection.mutableProperty1(new MutablePropertyReference1Impl(AppPreferences.class,
                    "task1", "getTask1()Ljava/lang/String;", 0))
    };

    private int readDayNightMode() {
        return dayNightModePref.getValue(this, delegates[4]);
    }

    private void writeDayNightMode(int value) {
        dayNightModePref.setValue(this, delegates[4], value);
    }

    /**
     * A stored MODE_NIGHT_NO or MODE_NIGHT_YES is returned unchanged; anything else falls back by
     * API level. For example, the default MODE_NIGHT_UNSPECIFIED gives MODE_NIGHT_AUTO_BATTERY on
     * API 28, while a stored AUTO_BATTERY gives MODE_NIGHT_FOLLOW_SYSTEM on API 29.
     */
    public final int getDayNightMode() {
        int mode = readDayNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_NO || mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return readDayNightMode();
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }

        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /**
     * Stores any int as given; the getter maps it back into a supported mode when read.
     */
    public final void setDayNightMode(int mode) {
        writeDayNightMode(mode);
    }

    /**
     * Every call returns the same cached list object.
     */
    public final ArrayList<Pair<String, Integer>> getLocaleOptions() {
        return (ArrayList) localeOptions$delegate.getValue();
    }

    public final ArrayList<Pair<Integer, Integer>> getNightModeOptions() {
        return (ArrayList) nightModeOptions$delegate.getValue();
    }

    public final String getLocale() {
        return localePref.getValue(this, delegates[3]);
    }

    /**
     * A null value is rejected with an exception before anything is written.
     */
    public final void setLocale(String value) {
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        localePref.setValue(this, delegates[3], value);
    }

    /**
     * Returns -1 until a version has been written.
     */
    public final int getMigrateVersion() {
        return migrateVersionPref.getValue(this, delegates[1]);
    }

    public final void setMigrateVersion(int value) {
        migrateVersionPref.setValue(this, delegates[1], value);
    }

    /**
     * Returns false until set.
     */
    public final boolean isPremiumMigrate() {
        BooleanPreference booleanPreference = premiumMigratePref;
        KProperty kProperty = delegates[2];
        return booleanPreference.getValue(this, kProperty);
    }

    public final void setPremiumMigrate(boolean value) {
        BooleanPreference booleanPreference = premiumMigratePref;
        KProperty kProperty = delegates[2];
        booleanPreference.setValue(this, kProperty, value);
    }

    /**
     * Returns true until set, so starting on boot is on by default.
     */
    public final boolean isStartOnBoot() {
        return startOnBootPref.getValue(this, delegates[0]);
    }

    public final void setStartOnBoot(boolean value) {
        startOnBootPref.setValue(this, delegates[0], value);
    }

    /**
     * Returns null until a value has been stored.
     */
    public final String getTask1() {
        return task1Pref.getValue(this, delegates[5]);
    }

    /**
     * Unlike setLocale, this setter takes null.
     */
    public final void setTask1(String value) {
        task1Pref.setValue(this, delegates[5], value);
    }

}
