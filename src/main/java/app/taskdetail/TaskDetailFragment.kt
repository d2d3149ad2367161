/*
 * Shows an editable form for one transfer task, looked up by its idTime or created fresh when
 * there is no id or no match, and writes most edits straight into that task object. onViewCreated
 * sets up the toolbar, then on a coroutine forces the lazy task off the main thread before
 * bindViews fills the widgets and reloadIgnoreList loads the ignore rules. Ignore rules are edited
 * in place in ignoreList by IgnoreAdapter rows, while rows taken out go to removedIgnores.
 * saveTask persists or deletes both lists together, finalises the task fields, then calls the
 * update listener.
 */
package app.taskdetail

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.text.Editable
import android.text.TextWatcher
import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import app.base.BaseFragment
import app.dialog.OkDialog
import app.dialog.YesNoDialog
import app.fragment.delegate.FragmentArgumentDelegates.argumentNullable
import app.transfer.task.TransferTask
import billing.BillingRegistry
import com.cytevel.autotransfer.main.explorer.ExplorerActivity
import com.cytevel.autotransfer.main.task.model.TransferItemIgnore
import com.cytevel.autotransfer.main.task.model.TransferMode
import kotlinx.android.synthetic.main.task_detail_fragment.*
import kotlinx.android.synthetic.main.task_detail_rule_fragment_lv_rule_item_lv_condition_item.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.cytevel.autotransfer.lite.R

@SuppressLint("SetTextI18n")
class TaskDetailFragment : BaseFragment() {
    companion object {
        /**
         * Only the task's idTime goes through the argumentNullable delegate, and it is null for a
         * new task; the listener is kept in an ordinary property of this instance.
         */
        fun newInstance(item: TransferTask?, onItemUpdatedListener: () -> Unit): TaskDetailFragment {
            val fragment = TaskDetailFragment()
            fragment.itemId = item?.idTime
            fragment.onItemUpdatedListener = onItemUpdatedListener
            return fragment
        }
    }

