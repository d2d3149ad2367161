package storage;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

/**
 * Access to shared storage by plain paths. Up to API 29 that is the read/write runtime
 * permission; from API 30 it is all-files access, granted on a system settings screen.
 * The launchers are registered in the constructor, so it must be created before the activity
 * starts (a field initializer is fine).
 */
public final class StorageHelper {
    public static final Companion Companion = new Companion(null);

    private final Context context;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<Intent> settingsLauncher;
    private Function1<? super Boolean, Unit> callback;

    public StorageHelper(ComponentActivity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        this.context = activity;
        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), result -> onResult());
        this.settingsLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), result -> onResult());
    }

    // The answer is read again from the system, whatever the screen returned.
    private void onResult() {
        Function1<? super Boolean, Unit> cb = this.callback;
        this.callback = null;
        if (cb != null) {
            cb.invoke(Companion.hasStoragePermission(this.context));
        }
    }

    /**
     * Asks for storage access; the callback (may be null) gets whether access is held afterwards.
     */
    public final void requestPermission(Activity activity, Function1<? super Boolean, Unit> callback) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        if (Companion.hasStoragePermission(activity)) {
            if (callback != null) {
                callback.invoke(true);
            }
            return;
        }
        this.callback = callback;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                this.settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName())));
            } catch (ActivityNotFoundException e) {
                this.settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION));
            }
        } else {
            this.permissionLauncher.launch(new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final boolean hasStoragePermission(Context context) {
            Intrinsics.checkNotNullParameter(context, "context");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The primary volume, as the no-argument form checks it.
                return Environment.isExternalStorageManager(Environment.getExternalStorageDirectory());
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                return true;
            }
            return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }
}
