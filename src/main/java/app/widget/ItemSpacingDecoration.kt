package app.widget

import android.content.Context
import android.graphics.Rect
import android.util.TypedValue
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Spacing of [dp] between the items of a list, along [orientation] (RecyclerView.VERTICAL or
 * HORIZONTAL); none before the first item.
 */
class ItemSpacingDecoration(context: Context, private val orientation: Int, dp: Float) :
    RecyclerView.ItemDecoration() {

    private val spacing = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, dp, context.resources.displayMetrics
    ).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) <= 0) return
        if (orientation == RecyclerView.VERTICAL) outRect.top = spacing else outRect.left = spacing
    }
}
