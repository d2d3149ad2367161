/*
 * Robolectric tests drive the folder picker activity and the main activity against fake document
 * providers, which map "primary:" document ids to real files under the emulated external storage
 * directory. setUp registers StorageDocs under the external storage authority and empties the
 * permitted-URI table, then waits for the app's in-memory URI list to become empty. Database
 * writes go through onWorker, which runs them off the main thread and joins. Asynchronous results
 * are awaited with waitFor, which advances the main looper between checks. The rows helper forces
 * a RecyclerView layout so its child views exist before the tests read or tap them.
 */
package explorer;

import static testing.Poll.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.DocumentsContract;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.room.Room;
import androidx.sqlite.db.SupportSQLiteDatabase;

import app.storage.RawDocumentFile;
import app.storage.ResolvedPath;
import app.storage.SafStorageFile;
import app.storage.StorageFile;

import com.cytevel.autotransfer.MyApplication;
import com.cytevel.autotransfer.main.MainActivity;
import com.cytevel.autotransfer.main.common.data.db.MyDatabase;
import com.cytevel.autotransfer.main.common.model.PermittedUri;
import com.cytevel.autotransfer.main.explorer.ExplorerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.cytevel.autotransfer.lite.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Folder picker, folder access and the permitted-folder database. */
@RunWith(RobolectricTestRunner.class)
public class ExplorerTest {
    /**
     * setUp registers StorageDocs under this authority, and every tree and document URI built by
     * treeUri and docUri uses it, so queries on those URIs reach StorageDocs.
     */
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Folders and files that the tests create under this directory are exactly what StorageDocs
     * lists and reports.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /** The external storage provider: document id "primary:rel" is the file root/rel. */
    public static class StorageDocs extends ContentProvider {
        /**
         * Drops everything up to and including the first colon and resolves the rest under
         * external storage, so "primary:Docs/in" becomes root/Docs/in. An id with no colon gives
         * indexOf -1, and adding 1 yields 0, so the whole id is used.
         */
        private static File file(String docId) {
            return new File(Environment.getExternalStorageDirectory(), docId.substring(docId.indexOf(':') + 1));
        }

