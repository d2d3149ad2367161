/*
 * Builds the settings screen. onViewCreated loads the shared Setting, wires the click handlers
 * through a per-view lookup cache, and fills in the language, theme, interval and version labels.
 * Language, theme and schedule choices go through RadioDialog or ScheduleDialog and are stored in
 * AppPreferences or Setting. Each choice refreshes its label, then either recreates the activity
 * or restarts services. Import and export are gated on BillingRegistry.isPremium and launch a
 * system file picker. The picker result returns through onActivityResult, which runs the transfer
 * on a background thread and posts the outcome dialog back to the UI thread. A static flag set
 * through Companion makes the next view creation open the schedule dialog.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import app.base.BaseFragment;

import billing.BillingRegistry;

import com.cytevel.autotransfer.BootActivity;
import com.cytevel.autotransfer.main.explorer.ExplorerActivity;
import com.cytevel.autotransfer.main.setting.model.Setting;

import app.dialog.OkDialog;
import app.dialog.RadioDialog;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.concurrent.ThreadsKt;

import net.cytevel.autotransfer.lite.R;

import app.prefs.AppPreferences;

import com.cytevel.autotransfer.main.setting.model.Schedule;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import app.upgrade.EntitlementStore;
import app.upgrade.UpgradeFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public final class SettingFragment extends BaseFragment {
    /**
     * Static, so it outlives this fragment. It is raised through Companion and consumed by the
     * next onViewCreated, which then opens the schedule dialog.
     */
    private static boolean pendingScheduleChange = false;
    public static final Companion Companion = new Companion(null);

    /** Static forwarders to the Companion, for Kotlin callers. */
    public static SettingFragment newInstance() {
        return Companion.newInstance();
    }

    public static boolean isPendingScheduleChange() {
        return Companion.isPendingScheduleChange();
    }

    /**
     * Maps view ids to views found under getView(). It is filled lazily by findViewByIdCached,
     * emptied in onDestroyView, and stays null until the first lookup.
     */
    private HashMap viewCache;

    /**
     * Shared Setting instance, assigned in onViewCreated. The schedule dialog and the interval
     * label read and write it.
     */
    public Setting setting;

    /**
     * The two codes must differ, because onActivityResult uses them to tell an import result from an export
     * result.
     */
    private final int importRequestCode = 2003;
    private final int exportRequestCode = 2004;

    /**
     * Valid only after onViewCreated has assigned setting. Any earlier read throws instead.
     */
    public final Setting getSetting() {
        if (setting == null) {
            Intrinsics.throwUninitializedPropertyAccessException("setting");
        }
        return setting;
    }

    public void clearFindViewByIdCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    // Looks views up once and keeps them until clearFindViewByIdCache() clears the cache.
    public View findViewByIdCached(int i) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(i));
        // A cached null also lands here, so an id that was not found is looked up again on each
        // call. With no root view yet, null is returned and nothing is cached.
        if (view == null) {
            View root = getView();
            if (root == null) {
                return null;
            }
            view = root.findViewById(i);
            this.viewCache.put(Integer.valueOf(i), view);
        }
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle bundle) {
        Intrinsics.checkNotNullParameter(view, "view");
        super.onViewCreated(view, bundle);

        // Assigned before setupClickListeners and showAppVersion run, because updateIntervalLabel
        // reads it through getSetting, which throws while it is unset.
        setting = Setting.Companion.getInstance();

        setupClickListeners();

        showAppVersion();

        if (pendingScheduleChange) {
            // The flag is cleared before the dialog opens, so one request opens the dialog once
            // and not again on a later view creation.
            pendingScheduleChange = false;
            showScheduleDialog();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        Intrinsics.checkNotNullParameter(inflater, "inflater");
        // Inflated with no parent; the fragment framework attaches the returned view to its
        // container.
        return inflater.inflate(R.layout.setting_fragment, null);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Views from the destroyed layout must not stay in the cache, or the next view would be
        // labelled and wired through stale views that are no longer shown.
        clearFindViewByIdCache();
    }

    public final int getImportRequestCode() {
        return importRequestCode;
    }

    public final int getExportRequestCode() {
        return exportRequestCode;
    }

    private final void showAppVersion() {
        // The three labels are refreshed before the try block, so they are filled in even when the
        // version lookup fails.
        updateLanguageLabel();
        updateThemeLabel();
        updateIntervalLabel();
        try {
            // Looks up this app's own package; flags 0 requests no extra package data.
            PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
            // If versionName is null, string concatenation makes the label end in the text "null".
            String pkgVersion = packageInfo.versionName;
            TextView tv_version = (TextView) findViewByIdCached(R.id.tv_version);
            Intrinsics.checkNotNullExpressionValue(tv_version, "tv_version");
            tv_version.setText(getString(R.string.setting_fragment_tv_version_label) + " " + pkgVersion);
        } catch (PackageManager.NameNotFoundException e) {
            // On failure the stack trace is printed and the version label keeps its layout text.
            e.printStackTrace();
        }
    }

    private final void setupClickListeners() {
        Switch switch_start_on_boot = (Switch) findViewByIdCached(R.id.switch_start_on_boot);

        Intrinsics.checkNotNullExpressionValue(switch_start_on_boot, "switch_start_on_boot");
        // The saved state is set before the listener is attached, so this first setChecked does
        // not write back to AppPreferences.
        switch_start_on_boot.setChecked(AppPreferences.instance.isStartOnBoot());
        ((Switch) findViewByIdCached(R.id.switch_start_on_boot)).setOnCheckedChangeListener(BootSwitchListener.instance);

        ((LinearLayout) findViewByIdCached(R.id.container_language)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Context context = SettingFragment.this.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                Iterable<Pair<String, Integer>> localeOptions = AppPreferences.instance.getLocaleOptions();
                // collectionSizeOrDefault sizes the list to the option count, or to 10 when the
                // options are not a Collection. Labels are added in option order, so list indexes
                // match getLocaleOptions indexes.
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(localeOptions, 10));
                for (Pair<String, Integer> pair : localeOptions) {
                    String str = SettingFragment.this.requireContext().getString(pair.getSecond().intValue());
                    Intrinsics.checkNotNullExpressionValue(str, "requireContext().getString(it.second)");
                    arrayList.add(str);
                }
                // Finds the index of the option whose code equals the current locale. For example,
                // a match on the third pair stops with i at 2. If nothing matches, i is -1, and
                // that value goes to the dialog as the preselected item.
                Iterator<Pair<String, Integer>> it = AppPreferences.instance.getLocaleOptions().iterator();
                int i = 0;
                while (true) {
                    if (it.hasNext()) {
                        if (Intrinsics.areEqual(it.next().getFirst(), AppPreferences.instance.getLocale())) {
                            break;
                        }
                        i++;
                    } else {
                        i = -1;
                        break;
                    }
                }
                // The dialog gets the labels, the preselected index and a LocaleSelection, which
                // it calls back with the chosen index.
                RadioDialog.Companion.showTitles(context, arrayList, i, new LocaleSelection());
            }

            class LocaleSelection extends Lambda implements Function1 {
                LocaleSelection() {
                    super(1);
                }


                public final void onSelected(Integer num) {
                    String locale2;
                    AppPreferences preferences = AppPreferences.instance;

                    if (num != null) {
                        Pair<String, Integer> pair;
                        // The index is looked up again in getLocaleOptions. A null index, or one
                        // out of range, gives no pair and changes nothing.
                        pair = CollectionsKt.getOrNull(preferences.getLocaleOptions(), num.intValue());
                        if (pair != null) {
                            locale2 = pair.getFirst();
                        } else {
                            locale2 = null;
                        }
                        if (locale2 != null) {
                            preferences.setLocale(locale2);
                            SettingFragment.this.updateLanguageLabel();
                            Activity activity = SettingFragment.this.getActivity();
                            if (activity != null) {
                                // The activity is recreated so its views are rebuilt after the
                                // locale change. With no attached activity, only the preference
                                // and the label change.
                                activity.recreate();
                            }
                        }
                    }
                }

                @Override
                public Object invoke(Object obj) {
                    onSelected((Integer) obj);
                    return Unit.INSTANCE;
                }
            }
        });

        ((LinearLayout) findViewByIdCached(R.id.container_theme)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {


                Context context = SettingFragment.this.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                Iterable<Pair<Integer, Integer>> optionsNightModeIds = AppPreferences.instance.getNightModeOptions();
                // Same pattern as the language row, keyed by the integer night mode. Labels are
                // built in option order, and i becomes the index of getDayNightMode among the
                // options, or -1 when none matches.
                ArrayList arrayList = new ArrayList(CollectionsKt.collectionSizeOrDefault(optionsNightModeIds, 10));
                for (Pair<Integer, Integer> pair : optionsNightModeIds) {
                    String str = SettingFragment.this.requireContext().getString(pair.getSecond().intValue());
                    Intrinsics.checkNotNullExpressionValue(str, "requireContext().getString(it.second)");
                    arrayList.add(str);
                }
                Iterator<Pair<Integer, Integer>> optionsNightModeIds2;
                optionsNightModeIds2 = AppPreferences.instance.getNightModeOptions().iterator();
                int i = 0;
                while (true) {
                    if (optionsNightModeIds2.hasNext()) {
                        if (optionsNightModeIds2.next().getFirst().intValue() == AppPreferences.instance.getDayNightMode()) {
                            break;
                        }
                        i++;
                    } else {
                        i = -1;
                        break;
                    }
                }
                RadioDialog.Companion.showTitles(context, arrayList, i, new ThemeSelection());
            }

            class ThemeSelection extends Lambda implements Function1 {
                ThemeSelection() {
                    super(1);
                }


                public final void onSelected(Integer num) {
                    Integer mode;
                    AppPreferences preferences = AppPreferences.instance;

                    if (num != null) {
                        Pair<Integer, Integer> pair = CollectionsKt.getOrNull(preferences.getNightModeOptions(), num.intValue());
                        mode = null;
                        if (pair != null) {
                            mode = pair.getFirst();
                        }
                        if (mode != null) {
                            preferences.setDayNightMode(mode.intValue());
                            SettingFragment.this.updateThemeLabel();
                            // The stored preference and AppCompat's process-wide default night
                            // mode are both updated before the activity is recreated.
                            AppCompatDelegate.setDefaultNightMode(mode.intValue());
                            Activity activity = SettingFragment.this.getActivity();
                            if (activity != null) {
                                activity.recreate();
                            }
                        }
                    }
                }

                @Override
                public Object invoke(Object obj) {
                    onSelected((Integer) obj);
                    return Unit.INSTANCE;
                }
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_folder)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the folder explorer screen; no result is expected back.
                Intent intent = new Intent(SettingFragment.this.requireContext(), ExplorerActivity.class);
                SettingFragment.this.startActivity(intent);
            }
        });

        ((LinearLayout) findViewByIdCached(R.id.container_delay)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Opens the same dialog that a pending schedule change opens from onViewCreated.
                SettingFragment.this.showScheduleDialog();
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_import)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BillingRegistry registry = BillingRegistry.INSTANCE;
                if (registry.isPremium()) {
                    // Premium only, otherwise showPremiumDialog runs. Any MIME type may be picked, and the chosen
                    // file comes back to onActivityResult under importRequestCode.
                    Intent intent = new Intent("android.intent.action.GET_CONTENT");
                    intent.setType("*/*");
                    SettingFragment settingFragment = SettingFragment.this;
                    settingFragment.startActivityForResult(intent, settingFragment.getImportRequestCode());
                    return;
                }
                SettingFragment.this.showPremiumDialog();
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_export)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                BillingRegistry registry = BillingRegistry.INSTANCE;
                if (registry.isPremium()) {
                    // Premium only. The user picks where to create the file, and the result comes
                    // back to onActivityResult under exportRequestCode.
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT");
                    intent.setType("*/*");
                    // The suggested file name is a fixed prefix, then the current time as
                    // yyyyMMddHHmmss (14 digits, year down to seconds), then a .backup suffix.
                    intent.putExtra("android.intent.extra.TITLE", "Examplesoft_Auto File Transfer_" + DateFormat.format("yyyyMMddHHmmss", new Date()) + ".backup");
                    SettingFragment settingFragment = SettingFragment.this;
                    settingFragment.startActivityForResult(intent, settingFragment.getExportRequestCode());
                    return;
                }
                SettingFragment.this.showPremiumDialog();
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_upgrade_premium)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // navigateTo is inherited from BaseFragment; each click creates a new
                // UpgradeFragment.
                SettingFragment.this.navigateTo(new UpgradeFragment());
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_email)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Offers a chooser of apps that handle a mailto address, with a fixed recipient
                // and subject and an empty body.
                Intent sendTo = new Intent("android.intent.action.SENDTO", Uri.fromParts("mailto", "info@examplesoft.example", null));
                sendTo.putExtra("android.intent.extra.SUBJECT", "App - Auto Transfer");
                sendTo.putExtra("android.intent.extra.TEXT", "");
                SettingFragment settingFragment = SettingFragment.this;
                settingFragment.startActivity(Intent.createChooser(sendTo, "Send email..."));
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_privacy)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Context context = SettingFragment.this.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                // Each click builds and shows a new PrivacyPolicyDialog.
                PrivacyPolicyDialog.Companion.show(context);
            }
        });

        ((TextView) findViewByIdCached(R.id.tv_version)).setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public final boolean onLongClick(View view) {
                OkDialog.Companion companion;
                Context context;

                // Builds two lines, joined with newlines: whether a premium feature object is
                // present, and the isPremium flag. A limit of -1 means joinToString never
                // truncates.
                Collection iterable = new ArrayList();
                StringBuilder append = new StringBuilder().append("Premium feature: ");
                BillingRegistry registry = BillingRegistry.INSTANCE;
                iterable.add(append.append(registry.getPremiumFeature() != null).toString());
                iterable.add("isPremium: " + registry.isPremium());
                companion = OkDialog.Companion;
                context = SettingFragment.this.requireContext();
                Intrinsics.checkNotNullExpressionValue(context, "requireContext()");
                // Mask 4 leaves the third argument at its default value.
                OkDialog.Companion.showMessage$default(companion, context, CollectionsKt.joinToString(iterable, "\n", "", "", -1, "...", null), null, 4, null);
                // Returning true consumes the long press, so no plain click is delivered after it.
                return true;
            }
        });

    }






    private final void showScheduleDialog() {
        Context c = requireContext();
        Intrinsics.checkNotNullExpressionValue(c, "requireContext()");
        // The stored schedule value is handed to ScheduleDialog.show together with the listener
        // below.
        int intSchedule = getSetting().getIntSchedule();


        ScheduleDialog.Companion.show(c, intSchedule, new ScheduleDialog.OnScheduleSelectedListener() {
            @Override
            public void onSelected(int schedule) {
                // The choice is stored and saved before the label refresh, so updateIntervalLabel
                // reads the new value through getSetting.
                getSetting().setIntSchedule(schedule);

                getSetting().save();
                SettingFragment.this.updateIntervalLabel();
                Context context = SettingFragment.this.getContext();
                // checkNotNull throws if the fragment has no context when the choice arrives, and
                // in that case restartServices is not reached.
                Intrinsics.checkNotNull(context);
                Intrinsics.checkNotNullExpressionValue(context, "context!!");
                BootActivity.Companion.restartServices(context);
            }

        });
    }


    /**
     * A positive schedule is shown as a count, e.g. 30 gives "30 " plus the interval label. Zero
     * or below is matched against the Schedule values. Anything unmatched falls back to the
     * instant_2 label.
     */
    private final void updateIntervalLabel() {
        TextView tvIntervalOption;
        int schedule = getSetting().getIntSchedule();
        if (schedule > 0) {
            TextView tv_option_interval = (TextView) findViewByIdCached(R.id.tv_option_interval);
            Intrinsics.checkNotNullExpressionValue(tv_option_interval, "tv_option_interval");
            tv_option_interval.setText(String.valueOf(schedule) + " " + getString(R.string.setting_fragment_schedule_dialog_et_interval_label));
            return;
        }
        // The constants are compared in order INSTANT, ONCE, NEVER, so if two of them shared a
        // value, the earlier branch would win.
        if (schedule == Schedule.INSTANCE.getINSTANT()) {
            tvIntervalOption = (TextView) findViewByIdCached(R.id.tv_option_interval);
            tvIntervalOption.setText(R.string.setting_fragment_schedule_dialog_rb_instant_label);
        } else if (schedule == Schedule.INSTANCE.getONCE()) {
            tvIntervalOption = (TextView) findViewByIdCached(R.id.tv_option_interval);
            tvIntervalOption.setText(R.string.setting_fragment_schedule_dialog_rb_once_label);
        } else if (schedule == Schedule.INSTANCE.getNEVER()) {
            tvIntervalOption = (TextView) findViewByIdCached(R.id.tv_option_interval);
            tvIntervalOption.setText(R.string.setting_fragment_schedule_dialog_rb_never_label);
        } else {
            tvIntervalOption = (TextView) findViewByIdCached(R.id.tv_option_interval);
            tvIntervalOption.setText(R.string.setting_fragment_schedule_dialog_rb_instant_2_label);
        }
    }

    /**
     * Shows the label of the first option whose code equals the current locale. If none matches,
     * or the matching pair has a null label, the text is left as it was.
     */
    private final void updateLanguageLabel() {
        for (Object obj : AppPreferences.instance.getLocaleOptions()) {
            if (Intrinsics.areEqual(((Pair) obj).getFirst(), AppPreferences.instance.getLocale())) {
                Pair pair = (Pair) obj;
                if (pair != null) {
                    Number labelRes = (Number) pair.getSecond();
                    if (labelRes != null) {
                        int labelResId = labelRes.intValue();
                        TextView tv_option_language = (TextView) findViewByIdCached(R.id.tv_option_language);
                        tv_option_language.setText(labelResId);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Same as updateLanguageLabel, but matched on the integer night mode from getDayNightMode and
     * written to the theme label.
     */
    private final void updateThemeLabel() {
        for (Object obj : AppPreferences.instance.getNightModeOptions()) {
            if (((Number) ((Pair) obj).getFirst()).intValue() == AppPreferences.instance.getDayNightMode()) {
                Pair pair = (Pair) obj;
                if (pair != null) {
                    Number labelRes = (Number) pair.getSecond();
                    if (labelRes != null) {
                        int labelResId = labelRes.intValue();
                        TextView tv_option_theme = (TextView) findViewByIdCached(R.id.tv_option_theme);
                        tv_option_theme.setText(labelResId);
                        return;
                    }
                    return;
                }
                return;
            }
        }
    }

    /**
     * Only RESULT_OK under one of the two request codes goes on. Cancels and other codes
     * return. showProgress runs here and hideProgress runs when the result is shown.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Body of the background thread started at the end of this method. It uses the intent
        // passed to onActivityResult.
        final class ImportAction extends Lambda implements Function0 {
            ImportAction() {
                super(0);
            }


            public final void importFromUri() {
                Boolean bool = null;
                // With no premium feature object, bool stays null and the unsuccessful message is
                // shown.
                EntitlementStore feature = BillingRegistry.INSTANCE.getPremiumFeature();
                if (feature != null) {

                    // The intent and its data Uri must both be non-null; otherwise checkNotNull
                    // throws on this worker thread.
                    Intrinsics.checkNotNull(intent);
                    Uri data = intent.getData();
                    Intrinsics.checkNotNull(data);

                    bool = feature.importTasks(data);
                }

                Activity activity = SettingFragment.this.getActivity();
                // With no attached activity no result is shown, and hideProgress is not called.
                if (activity != null) {
                    final Boolean result = bool;

                    class ShowImportResult implements Runnable {
                        @Override
                        public void run() {
                            SettingFragment.this.hideProgress();

                            // Only an explicit TRUE counts as success; FALSE and null both choose
                            // the unsuccessful string.
                            int messageResId = Intrinsics.areEqual(result, Boolean.TRUE) ?
                                    R.string.setting_fragment_tv_import_task_successful :
                                    R.string.setting_fragment_tv_import_task_unsuccessful;

                            // getContext is checked again because the posted task runs later.
                            // Without a context, progress is still hidden but no dialog appears.
                            Context context = SettingFragment.this.getContext();
                            if (context != null) {
                                Intrinsics.checkNotNullExpressionValue(context, "it");
                                OkDialog.Companion.showResId$default(OkDialog.Companion, context, messageResId, null, 4, null);
                            }
                        }
                    }

                    // Posted to the UI thread because hideProgress and the dialog touch views.
                    activity.runOnUiThread(new ShowImportResult());
                }
            }

            @Override
            public Object invoke() {
                importFromUri();
                return Unit.INSTANCE;
            }
        }

        // Mirrors ImportAction: it calls exportTasks on the Uri the user created and shows the
        // export strings.
        final class ExportAction extends Lambda implements Function0 {
            ExportAction() {
                super(0);
            }

            public final void exportToUri() {
                Boolean bool = null;
                EntitlementStore feature = BillingRegistry.INSTANCE.getPremiumFeature();
                if (feature != null) {
                    Intrinsics.checkNotNull(intent);
                    Uri data = intent.getData();
                    Intrinsics.checkNotNull(data);
                    bool = feature.exportTasks(data);
                }
                Activity activity = SettingFragment.this.getActivity();
                if (activity != null) {

                    final Boolean bool2 = bool;
                    class ShowExportResult implements Runnable {
                        @Override
                        public void run() {
                            SettingFragment.this.hideProgress();
                            int messageResId = Intrinsics.areEqual(bool2, Boolean.TRUE) ? R.string.setting_fragment_tv_export_task_successful : R.string.setting_fragment_tv_export_task_unsuccessful;
                            Context context = SettingFragment.this.getContext();
                            if (context != null) {
                                Intrinsics.checkNotNullExpressionValue(context, "it");
                                OkDialog.Companion.showResId$default(OkDialog.Companion, context, messageResId, null, 4, null);
                            }
                        }

                    }

                    // Posted to the UI thread because hideProgress and the dialog touch views.
                    activity.runOnUiThread(new ShowExportResult());
                }
            }


            @Override
            public Object invoke() {
                exportToUri();
                return Unit.INSTANCE;
            }
        }

        Function0 action;
        // Only an import with RESULT_OK shows progress and chooses the import action.
        if (requestCode == importRequestCode && resultCode == Activity.RESULT_OK) {
            showProgress();
            action = new ImportAction();
        } else if (requestCode != exportRequestCode || resultCode != Activity.RESULT_OK) {
            return;
        } else {
            showProgress();
            action = new ExportAction();
        }

        // Starts a non-daemon thread right away with the default name, class loader and priority
        // (-1), so the transfer runs off the UI thread.
        ThreadsKt.thread(true, false, null, null, -1, action);
    }


    public static final class Companion {
        /**
         * Ignores its argument and delegates to the private constructor; this is how the Companion
         * field is created.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        public final SettingFragment newInstance() {
            return new SettingFragment();
        }

        public final boolean isPendingScheduleChange() {
            return pendingScheduleChange;
        }

        /**
         * Setting this to true makes the next onViewCreated of any SettingFragment open the
         * schedule dialog and clear the flag, because the field is static and shared by all
         * instances.
         */
        public final void setPendingScheduleChange(boolean pending) {
            pendingScheduleChange = pending;
        }

    }
}
