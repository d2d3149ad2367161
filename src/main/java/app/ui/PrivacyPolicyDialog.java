/*
 * Shows the privacy policy as HTML-formatted text in a cancelable, untitled dialog that spans the
 * screen width, with one button that dismisses it. Companion.show builds and shows a new dialog
 * for the given context on every call.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import net.cytevel.autotransfer.lite.R;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class PrivacyPolicyDialog extends Dialog {
    public static final Companion Companion = new Companion(null);

    public PrivacyPolicyDialog(Context context) {
        super(context, R.style.NoBackgroundDialog);

        setCancelable(true);
        // The no-title feature has to be requested before setContentView adds content, because a
        // window feature cannot be requested after that.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_privacy_policy);

        Window window = getWindow();
        if (window != null) {
            // The window is full width, and its height fits the content.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        TextView tvContent = findViewById(R.id.tv_content);
        Intrinsics.checkNotNullExpressionValue(tvContent, "tv_content");
        // Html.fromHtml turns the markup in the string resource into styled text spans.
        tvContent.setText(Html.fromHtml(context.getString(R.string.privacy_policy_content)));

        TextView tvPositive = findViewById(R.id.tv_positive);
        tvPositive.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                PrivacyPolicyDialog.this.dismiss();
            }
        });
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final void show(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            new PrivacyPolicyDialog(context).show();
        }
    }
}