        /**
         * Builds one cursor row for the document. MatrixCursor.RowBuilder.add ignores any column
         * that is not in the projection, so callers may ask for any subset. A directory reports
         * MIME_TYPE_DIR and anything else a generic binary type, and the flags are always 0.
         */
        private static void row(MatrixCursor cursor, String docId) {
            File f = file(docId);
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(DocumentsContract.Document.COLUMN_DOCUMENT_ID, docId);
            row.add(DocumentsContract.Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(DocumentsContract.Document.COLUMN_MIME_TYPE, f.isDirectory() ? DocumentsContract.Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(DocumentsContract.Document.COLUMN_LAST_MODIFIED, f.lastModified());
            row.add(DocumentsContract.Document.COLUMN_SIZE, f.length());
            row.add(DocumentsContract.Document.COLUMN_FLAGS, 0);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Expects tree-based URIs: tree/<treeId>/document/<docId> has four segments, so index
            // 3 is the document id, and a children query appends "children" to make five.
            List<String> parts = uri.getPathSegments();
            String docId = parts.get(3);
            MatrixCursor cursor = new MatrixCursor(projection);
            // A five-segment URI is a children listing; otherwise the query describes the single
            // document.
            if (parts.size() == 5) {
                String[] names = file(docId).list();
                // File.list returns null for a non-directory or an unreadable path; an empty array
                // then yields an empty listing.
                for (String name : names == null ? new String[0] : names) {
                    // An id ending in ":" is the storage root, so "primary:" plus "Docs" gives
                    // "primary:Docs"; any deeper id gets a slash, so "primary:Docs" plus "in"
                    // gives "primary:Docs/in".
                    row(cursor, docId.endsWith(":") ? docId + name : docId + "/" + name);
                }
            } else if (file(docId).exists()) {
                row(cursor, docId);
            }
            return cursor;
        }

        /**
         * The provider is read-only: create always succeeds, and each write method does nothing,
         * returning null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** The downloads table: row n holds the file Download/n.txt. */
    public static class DownloadRows extends StorageDocs {
        /**
         * Ignores selection and projection names and returns a single row holding the path
         * Download/<last segment>.txt; for the id "12" that is root/Download/12.txt.
         * MatrixCursor.addRow needs as many values as columns, so this holds only for a one-column
         * projection.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{new File(Environment.getExternalStorageDirectory(), "Download/" + uri.getLastPathSegment() + ".txt").getPath()});
            return cursor;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The provider must be registered before any activity or resolver queries the external
        // storage authority.
        provider(StorageDocs.class, AUTHORITY);
        // The database outlives a test's application: start from an empty table.
        onWorker(() -> MyDatabase.Companion.getDatabase(app).clearAllTables());
        waitFor(() -> MyApplication.uris.isEmpty());
    }

    /** Registers the provider for the authority as a documents provider. */
    private void provider(Class<? extends ContentProvider> type, String authority) {
        // The ProviderInfo ties the authority to the class and to this app's package.
        ProviderInfo info = new ProviderInfo();
        info.authority = authority;
        info.packageName = app.getPackageName();
        info.name = type.getName();
        info.applicationInfo = app.getApplicationInfo();
        // Instantiates the provider and attaches it under the authority so the content resolver
        // routes queries to it.
        Robolectric.buildContentProvider(type).create(info);
        // The package manager must also know the provider, and the PROVIDER_INTERFACE filter marks
        // it as a documents provider for lookups by that action.
        shadowOf(app.getPackageManager()).addOrUpdateProvider(info);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(
                new ComponentName(app.getPackageName(), info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
    }

    /**
     * Room rejects queries on the main thread by default, so database work runs on a fresh thread.
     * join makes the call synchronous for the test.
     */
    private static void onWorker(Runnable work) throws InterruptedException {
        Thread thread = new Thread(work);
        thread.start();
        thread.join();
    }

    /**
     * Runs every task already due on the main looper without advancing the clock.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Uri treeUri(String rel) {
        // treeUri("Docs") gives a tree URI on AUTHORITY whose tree id is "primary:Docs".
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, "primary:" + rel);
    }

    private static Uri docUri(String rel) {
        // Document and tree share the same id, so docUri("Docs") names the tree root itself; the
        // app records these strings in its URI list.
        return DocumentsContract.buildDocumentUriUsingTree(treeUri(rel), "primary:" + rel);
    }

    /**
     * A null input leaves out the KEY_INPUT extra, the case tested as opening from Settings; setup
     * runs create, start and resume, and idle flushes their posted work.
     */
    private static ExplorerActivity launch(ExplorerActivity.Input input) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExplorerActivity.class);
        if (input != null) {
            intent.putExtra("KEY_INPUT", input);
        }
        ExplorerActivity activity = Robolectric.buildActivity(ExplorerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Lays the list out and returns its rows' texts. */
    private static List<String> rows(Activity activity, int listId, int textId) {
        // A RecyclerView creates child views only after measure and layout. The fixed 1000 by 4000
        // size leaves room for every row these tests produce, and children come in adapter order,
        // so an index in the returned list matches getChildAt.
        RecyclerView list = activity.findViewById(listId);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) list.getChildAt(i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tapRow(Activity activity, String name) {
        RecyclerView list = activity.findViewById(R.id.rv_folder);
        // An absent name gives index -1; getChildAt then returns null and the click throws,
        // failing the test.
        list.getChildAt(rows(activity, R.id.rv_folder, R.id.tv_name).indexOf(name)).performClick();
        idle();
    }

    @Test
    public void pickFolderEntersGoesUpAndSelects() throws Exception {
        File start = new File(root, "Pick");
        // The fixture is two folders, one of them with a subfolder, plus a plain file beside them.
        new File(start, "a/deep").mkdirs();
        new File(start, "b").mkdirs();
        new File(start, "note.txt").createNewFile();
        ExplorerActivity explorer = launch(new ExplorerActivity.Input(start.getPath(), true));
        // Only folders are listed: a plain file is no place to pick.
        waitFor(() -> !rows(explorer, R.id.rv_folder, R.id.tv_name).isEmpty());
        assertEquals(List.of("a", "b"), rows(explorer, R.id.rv_folder, R.id.tv_name));
        assertEquals(start.getPath(), text(explorer, R.id.tv_path));
        assertEquals(View.VISIBLE, explorer.findViewById(R.id.tv_select).getVisibility());

        // Entering "a" shows only "deep", and going up returns to the two-entry start folder.
        tapRow(explorer, "a");
        waitFor(() -> rows(explorer, R.id.rv_folder, R.id.tv_name).equals(List.of("deep")));
        assertEquals(new File(start, "a").getPath(), text(explorer, R.id.tv_path));
        explorer.findViewById(R.id.tv_up).performClick();
        waitFor(() -> rows(explorer, R.id.rv_folder, R.id.tv_name).size() == 2);
        // Tapping "b" enters it, so select returns b's path in KEY_OUTPUT and finishes with
        // RESULT_OK.
        tapRow(explorer, "b");
        explorer.findViewById(R.id.tv_select).performClick();

        assertTrue(explorer.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorer).getResultCode());
        assertEquals(new File(start, "b").getPath(), shadowOf(explorer).getResultIntent().getStringExtra("KEY_OUTPUT"));
    }

    @Test
    public void grantedTreeIsRecordedOnceAndReachedThroughSaf() {
        new File(root, "Docs/in").mkdirs();
        // Opened from Settings: no input, so it browses the storage root without a select action.
        ExplorerActivity explorer = launch(null);
        assertEquals(root.getPath(), text(explorer, R.id.tv_path));
        assertEquals(View.GONE, explorer.findViewById(R.id.tv_select).getVisibility());

        // Granting the same tree twice must still leave a single entry in the app's URI list.
        for (int pick = 0; pick < 2; pick++) {
            explorer.findViewById(R.id.tv_grant).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(explorer).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
            // The picker result carries the tree URI, and the explorer moves to the matching
            // storage folder.
            shadowOf(explorer).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(treeUri("Docs")));
            waitFor(() -> new File(root, "Docs").getPath().equals(text(explorer, R.id.tv_path)));
        }
        // The list stores the document URI string derived from the granted tree, not the tree URI.
        waitFor(() -> MyApplication.uris.equals(List.of(docUri("Docs").toString())));
        assertEquals(treeUri("Docs"), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // Paths inside the granted tree come back as SAF-backed files, and others come back as raw
        // files.
        StorageFile.FileFactory files = (StorageFile.FileFactory) MyApplication.getRepositoryLazy().getValue();
        assertTrue(files.createFile(new File(root, "Docs/in").getPath()) instanceof SafStorageFile);
        // A sibling whose name only starts with the granted folder's is no part of that tree.
        assertTrue(files.createFile(new File(root, "Docsy/in").getPath()) instanceof RawDocumentFile);
    }

    @Test
    public void downloadsDocumentWithPlainNumberIdResolvesToItsFile() {
        // The row provider is registered twice: under "downloads" for the table lookup and under
        // the downloads documents authority for document queries.
        Robolectric.buildContentProvider(DownloadRows.class).create("downloads");
        provider(DownloadRows.class, "com.android.providers.downloads.documents");
        // The document id "12" has no "primary:" prefix, so it has to be resolved through the
        // downloads table row.
        Uri doc = DocumentsContract.buildDocumentUri("com.android.providers.downloads.documents", "12");
        assertEquals(new File(root, "Download/12.txt").getPath(), ResolvedPath.DEFAULT.resolve(app, doc).resolvePath());
    }

    @Test
    public void permittedFoldersAreListedMarkedDeletedAndCleared() throws Exception {
        new File(root, "Kept").mkdirs();
        new File(root, "Other").mkdirs();
        // Only Kept has a persisted grant; Other exists without one, and Gone has no folder at
        // all.
        app.getContentResolver().takePersistableUriPermission(treeUri("Kept"), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        onWorker(() -> {
            MyApplication.uriDao.insert(new PermittedUri(docUri("Kept").toString()));
            MyApplication.uriDao.insert(new PermittedUri(docUri("Other").toString()));
            MyApplication.uriDao.insert(new PermittedUri(docUri("Gone").toString()));
        });
        ExplorerActivity explorer = launch(null);
        explorer.findViewById(R.id.tv_permitted).performClick();
        idle();
        String kept = new File(root, "Kept").getPath();
        String other = new File(root, "Other").getPath();
        // All three recorded folders are listed, including the missing one.
        waitFor(() -> rows(explorer, R.id.rv_path, R.id.tv_path).size() == 3);
        RecyclerView list = explorer.findViewById(R.id.rv_path);
        List<String> paths = rows(explorer, R.id.rv_path, R.id.tv_path);
        // Idling after layout lets each row's posted access check update its error icon.
        idle();
        assertEquals(View.INVISIBLE, list.getChildAt(paths.indexOf(kept)).findViewById(R.id.iv_error).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(paths.indexOf(other)).findViewById(R.id.iv_error).getVisibility());

        // A tap asks first, then deletes that folder.
        list.getChildAt(paths.indexOf(other)).performClick();
        // The confirmation dialog's yes button performs the delete.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_yes).performClick();
        waitFor(() -> rows(explorer, R.id.rv_path, R.id.tv_path).size() == 2);
        assertTrue(!MyApplication.uris.contains(docUri("Other").toString()));

        // "Clear invalid" removes every inaccessible folder and keeps the granted one.
        explorer.findViewById(R.id.tv_clear_invalid_path).performClick();
        // After clearing, only the granted folder remains, both on screen and in the app's URI
        // list.
        waitFor(() -> rows(explorer, R.id.rv_path, R.id.tv_path).equals(List.of(kept)));
        waitFor(() -> MyApplication.uris.equals(List.of(docUri("Kept").toString())));
    }

    @Test
    public void storagePromptOpensAllFilesAccessUntilGranted() {
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // MODE_IGNORED leaves all-files access ungranted, so the main activity shows the storage
        // prompt.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        storagePrompts().get(0).findViewById(R.id.tv_yes).performClick();
        Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        // The settings intent targets this package through a "package:" data URI.
        assertEquals("package:" + app.getPackageName(), settings.getDataString());

        // With access allowed, a second main activity adds no prompt. The count stays at 1 because
        // the shown dialogs still include the prompt from the first launch.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        assertEquals(1, storagePrompts().size());
    }

    private List<Dialog> storagePrompts() {
        List<Dialog> prompts = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            TextView content = dialog.findViewById(R.id.tv_content);
            // A prompt is recognized by its content text, not by its dialog class.
            if (content != null && app.getString(R.string.storage_permission_missing_message).contentEquals(content.getText())) {
                prompts.add(dialog);
            }
        }
        return prompts;
    }

    @Test
    public void databaseHasSchemaOneAndSurvivesReopen() throws Exception {
        // The worker thread passes its results out through atomic references for the assertions on
        // the test thread.
        AtomicReference<String> hash = new AtomicReference<>();
        AtomicReference<Integer> version = new AtomicReference<>();
        onWorker(() -> {
            // A separately named database file keeps this test away from the app's own database.
            MyDatabase first = Room.databaseBuilder(app, MyDatabase.class, "reopen.db").build();
            first.getDao().insert(new PermittedUri("content://x/tree/a/document/a"));
            // The same URI is inserted twice; the single row read back later shows the duplicate
            // does not add a second row.
            first.getDao().insert(new PermittedUri("content://x/tree/a/document/a"));
            first.close();
            MyDatabase again = Room.databaseBuilder(app, MyDatabase.class, "reopen.db").build();
            SupportSQLiteDatabase db = again.getOpenHelper().getWritableDatabase();
            version.set(db.getVersion());
            // Room keeps its schema identity hash in room_master_table under id 42. Comparing it
            // with a fixed value fails the test whenever the schema changes without a new version.
            try (Cursor c = db.query("SELECT identity_hash FROM room_master_table WHERE id = 42")) {
                c.moveToFirst();
                hash.set(c.getString(0));
            }
        });
        assertEquals(Integer.valueOf(1), version.get());
        assertEquals("44632051f27377a586323ac68d857173", hash.get());
        // A third instance reopens the file; the LiveData query runs on the disk executor, so
        // building it on the test thread is allowed.
        MyDatabase again = Room.databaseBuilder(app, MyDatabase.class, "reopen.db").build();
        AtomicReference<List<PermittedUri>> rows = new AtomicReference<>();
        Observer<List<PermittedUri>> observer = rows::set;
        again.getDao().getAll().observeForever(observer);
        // The observer first receives a value only after waitFor runs the posted main-thread
        // delivery.
        waitFor(() -> rows.get() != null);
        assertEquals(1, rows.get().size());
        assertEquals("content://x/tree/a/document/a", rows.get().get(0).getUri());
    }
}
