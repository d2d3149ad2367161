/*
 * Companion.show lists four fixed schedule codes plus a custom row and preselects the row matching
 * current. A pick either reports a fixed code or opens showInterval, which reports a positive hour
 * count. Any positive current is treated as a custom interval, so only values of zero or less are
 * matched against the fixed codes. Results reach the listener only from the dialogs' callbacks.
 */
package app.ui;

import android.content.Context;

import app.dialog.InputDialog;
import app.dialog.RadioDialog;

import com.cytevel.autotransfer.main.setting.model.Schedule;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.cytevel.autotransfer.lite.R;

/**
 * Picks a schedule code (see Schedule): instant, instant 2, once, never, or a custom interval in
 * hours (> 0), asked for in an InputDialog. Cancel, or an interval that is not a positive whole
 * number, reports nothing.
 */
public final class ScheduleDialog {
    /**
     * Java callers reach show through ScheduleDialog.Companion.show(...).
     */
    public static final Companion Companion = new Companion(null);

    private ScheduleDialog() {
    }

    public interface OnScheduleSelectedListener {
        void onSelected(int schedule);
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * The marker is ignored; the null passed above only selects this constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void show(final Context context, final int current, final OnScheduleSelectedListener listener) {
            // Throws at once when context or listener is null, naming the parameter.
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(listener, "listener");
            Schedule schedule = Schedule.INSTANCE;
            // Rows in this order; the last one is the custom interval.
            final int[] codes = new int[]{schedule.getINSTANT(), schedule.getINSTANT_2(), schedule.getONCE(), schedule.getNEVER()};
            // Titles follow codes by index; the fifth title has no code, so its index equals
            // codes.length, 4.
            List<String> titles = new ArrayList<>();
            titles.add(context.getString(R.string.setting_fragment_schedule_dialog_rb_instant_label));
            titles.add(context.getString(R.string.setting_fragment_schedule_dialog_rb_instant_2_label));
            titles.add(context.getString(R.string.setting_fragment_schedule_dialog_rb_once_label));
            titles.add(context.getString(R.string.setting_fragment_schedule_dialog_rb_never_label));
            titles.add(context.getString(R.string.setting_fragment_schedule_dialog_rb_custom_label));
            // Unknown codes preselect instant 2, the default.
            int selected = 1;
            // For example, current 6 preselects the custom row (index 4), and current equal to
            // getONCE() preselects row 2.
            if (current > 0) {
                selected = codes.length;
            } else {
                for (int i = 0; i < codes.length; i++) {
                    if (codes[i] == current) {
                        selected = i;
                    }
                }
            }
            // A null index means the dialog was cancelled.
            RadioDialog.Companion.showTitles(context, titles, selected, new Function1<Integer, Unit>() {
                @Override
                public Unit invoke(Integer index) {
                    if (index == null) {
                        return Unit.INSTANCE;
                    }
                    // Indexes 0 to 3 report their code; index 4 opens the interval input.
                    if (index < codes.length) {
                        listener.onSelected(codes[index]);
                    } else {
                        // current is passed on so that a positive interval prefills the input.
                        showInterval(context, current, listener);
                    }
                    return Unit.INSTANCE;
                }
            });
        }

        private void showInterval(Context context, int current, final OnScheduleSelectedListener listener) {
            new InputDialog(context,
                    context.getString(R.string.setting_fragment_schedule_dialog_et_interval_label),
                    context.getString(R.string.setting_fragment_schedule_dialog_et_interval_hint),
                    current > 0 ? String.valueOf(current) : "",
                    new Function1<String, Unit>() {
                        @Override
                        public Unit invoke(String text) {
                            int hours;
                            try {
                                // The text is trimmed first, so " 12 " reports 12. Non-numeric
                                // text or a number beyond int range reports nothing.
                                hours = Integer.parseInt(text.trim());
                            } catch (NumberFormatException e) {
                                return Unit.INSTANCE;
                            }
                            // "0" or "-3" parse but are dropped here.
                            if (hours > 0) {
                                listener.onSelected(hours);
                            }
                            return Unit.INSTANCE;
                        }
                    }).show();
        }
    }
}