    private var itemId by argumentNullable<Long>()
    private var onItemUpdatedListener: (() -> Unit)? = null
    /**
     * The first read does the lookup and, on the create branch, sets isNewTask as a side effect,
     * so isNewTask is only meaningful after item has been read. The false initializer below runs
     * at construction, before this lazy block, so it never overwrites the true.
     */
    private val item: TransferTask by lazy {
        itemId?.let { TransferTask.findByIdTime(it) } ?: TransferTask.create().also {
            isNewTask = true
        }
    }
    private var isNewTask = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.task_detail_fragment, null)
    }

    /**
     * Reads ignoreList directly, so every change to that list must be followed by
     * notifyDataSetChanged.
     */
    private var ignoreAdapter = IgnoreAdapter()
    private val explorerHelper = ExplorerActivity.ExplorerLauncher(this)
    /**
     * Working copy of the task's ignore rules; nothing here is written to storage until saveTask
     * runs.
     */
    private val ignoreList: ArrayList<TransferItemIgnore> = ArrayList()
    /**
     * Rules taken out with a row's remove button wait here and are deleted only when the task is
     * saved; leaving without saving deletes none of them.
     */
    private val removedIgnores = ArrayList<TransferItemIgnore>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.apply {
            inflateMenu(R.menu.task_detail_menu)
            setOnMenuItemClickListener { menuItem ->
                when (menuItem.itemId) {
                    R.id.save -> {
                        validateAndSave()
                    }
                    R.id.delete -> {
                        YesNoDialog.showResId(requireContext(), R.string.delete_msg) {
                            if (it) {
                                lifecycleScope.launch {
                                    // Removal runs on the IO dispatcher, and the listener is then
                                    // invoked back on the coroutine's original context.
                                    withContext(Dispatchers.IO) { item.notifyRemoved() }
                                    onItemUpdatedListener?.invoke()
                                }
                            }
                        }
                    }
                    else -> {
                        // Hands other items to the base class but reports them as unhandled
                        // whatever that call returns.
                        onMenuItemClickSuper(menuItem)
                        return@setOnMenuItemClickListener false
                    }
                }
                // Reached only for save and delete, marking them as handled.
                true
            }
        }
        lifecycleScope.launch {
            showProgress()
            withContext(Dispatchers.IO) {
                // Evaluating item here forces the lazy lookup or creation on the IO dispatcher, so
                // bindViews afterwards reads an initialised task and a correct isNewTask.
                item
            }
            bindViews()
            reloadIgnoreList()
            hideProgress()
        }
    }

    private fun bindViews() {
        // Depends on isNewTask, which is only set once item has been initialised in onViewCreated.
        toolbar.menu.findItem(R.id.delete).isVisible = !isNewTask

        // Name
        et_name.setText(item.jobName)

        // Enable
        switch_task_status.isChecked = item.isStart

        // PathFrom
        ll_path_from.setOnClickListener {
            // A null result from the explorer keeps the old path, but the path views are still
            // refreshed.
            explorerHelper.launch(item.pathFrom) {
                if (it != null) {
                    item.pathFrom = it
                }
                updatePathView()
            }
        }
        iv_path_from_error.setOnClickListener {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_permission_cant_write_msg)
        }

        // PathTo
        ll_path_to.setOnClickListener {
            explorerHelper.launch(item.pathTo) {
                if (it != null) {
                    item.pathTo = it
                }
                updatePathView()
            }
        }
        iv_path_to_error.setOnClickListener {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_permission_cant_write_msg)
        }

        // Mode
        ll_mode.setOnClickListener {
            // The mode affects both the hash and skip-index rows and the keep-folder switch, so
            // both updaters run.
            TransferModeDialog.show(requireContext(), item.transferMode) {
                item.transferMode = it
                updateModeViews()
                updateKeepFolderVisibility()
            }
        }

        // Include sub-folder
        switch_include_folder.apply {
            isChecked = item.isIncludeSubDir
            setOnCheckedChangeListener { _, isChecked ->
                item.isIncludeSubDir = isChecked
                updateKeepFolderVisibility()
            }
        }

        // Keep sub-folder
        updateKeepFolderVisibility()
        // Visibility is set before the listener is attached and is recomputed whenever
        // include-subfolder or mode changes.
        switch_keep_folder.apply {
            isChecked = item.isKeepSubDir
            setOnCheckedChangeListener { buttonView, isChecked ->
                item.isKeepSubDir = isChecked
            }
        }

        // Overwrite
        switch_override.apply {
            isChecked = item.isOverride
            setOnCheckedChangeListener { buttonView, isChecked ->
                item.isOverride = isChecked
            }
        }

        // Hash check
        switch_md5.apply {
            isChecked = item.isEnableMd5
            setOnCheckedChangeListener { _, isChecked ->
                item.isEnableMd5 = isChecked
            }
        }

        // Skip index detect
        ll_skip_index_detect.setOnClickListener {
            // Toggling the switch fires its change listener, so the task is updated through that
            // listener instead of here.
            switch_skip_index_detect.toggle()
        }
        iv_skip_index_detect_help.setOnClickListener {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_switch_skip_index_detect_detail)
        }
        switch_skip_index_detect.apply {
            isChecked = item.isSkipIndexDetect
            setOnCheckedChangeListener { _, isChecked ->
                item.isSkipIndexDetect = isChecked
            }
        }

        // Show notification
        switch_notification.apply {
            isChecked = item.isShowNotification
            setOnCheckedChangeListener { _, isChecked ->
                item.isShowNotification = isChecked
                updateSeparateNotificationVisibility()

            }
        }
        // Sets the initial visibility; later changes come from the notification switch listener.
        updateSeparateNotificationVisibility()
        switch_notification_separate.apply {
            isChecked = item.isShowNotificationSeparate
            setOnCheckedChangeListener { _, isChecked ->
                item.isShowNotificationSeparate = isChecked
            }
        }

        // Need scan media
        switch_scan_media.apply {
            isChecked = item.isNeedScanMedia
            setOnCheckedChangeListener { _, isChecked ->
                item.isNeedScanMedia = isChecked
            }
        }
        // Delay
        ll_delay.setOnClickListener {
            DelayDialog.show(requireContext(), item.syncDelayTime) {
                item.syncDelayTime = it
                tv_delay.text = "" + item.syncDelayTime.toString()
            }
        }
        iv_delay_help.setOnClickListener {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_tv_delay_detail)
        }
        tv_delay.text = "" + item.syncDelayTime.toString()

        // Filter mode
        val adapter = ArrayAdapter.createFromResource(
            requireContext(), R.array.transfer_detail_fragment_ignore_title,
            R.layout.task_detail_fragment_spinner_blacklist_dropdown_item
        )
        adapter.setDropDownViewResource(R.layout.task_detail_fragment_spinner_blacklist_dropdown_item)
        spin_is_blacklist_mode.apply {
            this.adapter = adapter
            // Index 0 means default-allow and index 1 means not, so isRuleIsDefaultAllow false
            // selects 1 and true selects 0, matching the listener's position == 0.
            setSelection(if (item.isRuleIsDefaultAllow.not()) 1 else 0)
            onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                    item.isRuleIsDefaultAllow = (position == 0)
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            }
        }

        // Add ignore
        tv_add_ignore.setOnClickListener {
            // Without premium, a rule can only be added while the list is empty: size 0 adds a
            // row, size 1 opens the billing dialog. Rules loaded from storage count toward this
            // too.
            if (BillingRegistry.instance.isPremium() || ignoreList.size < 1) {
                // The new rule is tied to the task's idTime and becomes visible through the
                // adapter refresh.
                ignoreList.add(TransferItemIgnore(item.idTime))
                ignoreAdapter.notifyDataSetChanged()
                // Posting lets the list lay out the new row before the content scrolls down to
                // reveal it.
                sv_content.post {
                    sv_content.smoothScrollBy(0, 10000)
                }
            } else {
                showBillingDialog()
            }
        }

        // Ignore list
        lv_ignore.apply {
            this.adapter = ignoreAdapter
        }

        updatePathView()
        updateModeViews()
    }

    private fun updateKeepFolderVisibility() {
        // For example, include-subfolder on with MOVE shows the switch, while the same setting
        // with COPY hides it.
        val visible = (item.isIncludeSubDir && item.transferMode == TransferMode.MOVE)
        switch_keep_folder.visibility = if (visible) View.VISIBLE else View.GONE
    }

    private fun updateSeparateNotificationVisibility() {
        val visible = item.isShowNotification
        switch_notification_separate.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Replaces the working list with the rules stored for the task's idTime, discarding any
     * unsaved local edits.
     */
    private fun reloadIgnoreList() {
        ignoreList.run {
            clear()
            addAll(TransferItemIgnore.Companion.findByItemId(item.idTime))
            ignoreAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Defaults are reset first so each branch only changes what differs: COPY also shows the
     * skip-index row, and MOVE or any unlisted mode hides the hash switch.
     */
    private fun updateModeViews() {
        val mode = item.transferMode
        switch_md5.visibility = View.VISIBLE
        ll_skip_index_detect.visibility = View.GONE

        when (mode) {
            TransferMode.COPY -> {
                tv_mode.setText(R.string.transfer_detail_fragment_mode_dialog_rb_copy_label)
                ll_skip_index_detect.visibility = View.VISIBLE
            }
            TransferMode.SYNC_ONE -> {
                tv_mode.setText(R.string.transfer_detail_fragment_mode_dialog_rb_sync_one_label)
            }
            TransferMode.SYNC_TWO -> {
                tv_mode.setText(R.string.transfer_detail_fragment_mode_dialog_rb_sync_two_label)
            }
            else -> {
                tv_mode.setText(R.string.transfer_detail_fragment_mode_dialog_rb_move_label)
                switch_md5.visibility = View.GONE
            }
        }
    }

    private fun updatePathView() {
        tv_path_from.text = item.pathFrom
        // The error icon is hidden first, and it only reappears when a file exists and canWrite
        // reports false.
        iv_path_from_error.visibility = View.GONE
        item.fromFile?.let { file ->
            lifecycleScope.launch {
                if (file.canWrite().not()) {
                    iv_path_from_error.visibility = View.VISIBLE
                }
            }
        }

        tv_path_to.text = item.pathTo
        iv_path_to_error.visibility = View.GONE
        item.toFile?.let { file ->
            lifecycleScope.launch {
                if (file.canWrite().not()) {
                    iv_path_to_error.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Checks run in order, and the first failure shows its dialog and stops the save. The
     * same-path check compares the two paths with equals.
     */
    private fun validateAndSave() {
        if (et_name.text.toString().isEmpty()) {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_et_name_error)
            return
        }
        if (item.pathFrom == null) {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_tv_path_from_error)
            return
        }
        if (item.pathTo == null) {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_tv_path_to_error)
            return
        }
        if (item.pathFrom == item.pathTo) {
            OkDialog.showResId(requireContext(), R.string.transfer_detail_fragment_tv_path_from_to_error)
            return
        }
        // The enabled state is copied only here, because the status switch has no change listener.
        item.isStart = switch_task_status.isChecked
        saveTask()
    }

    /**
     * Persistence runs on the IO dispatcher behind the progress indicator, and the listener fires
     * only after all of it finishes.
     */
    private fun saveTask() {
        lifecycleScope.launch {
            showProgress()
            withContext(Dispatchers.IO) {
                ignoreList.forEach {
                    // Rows whose filename is empty are deleted rather than saved, so a blank row
                    // added and never filled in is not kept.
                    if (it.filename.isEmpty()) {
                        it.delete()
                    } else {
                        it.save()
                    }
                }
                removedIgnores.forEach { it.delete() }
                item.run {
                    jobName = et_name.text.toString()
                    // Passes whether the task was newly created.
                    setRunning(isNewTask)
                    isPending = true
                }
            }
            onItemUpdatedListener?.invoke()
            hideProgress()
        }
    }

    /**
     * Gives the menu lambda a way to reach the base class's options handling.
     */
    private fun onMenuItemClickSuper(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    /**
     * Each getView inflates a fresh row and ignores convertView, so its listeners are always bound
     * to a new view. getItemId returns 0 for every row.
     */
    inner class IgnoreAdapter : BaseAdapter() {
        override fun getCount(): Int = ignoreList.count()
        override fun getItem(position: Int) = ignoreList[position]
        override fun getItemId(position: Int): Long = 0
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            return LayoutInflater.from(context)
                .inflate(R.layout.task_detail_rule_fragment_lv_rule_item_lv_condition_item, null)
                .apply itemView@{
                    // All edits in this row write directly into this TransferItemIgnore object in
                    // ignoreList.
                    val ignore = ignoreList[position]

                    val adapter = ArrayAdapter.createFromResource(
                        requireContext(), R.array.transfer_detail_fragment_lv_ignore_item_spin_item,
                        R.layout.simple_spinner_dropdown_item
                    )
                    adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item)
                    spin_cond.apply {
                        this.adapter = adapter
                        // cond is used as a spinner index, so it has to fall within the string
                        // array's range.
                        setSelection(ignore.cond)
                        onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                                ignore.cond = position
                            }

                            override fun onNothingSelected(parent: AdapterView<*>) {
                            }
                        }
                    }

                    et_name.apply {
                        setText(ignore.filename)
                        addTextChangedListener(object : TextWatcher {
                            override fun afterTextChanged(s: Editable) {
                                // Inside the TextWatcher, this refers to the watcher, so the
                                // itemView label picks this row's et_name rather than the
                                // fragment's name field.
                                ignore.filename = this@itemView.et_name.text.toString()
                            }

                            override fun beforeTextChanged(
                                s: CharSequence, start: Int, count: Int, after: Int
                            ) {
                            }

                            override fun onTextChanged(
                                s: CharSequence, start: Int, before: Int, count: Int
                            ) {
                            }
                        })
                    }

                    iv_remove.setOnClickListener {
                        // The position captured when the row was built is used here.
                        // notifyDataSetChanged rebuilds every row, so later rows get their new
                        // positions.
                        val removedIgnore = ignoreList.removeAt(position)
                        removedIgnores.add(removedIgnore)
                        notifyDataSetChanged()
                    }
                }
        }
    }
}
