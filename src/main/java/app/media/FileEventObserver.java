/*
 * Watches one directory through Android's FileObserver. For each qualifying event on a named entry
 * inside it, the entry's full path is handed to the owning TransferTask's collectFile, and then a
 * move is started for that task's id through TaskUtil.startMove.
 */
package app.media;

import android.os.FileObserver;

import app.transfer.task.TransferTask;

import com.cytevel.autotransfer.MyApplication;

import logging.Logger;

import java.io.File;

public final class FileEventObserver extends FileObserver {
	private final File file;
	private final TransferTask task;

	FileEventObserver(File file, TransferTask task, String path, int mask) {
		super(path, mask);

		this.file = file;
		this.task = task;

	}

	@Override
	public void onEvent(int event, String path) {
		// A null path means the event concerns the watched directory itself rather than a named
		// entry inside it, so nothing is collected.
		if (path != null) {
			File changedFile = new File(file, path);
			String changedPath = changedFile.getPath();

			boolean isChange = true;
			// Masking with ALL_EVENTS strips flag bits outside the event range, so the comparison
			// below sees the bare event code.
			int eventType = event & ALL_EVENTS;

			// Equality tests let only a single event code through. Events such as DELETE, ACCESS
			// or OPEN leave isChange false and are ignored.
			if (eventType != MODIFY && eventType != ATTRIB && eventType != CLOSE_WRITE && eventType != CLOSE_NOWRITE && eventType != MOVED_TO && eventType != CREATE && eventType != MOVE_SELF) {
				isChange = false;
			}

			if (isChange) {
				Logger.INSTANCE.log("onEvent: " + isChange);
				task.collectFile(MyApplication.Companion.getAppContext(), changedPath);

				TaskUtil.INSTANCE.startMove(
						task.getIdTime(),
						false
				);
			}
		}
	}
}
