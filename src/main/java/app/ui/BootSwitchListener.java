/*
 * Saves the start-on-boot switch: each check change is written straight to AppPreferences through
 * one shared, stateless listener instance.
 */
package app.ui;

import android.widget.CompoundButton;

import app.prefs.AppPreferences;

final class BootSwitchListener implements CompoundButton.OnCheckedChangeListener {
    public static final BootSwitchListener instance = new BootSwitchListener();

    BootSwitchListener() {
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AppPreferences.instance.setStartOnBoot(isChecked);
    }
}
