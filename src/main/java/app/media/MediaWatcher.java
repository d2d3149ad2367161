/*
 * Keeps one list of TransferTasks and feeds file changes to them from two sources. For each
 * started task whose source folder exists, a FileEventObserver watches that folder. A single
 * ContentObserver on the external MediaStore image, video, audio and files URIs resolves each
 * changed URI to a path and hands it to every started task whose source folder contains it. Both
 * sources call collectFile and then TaskUtil.startMove with the task's id. Factory.create builds
 * an instance, refresh rebuilds the task list and its observers, and release tears everything
 * down. refresh, release and onContentChange all lock on the instance.
 */
package app.media;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;

import app.storage.ResolvedPath;
import app.transfer.task.TransferTask;

import com.cytevel.autotransfer.MyApplication;

import kotlin.Unit;
import kotlin.concurrent.ThreadsKt;
import kotlin.jvm.internal.Intrinsics;

import logging.Logger;

import java.io.File;
import java.util.ArrayList;

public final class MediaWatcher {
	private final ArrayList<TransferTask> watchers = new ArrayList<>();
	private ContentObserver contentObserver;

	public static final Factory factory = new Factory();

	private void attachFileObserver(TransferTask transferTask) {
		if (!transferTask.isStart()) {
			return;
		}

		// The observer may be null when the source folder is missing, and it is stored on the task
		// anyway. A move is still started for the task.
		FileObserver fileObserver = createFileObserver(transferTask);
		transferTask.setObserver(fileObserver);

		TaskUtil.INSTANCE.startMove(
				transferTask.getIdTime(),
				false
		);
	}

	private FileObserver createFileObserver(TransferTask transferTask) {
		String path = transferTask.getPathFrom();

		if (path != null) {
			File dir = new File(path);
			// A missing source folder yields no observer, so that task is served only by the
			// MediaStore observer.
			if (!dir.exists()) {
				dir = null;
			}

			if (dir != null) {
				// dir is both the base used to rebuild child paths and the watched path, so events
				// resolve to files directly under this folder.
				FileObserver observer = new FileEventObserver(dir, transferTask, dir.getPath(), FileObserver.ALL_EVENTS);
				observer.startWatching();

				return observer;
			}
		}

		return null;
	}

	private synchronized void onContentChange(Uri uri) {
		ResolvedPath resolved = ResolvedPath.DEFAULT.resolve(
				MyApplication.Companion.getAppContext(),
				uri
		);

		if (resolved != null) {
			String changedPath = resolved.resolvePath();
			if (changedPath != null) {
				Logger.INSTANCE.log("onContentChange: " + changedPath);

				// Runs under the instance lock, so it cannot interleave with refresh rebuilding
				// the list.
				for (TransferTask transferTask : watchers) {
					if (!transferTask.isStart()) {
						continue;
					}

					// For example, pathFrom "/sdcard/DCIM" matches "/sdcard/DCIM/a.jpg" and
					// "/sdcard/DCIM/x/b.jpg", but not "/sdcard/DCIM2/c.jpg".
					String pathFrom = transferTask.getPathFrom();
					// only changes inside the task's source folder count
					if (pathFrom != null && changedPath.startsWith(pathFrom + "/")) {
						transferTask.collectFile(MyApplication.Companion.getAppContext(), changedPath);

						TaskUtil.INSTANCE.startMove(
								transferTask.getIdTime(),
								false
						);
					}
				}
			}
		}
	}

	private void registerContentObservers() {
		// new Handler() binds to the calling thread's Looper, so the caller must have one.
		// onChange is then delivered on that thread.
		contentObserver = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				// Without a URI there is nothing to resolve to a path, so such notifications are
				// dropped.
				if (uri != null) {
					onContentChange(uri);
				}
			}
		};

		Context context = MyApplication.Companion.getAppContext();
		Intrinsics.checkNotNull(context);
		context.getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				true,
				contentObserver
		);

		context = MyApplication.Companion.getAppContext();
		Intrinsics.checkNotNull(context);
		context.getContentResolver().registerContentObserver(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				true,
				contentObserver
		);

		context = MyApplication.Companion.getAppContext();
		Intrinsics.checkNotNull(context);
		context.getContentResolver().registerContentObserver(
				MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				true,
				contentObserver
		);

		context = MyApplication.Companion.getAppContext();
		Intrinsics.checkNotNull(context);
		context.getContentResolver().registerContentObserver(
				MediaStore.Files.getContentUri("external"),
				true,
				contentObserver
		);
	}

	private void unregisterContentObservers() {
		// The field stays null if registration never ran, in which case there is nothing to
		// unregister.
		if (contentObserver != null) {
			Context context = MyApplication.Companion.getAppContext();
			Intrinsics.checkNotNull(context);

			context.getContentResolver().unregisterContentObserver(contentObserver);
		}
	}

	/**
	 * Stops every task's FileObserver before clearing the list, then detaches the shared
	 * MediaStore observer.
	 */
	public final synchronized void release() {
		for (TransferTask transferTask : watchers) {
			if (transferTask.getObserver() != null) {
				FileObserver observer = transferTask.getObserver();
				Intrinsics.checkNotNull(observer);

				observer.stopWatching();
			}
		}

		watchers.clear();
		unregisterContentObservers();
	}

	/**
	 * The old observers are stopped before the list is cleared; otherwise they would keep firing
	 * with nothing left to stop them. Runs under the same lock as onContentChange and release.
	 */
	public final synchronized void refresh() {
		for (TransferTask transferTask : watchers) {
			if (transferTask.getObserver() != null) {
				FileObserver observer = transferTask.getObserver();
				Intrinsics.checkNotNull(observer);

				observer.stopWatching();
			}
		}

		watchers.clear();
		// Reloads every task, started or not. Only started ones get a FileObserver in
		// attachFileObserver, and onContentChange skips the rest.
		watchers.addAll(TransferTask.Companion.getAllTasks());

		for (TransferTask transferTask : watchers) {
			Intrinsics.checkNotNullExpressionValue(transferTask, "item");
			attachFileObserver(transferTask);
		}
	}

	public static final class Factory {
		/**
		 * The private constructor leaves the static factory field as the only Factory.
		 */
		private Factory() {

		}

		public final MediaWatcher create() {
			MediaWatcher watcher = new MediaWatcher();

			// refresh runs on a new non-daemon thread with default priority. Until it takes the
			// lock and fills the list, content changes find no tasks.
			ThreadsKt.thread(
					true,
						  false,
						  null,
						  null,
						  -1,
						  () -> {
					watcher.refresh();
					return Unit.INSTANCE;
				}
			);

			// Registration happens on the caller's thread, which therefore needs a Looper for the
			// Handler.
			watcher.registerContentObservers();
			return watcher;
		}
	}

}
