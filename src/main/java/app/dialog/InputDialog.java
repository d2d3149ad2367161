/*
 * Shows a titled text-entry dialog whose OK button hands the current input to a listener and
 * closes the dialog, while Cancel only closes it. The window is stretched to full width, and the
 * optional hint and starting text are written into the same field before display.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import net.cytevel.autotransfer.lite.R;

public final class InputDialog extends Dialog {
    public InputDialog(Context context, String title, String hint, String text, final Function1<? super String, Unit> listener) {
        super(context, R.style.NoBackgroundDialog);
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        setCancelable(true);
        // The title feature has to be dropped before setContentView, since Android rejects
        // requestWindowFeature once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.input_dialog);
        Window window = getWindow();
        if (window != null) {
            // Full width with height sized to the content; if there is no window, the theme's size
            // stays.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        TextView tv_title = findViewById(R.id.tv_title);
        Intrinsics.checkExpressionValueIsNotNull(tv_title, "tv_title");
        tv_title.setText(title);
        EditText et_input = findViewById(R.id.et_input);
        Intrinsics.checkExpressionValueIsNotNull(et_input, "et_input");
        et_input.setHint(hint);
        ((EditText) findViewById(R.id.et_input)).setText(text);
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // The text is read at click time, so edits made after construction are delivered,
                // and the listener runs before dismiss.
                listener.invoke(((EditText) InputDialog.this.findViewById(R.id.et_input)).getText().toString());
                InputDialog.this.dismiss();
            }
        });
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // Cancel never calls the listener, and neither does a back press on this
                // cancelable dialog, so callers get no callback in either case.
                InputDialog.this.dismiss();
            }
        });
    }

    public InputDialog(Context context, String title, String hint, Function1<? super String, Unit> listener) {
        // Passes null as the starting text, so only the hint shows in the field.
        this(context, title, hint, null, listener);
    }

    /**
     * mask: bit 4 replaces hint with null and bit 8 replaces text with null. For example,
     * mask = 12 clears both. Other bits are ignored.
     */
    public InputDialog(Context context, String title, String hint, String text, Function1 listener, int mask, DefaultConstructorMarker marker) {
        this(context, title, (mask & 4) != 0 ? null : hint, (mask & 8) != 0 ? null : text, listener);
    }
}
