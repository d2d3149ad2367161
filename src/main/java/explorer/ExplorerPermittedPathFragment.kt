/*
 * Shows the folder URIs the app holds as a list of readable paths, marks each one it can no longer
 * reach with an error icon, and lets the user remove entries one at a time or all unreachable ones
 * at once. The view model turns MyApplication.uris into UriPath rows on the IO dispatcher and
 * posts them to paths. The adapter reads that LiveData on every count and bind, so each posted
 * list is redrawn in full. Removals go through deleteUri to MyApplication.uriDao and never edit
 * paths directly; the shown list changes only when refreshList runs again, as it does on each
 * tasksLiveData change.
 */
package explorer

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.dialog.OkDialog
import app.dialog.YesNoDialog
import app.storage.ResolvedPath
import app.storage.transfer.DocumentFileLookup
import app.base.BaseFragment
import com.cytevel.autotransfer.MyApplication
import com.cytevel.autotransfer.main.common.view.LoadingView
import app.widget.ItemSpacingDecoration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cytevel.autotransfer.lite.R

class ExplorerPermittedPathFragment : BaseFragment() {

    private val adapter: PathAdapter by lazy { PathAdapter() }
    /**
     * Scoped to this fragment, so loaded and paths outlive a recreated view.
     */
    private val viewModel: PermittedPathViewModel by viewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.explorer_permitted_path_fragment, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The toolbar must exist in the layout; the non-null assertion throws otherwise.
        requireView().findViewById<Toolbar>(R.id.toolbar)!!.apply {
            inflateMenu(R.menu.explorer_permitted_path_menu)
            setOnMenuItemClickListener { item ->
                when (item.itemId) {
                    R.id.info -> {
                        OkDialog.showResId(
                            requireContext(),
                            R.string.explorer_permitted_path_fragment_information
                        )
                    }

                    else -> {
                        super.onOptionsItemSelected(item)
                        // Any item other than info is reported as unhandled by returning false.
                        return@setOnMenuItemClickListener false
                    }
                }
                true
            }
        }
        setupObservers()
        // Observers are set up first, so the adapter is attached before any list can arrive.
        loadIfNotLoaded()
    }

    private fun loadIfNotLoaded() {
        // loaded is set as soon as the load is launched, not when it finishes, because refreshList
        // returns before its work is done.
        if (!viewModel.loaded) {
            refreshList()
            viewModel.loaded = true
        }
    }

    private fun setupObservers() {
        requireView().findViewById<LoadingView>(R.id.loading_view)!!.loadingState.observe(viewLifecycleOwner) { loading ->
            requireView().findViewById<LoadingView>(R.id.loading_view)?.isVisible = loading
        }

        // Reloads on every change to MyApplication.tasksLiveData, so the shown paths follow the
        // granted folders.
        MyApplication.tasksLiveData.observe(viewLifecycleOwner) {
            refreshList()
        }
        requireView().findViewById<RecyclerView>(R.id.rv_path)!!.adapter = adapter
        requireView().findViewById<RecyclerView>(R.id.rv_path)!!.addItemDecoration(
            ItemSpacingDecoration(requireContext(), RecyclerView.VERTICAL, 1.0f)
        )

        viewModel.paths.observe(viewLifecycleOwner) {
            // A full refresh is used because the adapter has no copy of its own to compare
            // against.
            adapter.notifyDataSetChanged()
        }

        requireView().findViewById<TextView>(R.id.tv_clear_invalid_path)!!.setOnClickListener {
            clearInvalidPath()
        }
    }

    private fun refreshList() {
        // The view and context are taken before the work starts: it may end after they are gone.
        val loadingView = requireView().findViewById<LoadingView>(R.id.loading_view)
        val context = requireContext()
        lifecycleScope.launch {
            loadingView?.show()
            // loadPaths uses postValue, which may be called from this background thread.
            withContext(Dispatchers.IO) {
                viewModel.loadPaths(context)
            }
            loadingView?.hide()
        }
    }

    // Removes every permitted path whose URI can no longer be accessed.
    private fun clearInvalidPath() {
        val loadingView = requireView().findViewById<LoadingView>(R.id.loading_view)
        lifecycleScope.launch {
            loadingView?.show()
            withContext(Dispatchers.IO) {
                // With no list loaded yet, nothing is removed and the loading view is still
                // hidden.
                val paths = viewModel.paths.value ?: return@withContext
                // Example: with three paths where only the second is unreachable, deleteUri runs
                // once, for the second.
                for (path in paths) {
                    if (!isUriAccessible(path.uri)) {
                        deleteUri(path.uri)
                    }
                }
            }
            loadingView?.hide()
        }
    }

    private fun isUriAccessible(uri: String): Boolean {
        // A URI counts as accessible when DocumentFileLookup finds its tree document. The app
        // context serves even after this screen is left while a check runs on the IO dispatcher.
        return DocumentFileLookup.getDocument(MyApplication.getAppContext(), Uri.parse(uri), true) != null
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    inner class PathAdapter : RecyclerView.Adapter<PathAdapter.PathViewHolder>() {

        /**
         * Re-read on each access, so count and bind always see the latest posted list.
         */
        val pathList: List<UriPath>
            get() = viewModel.paths.value ?: listOf()

        override fun getItemCount(): Int {
            return pathList.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PathViewHolder {
            return PathViewHolder(
                LayoutInflater.from(context).inflate(
                    R.layout.explorer_permitted_path_fragment_rv_path_item,
                    parent,
                    false
                )
            )
        }

        override fun onBindViewHolder(holder: PathViewHolder, position: Int) {
            // A position past the end of the current list leaves the row as it was.
            val drivePath = pathList.getOrNull(position) ?: return
            holder.pathText.text = drivePath.path
            // INVISIBLE rather than GONE keeps the row layout the same whether or not the icon
            // shows.
            lifecycleScope.launch {
                holder.errorIcon.visibility =
                    if (isUriAccessible(drivePath.uri)) View.INVISIBLE else View.VISIBLE
            }
        }

        inner class PathViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val pathText: TextView = itemView.findViewById<TextView>(R.id.tv_path)!!
            val errorIcon: ImageView = itemView.findViewById<ImageView>(R.id.iv_error)!!

            /**
             * Tapping the row or the error icon both ask for confirmation, each with its own
             * message, and delete only on yes.
             */
            init {
                itemView.setOnClickListener {
                    YesNoDialog.showResId(requireContext(), R.string.delete_msg) {
                        if (it) deleteItem()
                    }
                }
                errorIcon.setOnClickListener {
                    YesNoDialog.showResId(
                        requireContext(),
                        R.string.explorer_permitted_path_fragment_iv_error
                    ) {
                        if (it) deleteItem()
                    }
                }
            }

            fun deleteItem() {
                // The position is read when the user confirms, so it follows the row's place in
                // the current list.
                val path = pathList[adapterPosition]
                val loadingView = requireView().findViewById<LoadingView>(R.id.loading_view)
                lifecycleScope.launch {
                    loadingView?.show()
                    // deleteUri switches to the IO dispatcher itself, so the loading view is shown
                    // and hidden on the main thread around it.
                    deleteUri(path.uri)
                    loadingView?.hide()
                }
            }

        }
    }

    private suspend fun deleteUri(uri: String) {
        withContext(Dispatchers.IO) {
            // A URI with no matching row leaves the database untouched; only the first match is
            // deleted.
            val permittedUri = MyApplication.tasksLiveData.value.orEmpty().find {
                it.uri == uri
            } ?: return@withContext
            MyApplication.uriDao.delete(permittedUri)
        }
    }

    /**
     * Pairs the raw URI string, used to find the matching row in deleteUri, with the path shown to
     * the user.
     */
    data class UriPath(
        val uri: String,
        val path: String,
    )

    class PermittedPathViewModel(state: SavedStateHandle) : ViewModel() {
        /**
         * Kept in memory only, so a new view model loads again.
         */
        var loaded = false
        val paths = MutableLiveData<List<UriPath>>()
        fun loadPaths(context: Context) {
            // mapNotNull drops each URI that ResolvedPath cannot resolve to a path. For example,
            // three stored URIs with one unresolvable give two rows.
            paths.postValue(MyApplication.uris.mapNotNull {
                val resolved = ResolvedPath.DEFAULT.resolve(context, Uri.parse(it))?.resolvePath()
                    ?: return@mapNotNull null
                UriPath(it, resolved)
            })
        }
    }
}
