/*
 * Keeps one current path and shows its sub-folders in a RecyclerView. Every move goes through
 * openFolder: the up button, a row tap, a granted tree and each change of the app's tasks
 * LiveData. openFolder stores the path in the fragment, in the shared view model's Input and in
 * the path label, then lists the folder on the IO dispatcher. The result reaches the adapter only
 * if no later call has changed the current path by then. The inner adapter reads the folders field
 * directly, so that field and the notify call must change together.
 */
package explorer

import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseFragment
import app.storage.ResolvedPath
import app.storage.StorageFile
import com.cytevel.autotransfer.MyApplication
import com.cytevel.autotransfer.main.explorer.ExplorerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cytevel.autotransfer.lite.R
import java.io.File

/**
 * Root screen of ExplorerActivity: the current folder and its sub-folders. A tap enters a folder,
 * up goes to the parent, select (only when the Input asks for it) returns the folder; folder
 * trees can be granted and the granted ones managed.
 */
class ExplorerHomeFragment : BaseFragment() {

    /**
     * Scoped to the activity, so this fragment and ExplorerActivity share the same Input.
     */
    private val viewModel: ExplorerViewModel by activityViewModels()
    private val adapter = FolderAdapter()
    /**
     * Swapped as a whole on each load and never changed in place; the adapter and its row click
     * handler both index into it.
     */
    private var folders: List<StorageFile> = listOf()
    /**
     * Empty only until onViewCreated picks the starting folder.
     */
    private var currentPath: String = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.explorer_home_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val input = viewModel.input.value
        // A null Input, a null defaultPath or an empty one all fall back to the primary external
        // storage root.
        currentPath = input?.defaultPath?.takeIf { it.isNotEmpty() }
            ?: Environment.getExternalStorageDirectory().path

        ViewCompat.requireViewById<RecyclerView>(view, R.id.rv_folder).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ExplorerHomeFragment.adapter
        }
        ViewCompat.requireViewById<TextView>(view, R.id.tv_up).setOnClickListener {
            // File.parent is null for the root "/", so up does nothing there.
            File(currentPath).parent?.let { openFolder(it) }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.tv_select).apply {
            // A null Input hides select, the same as showSelect being false.
            isVisible = input?.showSelect == true
            setOnClickListener {
                (requireActivity() as ExplorerActivity).finishWithPath(currentPath)
            }
        }
        // If the picked tree uri can't be resolved to a plain path, the folder shown stays as it
        // is.
        ViewCompat.requireViewById<TextView>(view, R.id.tv_grant).setOnClickListener {
            (requireActivity() as ExplorerActivity).openDocumentTree { uri ->
                ResolvedPath.DEFAULT.resolve(requireContext(), uri)?.resolvePath()?.let { openFolder(it) }
            }
        }
        ViewCompat.requireViewById<TextView>(view, R.id.tv_permitted).setOnClickListener {
            navigateTo(ExplorerPermittedPathFragment())
        }
        // A newly granted tree changes what the folder lists, so every change reloads it.
        MyApplication.tasksLiveData.observe(viewLifecycleOwner) {
            openFolder(currentPath)
        }
        openFolder(currentPath)
    }

    private fun openFolder(path: String) {
        currentPath = path
        // Keeping defaultPath current means a recreated fragment reopens the folder last shown.
        viewModel.input.value?.defaultPath = path
        view?.findViewById<TextView>(R.id.tv_path)?.text = path
        // The listing runs in the fragment's lifecycleScope, so it is cancelled when the fragment
        // is destroyed.
        lifecycleScope.launch {
            val list = withContext(Dispatchers.IO) {
                // The cast throws a ClassCastException if the repository is not a FileFactory.
                val factory = MyApplication.getRepositoryLazy().value as StorageFile.FileFactory
                // A null listing becomes an empty list, files are dropped, and names sort without
                // regard to case, so "beta" comes before "Cam".
                factory.createFile(path).listFiles().orEmpty()
                    .filter { !it.isFile() }
                    .sortedBy { it.getName().lowercase() }
            }
            // A later open replaces this result.
            if (path == currentPath) {
                folders = list
                // The whole list is replaced, so the entire adapter is refreshed.
                adapter.notifyDataSetChanged()
            }
        }
    }

    inner class FolderAdapter : RecyclerView.Adapter<FolderAdapter.FolderViewHolder>() {

        override fun getItemCount(): Int = folders.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderViewHolder {
            return FolderViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.explorer_home_fragment_rv_folder_item, parent, false)
            )
        }

        override fun onBindViewHolder(holder: FolderViewHolder, position: Int) {
            holder.nameText.text = folders[position].getName()
        }

        inner class FolderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val nameText: TextView = ViewCompat.requireViewById(itemView, R.id.tv_name)

            init {
                itemView.setOnClickListener {
                    // The position can be NO_POSITION (-1) or outside the list while rows change;
                    // getOrNull turns both into null and the tap is ignored.
                    val folder = folders.getOrNull(adapterPosition) ?: return@setOnClickListener
                    // The child path is built from the current path, so "/sdcard" plus "DCIM"
                    // opens "/sdcard/DCIM".
                    openFolder(File(currentPath, folder.getName()).path)
                }
            }
        }
    }
}
