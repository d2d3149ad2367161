/*
 * Base activity that hands fragment attach, detach and root changes for one subclass-chosen
 * container to FragmentHelper. Back presses pop the fragment back stack first and fall through to
 * default handling only when that stack is empty.
 */
package app.dialog;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.prefs.AppPreferences;
import app.util.FragmentHelper;
import app.util.LocaleHelper;

import kotlin.jvm.internal.Intrinsics;

public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Container id passed to FragmentHelper by every fragment method below.
     */
    public abstract int getFragmentContainerId();

    public final void attachFragment(Fragment fragment) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        FragmentHelper.INSTANCE.attachFragment(this, getFragmentContainerId(), fragment);
    }

    public final void detachFragment(Fragment fragment) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        FragmentHelper.INSTANCE.detachFragment(this, getFragmentContainerId(), fragment);
    }

    public final void setRootFragment(Fragment fragment) {
        Intrinsics.checkParameterIsNotNull(fragment, "fragment");
        FragmentHelper.INSTANCE.setRootFragment(this, getFragmentContainerId(), fragment);
    }

    @Override 
    protected void attachBaseContext(Context newBase) {
        // A null base is passed through unwrapped; otherwise the saved locale is applied before
        // the superclass stores the context.
        super.attachBaseContext(newBase != null ? LocaleHelper.INSTANCE.wrap(newBase, AppPreferences.instance.getLocale()) : null);
    }

    @Override 
    public void onBackPressed() {
        FragmentHelper helper = FragmentHelper.INSTANCE;
        if (helper.getBackStackCount(this) == 0) {
            super.onBackPressed();
        } else {
            helper.popBackStack(this);
        }
    }
}
