/*
 * Checks the generated binding for the genre pill layout. The layout's root view is itself the
 * tvGenrePill TextView, so root and field are the same object whether the view is inflated or an
 * existing TextView is bound.
 */
package com.obtelin.app.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ItemGenrePillBindingTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun inflateGivesThePillAsRootAndField() {
        val binding = ItemGenrePillBinding.inflate(LayoutInflater.from(context))
        assertSame(binding.root, binding.tvGenrePill)
        val text = TextView(context)
        assertSame(text, ItemGenrePillBinding.bind(text).tvGenrePill)
    }

    @Test
    fun inflateWithAttachAddsThePillToTheParent() {
        val parent = FrameLayout(context)
        // With attachToRoot true the pill is added to parent, so the parent's only child is
        // expected to be the binding's root.
        val binding = ItemGenrePillBinding.inflate(LayoutInflater.from(context), parent, true)
        assertEquals(1, parent.childCount)
        assertSame(binding.root, parent.getChildAt(0))
    }
}
