/*
 * An Android service that keeps one TransferItemManager in a static field shared across the
 * process. A start reads the Setting, moves the service to the foreground with notification id 1
 * when the mode is FOREGROUND, and then makes sure the manager exists. Destroying the service
 * releases the manager and clears the field, so the next start builds a new one.
 */
package com.cytevel.autotransfer.main.transfer;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cytevel.autotransfer.support.notification.NotificationHelper;
import com.cytevel.autotransfer.util.log.Logger;
import com.cytevel.autotransfer.main.setting.model.Setting;
import com.cytevel.autotransfer.main.setting.model.SettingMode;
import com.cytevel.autotransfer.main.transfer.manager.TransferItemManager;

public final class TransferService extends Service {


	private static TransferItemManager manager;


	public static final TransferService.Companion Companion = new TransferService.Companion();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported, so callers get a null binder and must use start requests.
		return null;
	}

	@Override
	public void onDestroy() {
		Logger.instance.log("TransferService: onDestroy");
		if (manager != null) {
			TransferItemManager e = manager;

			e.release();
			// Clearing the field after release() makes the next getOrCreateManager build a fresh
			// manager instead of handing back the released one.
			manager = null;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.instance.log("startService");
		Setting e = Setting.Companion.getInstance();

		TransferService tmp =this;
		// In other modes the service starts without startForeground and shows no notification.
		if (e.getMode() == SettingMode.FOREGROUND.getValue())
				tmp.startForeground(1, NotificationHelper.instance.createNotification(tmp));

		Companion.getOrCreateManager();
		// START_STICKY
		return 1;
	}


	public static final class Companion {

		private Companion() {
		}


		/**
		 * The manager is built only while the field is null, so a second onStartCommand reuses the
		 * first manager.
		 */
		public final TransferItemManager getOrCreateManager() {
			if (TransferService.getManager() == null) {
				Logger.instance.log("TransferItemManager.newInstance");
				TransferItemManager TMP = TransferItemManager.Companion.newInstance();
				TransferService.setManager(TMP);
			}

			return TransferService.getManager();
		}
	}

	public static final TransferItemManager getManager() {
		return manager;
	}

	public static final void setManager(TransferItemManager manager) {
		TransferService.manager = manager;
	}
}
