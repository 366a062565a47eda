/*
 * Lays out a three-item vertical list with SpaceItemDecoration at a fixed screen density and reads
 * the insets the layout manager recorded for the first and last child. The expected values pin the
 * decoration's rule: space below every item, space above only the first.
 */
package com.solvotor.shortvideo.greathit

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class SpaceItemDecorationTest {
    @Test
    @Config(qualifiers = "420dpi")
    fun everyItemGetsSpaceBelowAndOnlyTheFirstAbove() {
        val context = RuntimeEnvironment.getApplication()
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.addItemDecoration(SpaceItemDecoration())
        // Three small text items fit easily in 1920 pixels, so all three are laid out as children
        // 0 to 2.
        list.adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context)) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "item $position"
            }

            override fun getItemCount() = 3
        }

        // Without measure and layout the list has no children and getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)

        // 20dp at 420dpi (density 2.625) is 52.5 pixels, rounded to 53
        val manager = list.layoutManager!!
        assertEquals(53, manager.getTopDecorationHeight(list.getChildAt(0)))
        assertEquals(53, manager.getBottomDecorationHeight(list.getChildAt(0)))
        // Child 2 is the last item; its zero top inset stands for every item after the first,
        // though child 1 is not checked.
        assertEquals(0, manager.getTopDecorationHeight(list.getChildAt(2)))
        assertEquals(53, manager.getBottomDecorationHeight(list.getChildAt(2)))
    }
}
