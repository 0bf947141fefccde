/*
 * Drives MainActivity under Robolectric through its three pages (per kilo, per piece and calories)
 * by filling fields or clicking the on-screen keypad, then reading the computed results. JUnit
 * makes a new instance for each test, so every test starts with its own freshly set-up activity
 * and no leftover field contents. Clicks and tab selections are followed by draining the main
 * looper, so work the activity posts in response has finished before anything is checked. Expected
 * values are whole numbers: for example, 250 over 300 gives 833, and 10 over 4 pieces gives 3.
 */
package com.ixbetro.kiloprice

import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // Android gives a shown window focus; without it the keys sent through the input connection are dropped.
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup().windowFocusChanged(true)
    /**
     * Read through the controller each time, because recreate() replaces the activity with a new
     * instance.
     */
    private val activity get() = controller.get()

    private fun field(id: Int) = activity.findViewById<EditText>(id)

    private fun fill(vararg values: Pair<Int, String>) = values.forEach { (id, text) -> field(id).setText(text) }

    /**
     * Result views show a label before ": ", and only the part after it is compared, which is
     * either a number or "?".
     */
    private fun result(id: Int) = activity.findViewById<TextView>(id).text.toString().substringAfter(": ")

    /**
     * Idling after each click lets that key's posted work finish before the next key is pressed.
     */
    private fun press(vararg keys: Int) = keys.forEach {
        activity.findViewById<TextView>(it).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun showPage(position: Int) {
        activity.findViewById<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun assertFocused(id: Int) {
        assertTrue(activity.resources.getResourceEntryName(id) + " has focus", field(id).hasFocus())
        // Focus must come with the cursor at the end of the text, so that typed digits append
        // rather than insert.
        assertEquals(field(id).text.length, field(id).selectionStart)
    }

    @Test
    fun pricePerKilo() {
        fill(R.id.kg_item_price to "250", R.id.kg_item_weight to "300")
        // 250 * 1000 / 300 = 833.33, which is shown as 833.
        assertEquals("833", result(R.id.kg_result))
    }

    @Test
    fun perPiece() {
        showPage(1)
        fill(R.id.piece_item_price to "10", R.id.piece_item_weight to "300", R.id.piece_pieces_count to "4")
        // 10 / 4 = 2.5 is shown as 3, so halves round up, while the weight is 300 / 4 = 75.
        assertEquals("3", result(R.id.piece_result_price))
        assertEquals("75", result(R.id.piece_result_weight))
    }

    @Test
    fun calories() {
        showPage(2)
        fill(R.id.cals_item_weight to "200", R.id.cals_cals to "50", R.id.cals_pieces_count to "4")
        // These numbers fit calories given per 100 of weight: 200 * 50 / 100 = 100, then 100 / 4 =
        // 25 and 200 / 4 = 50.
        assertEquals("100", result(R.id.cals_result_whole_cals))
        assertEquals("25", result(R.id.cals_result_piece_cals))
        assertEquals("50", result(R.id.cals_result_weight))
    }

    @Test
    fun emptyZeroOrUnparsableDivisorGivesQuestionMark() {
        assertEquals("?", result(R.id.kg_result))
        fill(R.id.kg_item_price to "250", R.id.kg_item_weight to "0")
        assertEquals("?", result(R.id.kg_result))
        fill(R.id.kg_item_weight to ".")
        assertEquals("?", result(R.id.kg_result))
        fill(R.id.kg_item_price to ".", R.id.kg_item_weight to "500")
        // An unparsable dividend counts as zero, while an unparsable divisor gives "?".
        assertEquals("0", result(R.id.kg_result))

        showPage(1)
        fill(R.id.piece_item_price to "10", R.id.piece_item_weight to "300", R.id.piece_pieces_count to "0")
        assertEquals("?", result(R.id.piece_result_price))
        assertEquals("?", result(R.id.piece_result_weight))

        showPage(2)
        fill(R.id.cals_item_weight to "200", R.id.cals_cals to "50", R.id.cals_pieces_count to "")
        // Whole calories need no piece count, so only the two per-piece results turn to "?".
        assertEquals("100", result(R.id.cals_result_whole_cals))
        assertEquals("?", result(R.id.cals_result_piece_cals))
        assertEquals("?", result(R.id.cals_result_weight))
    }

    @Test
    fun keypadTypesIntoFocusedFieldOnly() {
        assertFocused(R.id.kg_item_weight)
        // Backspace removes the 5, leaving "12.", and then the 0 is appended.
        press(R.id.keyboard_1, R.id.keyboard_2, R.id.keyboard_dot, R.id.keyboard_5, R.id.keyboard_backspace, R.id.keyboard_0)
        assertEquals("12.0", field(R.id.kg_item_weight).text.toString())
        assertEquals("", field(R.id.kg_item_price).text.toString())

        press(R.id.keyboard_tab, R.id.keyboard_3, R.id.keyboard_4, R.id.keyboard_6, R.id.keyboard_7, R.id.keyboard_8, R.id.keyboard_9)
        assertEquals("346789", field(R.id.kg_item_price).text.toString())
        // 346789 * 1000 / 12 = 28899083.33, which is shown truncated to a whole number.
        assertEquals("28899083", result(R.id.kg_result))

        // This clears only the focused field, which the earlier tab moved to the price.
        press(R.id.keyboard_cx)
        assertEquals("", field(R.id.kg_item_price).text.toString())
        assertEquals("12.0", field(R.id.kg_item_weight).text.toString())
    }

    @Test
    fun tabLoopsThroughEachPage() {
        val loops = listOf(
            listOf(R.id.kg_item_weight, R.id.kg_item_price),
            listOf(R.id.piece_item_weight, R.id.piece_item_price, R.id.piece_pieces_count),
            listOf(R.id.cals_item_weight, R.id.cals_cals, R.id.cals_pieces_count),
        )
        loops.forEachIndexed { page, loop ->
            showPage(page)
            // Appending the first field again checks that tab wraps from the last field back to
            // the start of the page.
            for (id in loop + loop.first()) {
                assertFocused(id)
                press(R.id.keyboard_7, R.id.keyboard_tab)
            }
        }
    }

    @Test
    fun pageChangeFocusesThatPagesWeightField() {
        showPage(1)
        assertFocused(R.id.piece_item_weight)
        // The weight field already holds text here, so the later focus check also proves that the
        // cursor lands after it.
        fill(R.id.kg_item_weight to "42")
        activity.findViewById<ViewPager2>(R.id.pager).currentItem = 0 // where a swipe settles
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, activity.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
        assertFocused(R.id.kg_item_weight)
    }

    @Test
    fun recreationRestoresFieldsAndResults() {
        fill(R.id.kg_item_price to "250", R.id.kg_item_weight to "500")
        showPage(2)
        fill(R.id.cals_item_weight to "200", R.id.cals_cals to "50", R.id.cals_pieces_count to "4")

        // Both pages' inputs must survive, and the kilo result must be rebuilt from the restored
        // 250 and 500: 250 * 1000 / 500 = 500.
        controller.recreate()

        assertEquals("200", field(R.id.cals_item_weight).text.toString())
        assertEquals("100", result(R.id.cals_result_whole_cals))
        assertEquals("25", result(R.id.cals_result_piece_cals))
        assertEquals("50", result(R.id.cals_result_weight))
        showPage(0)
        assertEquals("250", field(R.id.kg_item_price).text.toString())
        assertEquals("500", result(R.id.kg_result))
    }
}
