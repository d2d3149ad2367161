/*
 * Hosts a file explorer that other screens open to get a path. ExplorerLauncher starts it through
 * ExplorerContract with an Input, onCreate hands that Input to ExplorerViewModel and shows
 * ExplorerHomeFragment, and finishWithPath returns the chosen path as the activity result.
 * Fragments can also request a system document tree through openDocumentTree. The picked tree is
 * recorded with persistable read/write permission before the caller's callback runs.
 */
package com.cytevel.autotransfer.main.explorer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.view.isVisible
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.dialog.BaseActivity
import com.cytevel.autotransfer.MyApplication
import com.cytevel.autotransfer.main.common.view.AdsBannerView
import com.cytevel.autotransfer.main.common.view.LoadingView
import com.cytevel.autotransfer.main.common.model.PermittedUri
import explorer.ExplorerHomeFragment
import explorer.ExplorerViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cytevel.autotransfer.lite.R
import app.storage.ResolvedPath
import java.io.Serializable

class ExplorerActivity : BaseActivity() {

    /**
     * Holds the caller's callback for one picker round. Each openDocumentTree call replaces it,
     * and it is cleared once a non-null tree result has been handled.
     */
    var documentTreeCallback: ((Uri) -> Unit)? = null

    private val openDocumentTreeLauncher: ActivityResultLauncher<Uri?> =
        registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { result ->
            if (result != null) {
                var uri: Uri = result
                // The picked URI is normalized to its DocumentFile tree URI. If that gives null,
                // nothing is stored and the callback is not called.
                val treeUri = DocumentFile.fromTreeUri(this, result)?.uri
                if (treeUri != null) {
                    uri = treeUri
                    lifecycleScope.launch {
                        // Remember the picked tree and keep read/write access to it across restarts
                        val granted = withContext(Dispatchers.IO) {
                            // Only trees that ResolvedPath can resolve are recorded. Otherwise
                            // granted is null and the callback is skipped.
                            if (ResolvedPath.DEFAULT.resolve(this@ExplorerActivity, uri) != null) {
                                MyApplication.uriDao.insert(PermittedUri(uri.toString()))
                                // The permission is taken on the URI returned by the picker, while
                                // the stored string and the callback use the normalized tree URI.
                                contentResolver.takePersistableUriPermission(
                                    result,
                                    Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                )
                                Unit
                            } else {
                                null
                            }
                        }
                        if (granted != null) {
                            documentTreeCallback?.invoke(uri)
                        }
                        documentTreeCallback = null
                    }
                }
            }
        }

    override fun getFragmentContainerId(): Int {
        return R.id.fl_fragment
    }

    private val viewModel : ExplorerViewModel by viewModels()

    /**
     * uri is passed to the picker as its starting location. Null lets the picker choose its own.
     */
    fun openDocumentTree(uri: Uri? = null, callback: ((Uri) -> Unit)? = null) {
        documentTreeCallback = callback
        openDocumentTreeLauncher.launch(uri)
    }

    /**
     * The path travels under KEY_OUTPUT and is read back by ExplorerContract.parseResult.
     */
    fun finishWithPath(path: String) {
        val intent = Intent()
        intent.putExtra(KEY_OUTPUT, path)
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.explorer_activity)
        (intent.getSerializableExtra(KEY_INPUT) as? Input)?.also { input ->
            viewModel.setInput(input)
        }
        lifecycleScope.launch {
            findViewById<AdsBannerView>(R.id.adsBannerView)
                ?.refresh()
        }
        findViewById<LoadingView>(R.id.loadingView)!!.loadingState.observe(this) {
            findViewById<LoadingView>(R.id.loadingView)?.also { progress ->
                progress.isVisible = it
            }
        }
        lifecycleScope.launch {
            findViewById<LoadingView>(R.id.loadingView)?.show()
            withContext(Dispatchers.IO) {
                MyApplication.uriDao
             }
            findViewById<LoadingView>(R.id.loadingView)?.hide()
        }
        setRootFragment(ExplorerHomeFragment())

    }

    /**
     * Serializable so it can travel as an Intent extra under KEY_INPUT. showSelect is true only
     * when the launcher was given a callback.
     */
    data class Input(var defaultPath : String?, val showSelect : Boolean) : Serializable

    companion object {
        private const val KEY_INPUT = "KEY_INPUT"
        private const val KEY_OUTPUT = "KEY_OUTPUT"
    }

    private class ExplorerContract : ActivityResultContract<Input, String?>() {
        override fun createIntent(context: Context, input: Input): Intent {
            val intent = Intent(context, ExplorerActivity::class.java)
            intent.putExtra(KEY_INPUT, input)
            return intent
        }
        override fun parseResult(resultCode: Int, intent: Intent?): String? {
            // A missing intent, or any result code other than RESULT_OK such as a cancel, gives
            // null.
            return if (intent != null) intent.getStringExtra(KEY_OUTPUT).takeIf { resultCode == Activity.RESULT_OK } else null
        }
    }

    /**
     * Must be created while the fragment is being set up, because registerForActivityResult has to
     * be called before the fragment is started.
     */
    class ExplorerLauncher(fragment: Fragment) {

        private var callback: ((String?) -> Unit)? = null

        private var launcher: ActivityResultLauncher<Input>? = fragment.registerForActivityResult(ExplorerContract()) {
            callback?.invoke(it)
        }

        fun launch(defaultValue: String?, callback: ((String?) -> Unit)?) {
            // Only the latest callback is kept, so a second launch before the first result arrives
            // sends that result to the newer callback.
            this.callback = callback
            launcher?.launch(
                Input(defaultPath = defaultValue, showSelect = callback != null)
            )
        }
    }
}
