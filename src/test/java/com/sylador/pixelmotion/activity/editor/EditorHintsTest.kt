/*
 * Checks two parts of the editor's first screen under Robolectric. One is the hint overlay, which
 * leads to a zoom tooltip on the first start only. The other is the memory-info line, which a
 * stored preference controls. Each test opens the same project twice, so the second activity sees
 * the state the first one left.
 */
package com.sylador.pixelmotion.activity.editor

import android.view.View
import android.view.ViewGroup
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.app
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.createProject
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.idleFor
import com.sylador.pixelmotion.activity.editor.EditorTestSupport.openEditor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import tooltip.TooltipOverlay

/** The first-run hint with its zoom tooltip, and the memory-info line. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorHintsTest {
    /**
     * A TooltipOverlay is looked for only among the direct children of the window's root view;
     * null means no tooltip is shown.
     */
    private fun tooltip(activity: EditorActivity): TooltipOverlay? {
        val root = activity.window.decorView.rootView as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<TooltipOverlay>().firstOrNull()
    }

    @Test
    fun hintThenZoomTooltipOnlyOnTheFirstStart() {
        val project = createProject("Hint", 4, 4)
        val first = openEditor(project.guid).get()
        assertEquals(View.VISIBLE, first.vb.hintOverlay.visibility)
        first.vb.hintOverlay.performClick()
        idleFor(500)
        assertEquals(View.GONE, first.vb.hintOverlay.visibility)
        val overlay = tooltip(first)
        assertNotNull("zoom tooltip after the hint", overlay)
        assertTrue(overlay!!.getChildAt(0).let { it is android.widget.TextView && it.text == first.getString(com.sylador.pixelmotion.R.string.hint_zoom) })
        val (tool, tip) = listOf(EditorActivity.getPaintInstrumentsPanelOf(first).getChildAt(0), overlay.getChildAt(0))
        // Both positions are in window coordinates, so the check means the tooltip lies wholly
        // between the window's top and the top of the first tool in the paint instruments panel.
        val (toolAt, tipAt) = listOf(tool, tip).map { v -> IntArray(2).also { v.getLocationInWindow(it) } }
        assertTrue("the tooltip shows over the first tool", tip.height > 0 && tipAt[1] >= 0 && tipAt[1] + tip.height <= toolAt[1])
        overlay.performClick()
        idleFor(500)
        assertNull("a tap dismisses it", tooltip(first))

        // Opening the same project again must find the hint already seen: no overlay and, after
        // the same 500 ms wait, no tooltip.
        val second = openEditor(project.guid).get()
        assertEquals(View.GONE, second.vb.hintOverlay.visibility)
        idleFor(500)
        assertNull(tooltip(second))
    }

    @Test
    fun memoryInfoFollowsTheSetting() {
        val project = createProject("Memory", 4, 4)
        // commit() writes the flag before the editor is built, so the activity reads the new
        // value.
        app.getSharedPreferences("settings_pref", 0).edit().putBoolean("SHOW_MEMORY_INFO", true).commit()
        val on = openEditor(project.guid).get()
        assertEquals(View.VISIBLE, on.vb.tvMemoryInfo.visibility)
        assertTrue(on.vb.tvMemoryInfo.text.toString(), on.vb.tvMemoryInfo.text.contains("B"))

        app.getSharedPreferences("settings_pref", 0).edit().putBoolean("SHOW_MEMORY_INFO", false).commit()
        val off = openEditor(project.guid).get()
        assertEquals(View.GONE, off.vb.tvMemoryInfo.visibility)
        assertFalse(off.vb.tvMemoryInfo.text.isNotEmpty())
    }
}
