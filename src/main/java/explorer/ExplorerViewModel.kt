package explorer

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import app.fragment.delegate.SavedStateDelegates
import com.cytevel.autotransfer.main.explorer.ExplorerActivity

/**
 * Activity-scoped state of ExplorerActivity: the Input it was started with (null when opened
 * without one). The Input lives in the SavedStateHandle, so it outlives recreation; the home
 * fragment keeps its defaultPath at the folder shown.
 */
class ExplorerViewModel(state: SavedStateHandle) : ViewModel() {

    val input: MutableLiveData<ExplorerActivity.Input> by SavedStateDelegates.savedStateLiveData(state)

    fun setInput(input: ExplorerActivity.Input) {
        this.input.value = input
    }
}
