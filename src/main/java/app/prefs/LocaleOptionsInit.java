/*
 * Builds the locale choices for the settings screen as pairs of a language tag and a string
 * resource for its label. AppPreferences calls it once, through its lazy delegate.
 */
package app.prefs;

import java.util.ArrayList;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import net.cytevel.autotransfer.lite.R;

final class LocaleOptionsInit extends Lambda<ArrayList<Pair<String, Integer>>> implements Function0<ArrayList<Pair<String, Integer>>> {


    public final static LocaleOptionsInit instance = new LocaleOptionsInit();

    LocaleOptionsInit() {
        super(0);
    }

    @Override
    public final ArrayList<Pair<String, Integer>> invoke() {
        // List order is display order. The first entry has an empty tag, so it matches
        // localePref's default and a fresh install shows the follow-system label.
        return CollectionsKt.<Pair<String, Integer>>arrayListOf(
                new Pair<>("", R.string.setting_fragment_tv_option_theme_follow_system),
                new Pair<>("en", R.string.locale_en),
                new Pair<>("es", R.string.locale_es),
                new Pair<>("in", R.string.locale_in),
                new Pair<>("zh", R.string.locale_zh),
                new Pair<>("pt", R.string.locale_pt),
                new Pair<>("fr", R.string.locale_fr));
    }

}
