/*
 * Asks a yes-or-no question and reports the answer to a required listener, true for Yes and false
 * for No, dismissing the dialog after either. Companion.showResId resolves a string resource and
 * hands it to showMessage, which builds and shows a new dialog; the static method on the outer
 * class forwards to the companion. The message and listener are null-checked on every path.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.cytevel.autotransfer.lite.R;

public final class YesNoDialog extends Dialog {
    /**
     * Single instance that the static entry point uses.
     */
    public static final Companion Companion = new Companion(null);

    /** Static forwarder to the Companion, for Kotlin callers. */
    public static void showResId(Context context, int res_message, Function1<? super Boolean, Unit> listener) {
        Companion.showResId(context, res_message, listener);
    }

    public YesNoDialog(Context context, String message, final Function1<? super Boolean, Unit> listener) {
        super(context, R.style.NoBackgroundDialog);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(message, "message");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        // Closing with the back key dismisses without calling the listener, so callers then get
        // neither true nor false.
        setCancelable(true);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_no);
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextView textView = findViewById(R.id.tv_content);
        Intrinsics.checkExpressionValueIsNotNull(textView, "tv_content");
        textView.setText(message);
        findViewById(R.id.tv_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The answer is reported before dismiss, so the listener runs while the dialog is
                // still showing.
                listener.invoke(false);
                YesNoDialog.this.dismiss();
            }
        });
        findViewById(R.id.tv_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                listener.invoke(true);
                YesNoDialog.this.dismiss();
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void showResId(Context context, int res_message, Function1<? super Boolean, Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(listener, "listener");
            String string = context.getString(res_message);
            // Guards against a null from getString before showMessage checks the message again.
            Intrinsics.checkExpressionValueIsNotNull(string, "context.getString(res_message)");
            showMessage(context, string, listener);
        }

        public final void showMessage(Context context, String message, Function1<? super Boolean, Unit> listener) {
            Intrinsics.checkParameterIsNotNull(context, "context");
            Intrinsics.checkParameterIsNotNull(message, "message");
            Intrinsics.checkParameterIsNotNull(listener, "listener");
            // Each call builds its own dialog, so several open questions each keep their own
            // listener.
            new YesNoDialog(context, message, listener).show();
        }
    }
}
