/*
 * Shows the saved transfer tasks as a list in which each task can be switched on or off, run,
 * expanded or opened for editing, and new tasks can be added, with only one allowed unless
 * premium. loadItems reads TransferTask.getAll on a worker thread, replaces items on the UI thread
 * and notifies TaskAdapter, which builds every row straight from items. The list reloads when the
 * view is created, when the fragment is shown again and when premium status turns false.
 * setupViews must run before any add or edit click, because it assigns the lateinit
 * onItemUpdatedListener that detail screens receive.
 */
package app.taskdetail

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.dialog.YesNoDialog
import app.media.TaskUtil
import app.media.WatchRegistry
import app.transfer.task.TransferTask
import app.ui.SettingFragment
import billing.BillingRegistry
import billing.BillingUtil
import com.cytevel.autotransfer.BootActivity
import com.cytevel.autotransfer.main.common.model.MessageToUser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cytevel.autotransfer.lite.R
import kotlin.concurrent.thread

class TaskListFragment : BaseFragment() {
    companion object {
        fun createInstance(): TaskListFragment {
            return TaskListFragment()
        }
    }

    /**
     * Assigned in setupViews and handed to every TaskDetailFragment. It restarts services and
     * returns to this list, and reading it before setupViews throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onItemUpdatedListener : () -> Unit
    private val lock = Any()
    private val adapter : TaskAdapter = TaskAdapter()
    /**
     * Only replaced inside the UI-thread block of loadItems, and the adapter, expand-all and add
     * checks all read it directly.
     */
    private val items : ArrayList<TransferTask> = ArrayList()

    private fun onAddClicked() {
        // Free users may add only into an empty list: with 0 tasks the detail screen opens, and
        // with 1 or more the premium dialog appears instead.
        if (BillingRegistry.isPremium() || items.size < 1) {
            navigateTo(TaskDetailFragment.newInstance(null, onItemUpdatedListener))
        } else {
            showPremiumDialog()
        }
    }

    private fun refreshItems() {
        loadItems()
    }

