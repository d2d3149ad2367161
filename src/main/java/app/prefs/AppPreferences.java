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

    public static final AppPreferences instance = new AppPreferences();
    public static final AppPreferences INSTANCE = instance;

    private AppPreferences() {
    }

    /**
     * These preferences call getContext() during class initialization, so the application context
     * must be available before this class is first used.
     */
    private final static BooleanPreference startOnBootPref = new BooleanPreference(getContext(),
            "is_start_on_boot", true);

    private final static IntPreference migrateVersionPref = new IntPreference(getContext(),
            "migrate_version", -1);

    private final static BooleanPreference premiumMigratePref = new BooleanPreference(getContext(),
            "is_premium_migrate", false);

    private static Context getContext() {
        MyApplication.Companion companion = MyApplication.Companion;
        return companion.getAppContext();
    }

    private final static Lazy themeOptions$delegate = LazyKt.lazy(ThemeOptionsInit.instance);

    /**
     * The empty default matches the first entry of getThemeOptions(), which uses the follow-system
     * label.
     */
    private final static StringPreference localePref = new StringPreference(getContext(), "locale", "");

    private final static Lazy nightModeOptions$delegate = LazyKt.lazy(NightModeOptionsInit.instance);

    /**
     * The unspecified default is never returned as is, because getDayNightMode() maps it to a
     * platform-dependent mode.
     */
    private final static IntPreference dayNightModePref = new IntPreference(getContext(),
            "day_night_mode", AppCompatDelegate.MODE_NIGHT_UNSPECIFIED);

    private final static NullableStringPreference task1Pref = new NullableStringPreference(getContext(), "task_1", null);

    /**
     * Each accessor indexes this array, so order matters: 0 start on boot, 1 migrate version, 2
     * premium migrate, 3 locale, 4 day/night mode, 5 task1. Reordering entries pairs preferences
     * with the wrong property.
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

    /**
     * Returns the raw stored value, without the normalization done in getDayNightMode().
     */
    private int readDayNightMode() {
        IntPreference dayNightModePref1 = dayNightModePref;
        KProperty delegate = delegates[4];
        return dayNightModePref1.getValue(this, delegate);
    }

    private void writeDayNightMode(int value) {
        IntPreference dayNightModePref2 = dayNightModePref;
        KProperty delegate = delegates[4];
        dayNightModePref2.setValue(this, delegate, value);
    }

    /**
     * Only MODE_NIGHT_NO and MODE_NIGHT_YES are returned as stored. Any other value, including the
     * unspecified default, becomes the platform default. For example, a stored
     * MODE_NIGHT_AUTO_BATTERY on API 30 is reported as MODE_NIGHT_FOLLOW_SYSTEM.
     */
    public final int getDayNightMode() {
        int mode = readDayNightMode();
        if (mode == AppCompatDelegate.MODE_NIGHT_NO || mode == AppCompatDelegate.MODE_NIGHT_YES) {
            return readDayNightMode();
        }
        // API 28 and below get MODE_NIGHT_AUTO_BATTERY, matching the first entry of
        // getNightModeOptions() on those versions.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
        }

        return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
    }

    /**
     * Stores any value unchanged. The getter maps values other than on and off back to the
     * platform default.
     */
    public final void setDayNightMode(int mode) {
        writeDayNightMode(mode);
    }

    /**
     * The list is built on first call and the same instance is returned afterwards, so a caller's
     * changes are seen by every later caller.
     */
    public final ArrayList<Pair<String, Integer>> getThemeOptions() {
        Lazy lazy = themeOptions$delegate;
        return (ArrayList) lazy.getValue();
    }

    public final ArrayList<Pair<Integer, Integer>> getNightModeOptions() {
        Lazy lazy = nightModeOptions$delegate;
        return (ArrayList) lazy.getValue();
    }

    public final String getLocale() {
        StringPreference stringPreference = localePref;
        KProperty kProperty = delegates[3];
        return stringPreference.getValue(this, kProperty);
    }

    public final void setLocale(String value) {
        // Null is rejected. Pass the empty string to select the follow-system entry.
        Intrinsics.checkNotNullParameter(value, "<set-?>");
        StringPreference stringPreference = localePref;
        KProperty kProperty = delegates[3];
        stringPreference.setValue(this, kProperty, value);
    }

    public final int getMigrateVersion() {
        IntPreference bootDelayPref = migrateVersionPref;
        KProperty delegate = delegates[1];
        return bootDelayPref.getValue(this, delegate);
    }

    public final void setMigrateVersion(int value) {
        IntPreference bootDelayPref1 = migrateVersionPref;
        KProperty delegate = delegates[1];
        bootDelayPref1.setValue(this, delegate, value);
    }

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

    public final boolean isStartOnBoot() {
        BooleanPreference booleanPreference = startOnBootPref;
        KProperty kProperty = delegates[0];
        return booleanPreference.getValue(this, kProperty);
    }

    public final void setStartOnBoot(boolean value) {
        BooleanPreference booleanPreference = startOnBootPref;
        KProperty kProperty = delegates[0];
        booleanPreference.setValue(this, kProperty, value);
    }

    public final String getTask1() {
        NullableStringPreference readableString1 = task1Pref;
        KProperty kProperty = delegates[5];
        return readableString1.getValue(this, kProperty);
    }

    /**
     * Unlike setLocale(), this accepts null.
     */
    public final void setTask1(String value) {
        NullableStringPreference _task1_delegate = task1Pref;
        KProperty kProperty = delegates[5];
        _task1_delegate.setValue(this, kProperty, value);
    }

}
