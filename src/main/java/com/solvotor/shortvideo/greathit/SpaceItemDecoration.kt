/*
 * Adds a 20 dp gap below every RecyclerView item and another above only the item at layout
 * position 0, so the list gets even spacing with no doubled gaps.
 */
package com.solvotor.shortvideo.greathit

import android.content.res.Resources
import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.RecyclerView

class SpaceItemDecoration : RecyclerView.ItemDecoration() {
    private val spacing = dpToPx(20f)

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        outRect.bottom = spacing
        if (parent.getChildLayoutPosition(view) == 0) {
            outRect.top = spacing
        }
    }

    fun dpToPx(dp: Float): Int {
        val scale = Resources.getSystem().displayMetrics.density
        // Adding 0.5 before truncating rounds to the nearest pixel; for example, 20 dp at density
        // 2.625 gives 52.5 + 0.5 = 53 px.
        return (dp * scale + 0.5f).toInt()
    }

}