    private fun setupViews() {
        // On API 26 and up the prompt appears once. It is marked shown after either answer, and
        // only "yes" opens the settings page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !MessageToUser.isAllowBgMessageShown()) {
            YesNoDialog.showResId(requireContext(), R.string.transfer_list_fragment_show_allow_bg_msg) {
                if (it) {
                    // The "package:" scheme with this package name targets this app's own details
                    // page in system settings.
                    val uri: Uri = Uri.parse("package:" + requireContext().packageName)
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri)
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    startActivity(intent)
                }
                MessageToUser.markAllowBgMessageShown()
            }
        }

        onItemUpdatedListener = {
            BootActivity.restartServices(requireContext())
            navigateBack()
        }

        requireView().findViewById<LinearLayout>(R.id.llExpandAll)!!.setOnClickListener {
            // Starts a move for every task currently loaded, with the same true flag the row's run
            // icon uses.
            items.forEach {
                TaskUtil.startMove(it.idTime, true)
            }
        }

        requireView().findViewById<ListView>(R.id.lvDetail)!!.apply {
            adapter = this@TaskListFragment.adapter
            // When the adapter count is 0 the ListView shows tvEmpty instead, and tapping it acts
            // like the add button.
            emptyView = requireView().findViewById<TextView>(R.id.tvEmpty)
        }

        requireView().findViewById<TextView>(R.id.tvEmpty)!!.setOnClickListener {
            onAddClicked()
        }
    }

    private fun loadItems() {
        // The load runs off the main thread; the list the adapter reads is replaced on the main
        // thread. The lock keeps overlapping reloads (show, premium change, initial refresh) in
        // order.
        thread {
            synchronized(lock) {
                val loaded = TransferTask.getAll()
                // If the fragment is detached, activity is null and the loaded result is dropped.
                activity?.runOnUiThread {
                    items.clear()
                    items.addAll(loaded)
                    // The expand-all row needs at least two tasks: 1 task gives GONE, 2 give
                    // VISIBLE.
                    view?.findViewById<LinearLayout>(R.id.llExpandAll)?.visibility = if (items.size > 1)
                            View.VISIBLE else View.GONE
                    adapter.notifyDataSetChanged()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar)!!.apply {
            inflateMenu(R.menu.transfer_list_menu)
            // Add and settings return true, so they count as handled.
            setOnMenuItemClickListener {
                when (it.itemId) {
                    R.id.add -> onAddClicked()
                    R.id.setting -> navigateTo(SettingFragment.newInstance())
                    else -> {
                        // The result of the default handling is ignored; unknown items are reported as unhandled
                        super.onOptionsItemSelected(it)
                        return@setOnMenuItemClickListener false
                    }
                }
                return@setOnMenuItemClickListener true
            }
        }

        // Tied to viewLifecycleOwner, so it stops at onDestroyView. Only a false status reloads,
        // so a free user sees the list again after leaving premium.
        BillingUtil.premiumStatus.observe(viewLifecycleOwner, {
            if (!it) {
                loadItems()
            }
        })

        setupViews()
        refreshItems()

        // After the list is set up, a pending schedule change sends the user straight to settings.
        if (SettingFragment.isPendingScheduleChange()) {
            navigateTo(SettingFragment.newInstance())
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflated without a parent, so layout attributes on the XML root are not applied.
        return inflater.inflate(R.layout.task_list_fragment, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Show/hide transactions do not recreate the view, so the list is reloaded here each time
        // it becomes visible again.
        if (!hidden) {
            loadItems()
        }
    }

    inner class TaskAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): Any {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            // Every row reports id 0, since the adapter does not declare stable ids.
            return 0
        }

        inner class RunClickListener(
            private val task: TransferTask
        ) : View.OnClickListener {
            override fun onClick(v: View?) {
                TaskUtil.startMove(task.idTime, true)
            }
        }

        inner class RenewClickListener(
                private val task: TransferTask
        ) : View.OnClickListener {
            /**
             * Runs on a worker thread: the detail fragment is built there, and only hiding the
             * indicator and navigating are posted to the UI thread.
             */
            inner class RenewAction : () -> Unit {
                override fun invoke() {
                    showRenewing()
                    val detail = TaskDetailFragment.newInstance(task, onItemUpdatedListener)
                    activity?.runOnUiThread {
                        hideRenewing()
                        navigateTo(detail)
                    }
                }
            }

            override fun onClick(v: View?) {
                thread(block = RenewAction())
            }
        }

        /**
         * convertView is ignored, so every call inflates a new row and binds all its listeners
         * again.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = LayoutInflater.from(context)
                .inflate(R.layout.task_list_fragment_lv_item, null).apply building@{
                    val g = items[position]
                    // Paths are rendered as HTML, and a null path shows the "unknown" string
                    // instead.
                    findViewById<TextView>(R.id.tvPathFrom)!!.text = Html.fromHtml(g.pathFrom ?: getString(R.string.transfer_detail_fragment_tv_path_unknown))
                    findViewById<TextView>(R.id.tvPathTo)!!.text = Html.fromHtml(g.pathTo ?: getString(R.string.transfer_detail_fragment_tv_path_unknown))

                    findViewById<ImageView>(R.id.ivExpand)!!.apply {
                        isSelected = g.isShowDetail
                    }.setOnClickListener {
                        // Runs on the main thread: it flips the detail flag, clears the running
                        // state on IO, then redraws so llDetail follows the new flag.
                        this@TaskListFragment.lifecycleScope.launch {
                            g.isShowDetail = !g.isShowDetail
                            withContext(Dispatchers.IO) {
                                g.setRunning(false)
                            }
                            this@TaskAdapter.notifyDataSetChanged()
                        }
                    }
                    findViewById<LinearLayout>(R.id.llDetail)!!.visibility = if (g.isShowDetail) View.VISIBLE else View.GONE

                    findViewById<Switch>(R.id.switchName)!!.apply {
                        text = g.jobName
                        isChecked = g.isStart
                    }.setOnCheckedChangeListener { _, isChecked ->
                        // Taken here, while attached: the IO work may end after the screen is left.
                        val context = requireContext()
                        // Saves the on/off state, clears running, marks the task pending, then
                        // restarts services so they take up the change.
                        this@TaskListFragment.lifecycleScope.launch(Dispatchers.IO) {
                            g.isStart = isChecked
                            g.setRunning(false)
                            g.setPending(true)
                            BootActivity.restartServices(context)
                        }
                    }

                    findViewById<ImageView>(R.id.ivRenew)!!.apply {
                        // Keeps the run icon in step with the task: it is selected while not
                        // doing. The update is posted to the UI thread because the callback thread
                        // is not fixed here.
                        val lv = object : WatchRegistry.WatchListener {
                            override fun onChanged(b: Boolean) {
                                activity?.runOnUiThread {
                                    this@building.findViewById<ImageView>(R.id.ivRenew)!!.isSelected = !b
                                }
                            }
                        }

                        // Initial state uses the same rule as the listener, where selected means
                        // the task is not doing.
                        isSelected = !g.isDoing
                        g.addListener(lv)
                        setOnClickListener(RunClickListener(g))
                    }

                    // The renew text opens the edit screen for this task, while the ivRenew icon
                    // above starts a move.
                    findViewById<TextView>(R.id.tvRenew)!!.setOnClickListener(RenewClickListener(g))
        }

    }
}
