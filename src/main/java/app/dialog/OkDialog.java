/*
 * Shows a message with a single OK button, built either from a string or from a string resource
 * looked up on the given context. Every path ends in Companion.showMessage, which builds and shows
 * a new dialog; the static methods and the $default helpers only forward to it, passing null where
 * no callback is given. Tapping OK runs the optional callback and then dismisses.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.cytevel.autotransfer.lite.R;

public final class OkDialog extends Dialog {
    /**
     * Single shared instance through which all the static entry points route.
     */
    public static final Companion Companion = new Companion(null);

    /** Static forwarders to the Companion, for Kotlin callers. */
    public static void showResId(Context context, int res_message) {
        Companion.showResId(context, res_message, null);
    }

    public static void showResId(Context context, int res_message, Function0<Unit> listener) {
        Companion.showResId(context, res_message, listener);
    }

    public static void showMessage(Context context, String message) {
        Companion.showMessage(context, message, null);
    }

    public OkDialog(Context context, String message, final Function0<Unit> listener) {
        super(context, R.style.NoBackgroundDialog);
        Intrinsics.checkParameterIsNotNull(context, "context");
        // Cancelable, so the back key closes the dialog without running the callback.
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_ok);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextView textView = findViewById(R.id.tv_content);
        Intrinsics.checkExpressionValueIsNotNull(textView, "tv_content");
        textView.setText(message);
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override 
            public final void onClick(View it) {
                // The callback is optional; with none, OK only closes the dialog.
                if (listener != null) {
                    listener.invoke();
                }
                OkDialog.this.dismiss();
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        /**
         * Bit 4 of mask forces listener to null, so mask = 4 shows the dialog with no callback.
         * The last argument is unused.
         */
        public static void showResId$default(Companion companion, Context context, int res_message, Function0 listener, int mask, Object unused) {
            if ((mask & 4) != 0) {
                listener = null;
            }
            companion.showResId(context, res_message, listener);
        }

        /**
         * Same mask rule: bit 4 of mask drops the callback.
         */
        public static void showMessage$default(Companion companion, Context context, String message, Function0 listener, int mask, Object unused) {
            if ((mask & 4) != 0) {
                listener = null;
            }
            companion.showMessage(context, message, listener);
        }

        /**
         * Lets the outer class create its single instance despite the private no-argument
         * constructor.
         */
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void showResId(Context context, int res_message, Function0<Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // The resource is resolved against the given context, so the text follows that
            // context's configuration, including its locale.
            showMessage(context, context.getString(res_message), listener);
        }

        public final void showMessage(Context context, String message, Function0<Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            // Each call creates a new dialog, so repeated calls show separate dialogs.
            new OkDialog(context, message, listener).show();
        }
    }
}
