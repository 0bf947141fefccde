/*
 * Runs three calculator pages (per-kg price, per-piece price and weight, calories) inside a
 * ViewPager2 with matching tabs, and drives them from an on-screen Keyboard instead of the system
 * keyboard. Each page's fields share one TextWatcher. On every edit it copies all of that page's
 * fields into DataViewModel as strings, reads the computed result strings back, and renders them
 * as HTML through getResultString. The pages must be inflated in onCreate before any of the lazy
 * view fields is read. The view model holds the field text across activity recreation, and
 * onCreate writes that text back into the fields.
 */
package com.ixbetro.kiloprice

import android.os.Bundle
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.android.material.textfield.TextInputEditText

/**
 * The lazy view fields below depend on pageViews being filled, so no member may touch them before
 * the inflation in onCreate.
 */
class MainActivity : AppCompatActivity() {

    /**
     * The insertion order fixes the page index used by getView, the tab titles and onPageSelected:
     * 0 kg, 1 piece, 2 cals.
     */
    private val pageViews = mutableListOf<View>()
    private val keyboard = Keyboard()
    /**
     * ViewModelProvider scoped to this activity returns the same DataViewModel after a
     * configuration change, which is what lets onCreate restore the typed text.
     */
    private val viewModel: DataViewModel by lazy {
        ViewModelProvider(this).get(DataViewModel::class.java)
    }

    private val pager: ViewPager2 by lazy { findViewById(R.id.pager) }
    private val tabs: TabLayout by lazy { findViewById(R.id.tabs) }

    /**
     * Each lookup runs once on first access and then caches the view, so a wrong page index here
     * would fail only when the field is first used.
     */
    private val editTextKgPrice: TextInputEditText by lazy { getView(0, R.id.kg_item_price) }
    private val editTextKgWeight: TextInputEditText by lazy { getView(0, R.id.kg_item_weight) }
    private val textViewKgResult: TextView by lazy { getView(0, R.id.kg_result) }

    private val editTextPiecePrice: TextInputEditText by lazy { getView(1, R.id.piece_item_price) }
    private val editTextPieceWeight: TextInputEditText by lazy { getView(1, R.id.piece_item_weight) }
    private val editTextPieceCount: TextInputEditText by lazy { getView(1, R.id.piece_pieces_count) }
    private val textViewPieceResultPrice: TextView by lazy { getView(1, R.id.piece_result_price) }
    private val textViewPieceResultWeight: TextView by lazy { getView(1, R.id.piece_result_weight) }

    private val editTextCalsWeight: TextInputEditText by lazy { getView(2, R.id.cals_item_weight) }
    private val editTextCalsCount: TextInputEditText by lazy { getView(2, R.id.cals_pieces_count) }
    private val editTextCalsCals: TextInputEditText by lazy { getView(2, R.id.cals_cals) }
    private val textViewCalsResultWholeCals: TextView by lazy { getView(2, R.id.cals_result_whole_cals) }
    private val textViewCalsResultPieceCals: TextView by lazy { getView(2, R.id.cals_result_piece_cals) }
    private val textViewCalsResultPieceWeight: TextView by lazy { getView(2, R.id.cals_result_weight) }

    /**
     * This watcher is attached to both kg fields and ignores its arguments, so the result is the
     * same whichever field changed.
     */
    private val kgTextChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

        // Both fields are reread on each change rather than only the edited one, so the view model
        // always holds a consistent pair before kgResult is read.
        override fun afterTextChanged(s: Editable?) {
            viewModel.kgPrice = editTextKgPrice.text.toString()
            viewModel.kgWeight = editTextKgWeight.text.toString()
            textViewKgResult.setText(getResultString(R.string.kg_result, viewModel.kgResult))
        }
    }

    private val pieceTextChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

        // The three fields are stored before either result is read, so both results come from the
        // same inputs.
        override fun afterTextChanged(s: Editable?) {
            viewModel.piecePrice = editTextPiecePrice.text.toString()
            viewModel.pieceWeight = editTextPieceWeight.text.toString()
            viewModel.pieceCount = editTextPieceCount.text.toString()

            textViewPieceResultPrice.setText(getResultString(R.string.piece_result_price, viewModel.pieceResultPrice))
            textViewPieceResultWeight.setText(getResultString(R.string.piece_result_weight, viewModel.pieceResultWeight))
        }
    }

    private val calsTextChangeListener = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            // do nothing
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            // do nothing
        }

        // This follows the same pattern as the other pages: three inputs are stored first, then
        // three results are rendered.
        override fun afterTextChanged(s: Editable?) {
            viewModel.calsWeight = editTextCalsWeight.text.toString()
            viewModel.calsCount = editTextCalsCount.text.toString()
            viewModel.calsCals = editTextCalsCals.text.toString()

            textViewCalsResultWholeCals.setText(getResultString(R.string.cals_result_whole_cals, viewModel.calsResultWholeCals))
            textViewCalsResultPieceCals.setText(getResultString(R.string.cals_result_piece_cals, viewModel.calsResultPieceCals))
            textViewCalsResultPieceWeight.setText(getResultString(R.string.cals_result_weight, viewModel.calsResultPieceWeight))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The tab strip serves as the page header, so the action bar is hidden.
        supportActionBar?.hide()

        // With a null parent, the root layout_ attributes of each page layout are not applied at
        // inflation; the views go to ViewsSliderAdapter as inflated.
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.activity_main_kg, null, false))
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.activity_main_piece, null, false))
        pageViews.add(LayoutInflater.from(this).inflate(R.layout.activity_main_cals, null, false))

        pager.adapter = ViewsSliderAdapter(pageViews)
        // Keeps every page laid out. Otherwise a layout that changes which pages are laid out makes
        // ViewPager2 select the shown page again, which clears the focus and sends it back to the
        // page's weight field while another field is being typed into.
        pager.offscreenPageLimit = pageViews.size - 1
        // Selecting a page focuses its weight field with the cursor at the end, so keyboard
        // presses go to a field of the visible page.
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> focusEditor(editTextKgWeight)
                    1 -> focusEditor(editTextPieceWeight)
                    2 -> focusEditor(editTextCalsWeight)
                }
            }
        })

        // The positions here must follow the pageViews order, or tabs would be labelled for the
        // wrong page.
        TabLayoutMediator(tabs, pager) { tab, position ->
            when(position) {
                0 -> {
                    tab.text = resources.getString(R.string.nav_title_kg)
                    tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_weight, theme))
                }
                1 -> {
                    tab.text = resources.getString(R.string.nav_title_piece)
                    tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_pie, theme))
                }
                2 -> {
                    tab.text = resources.getString(R.string.nav_title_cals)
                    tab.setIcon(ResourcesCompat.getDrawable(resources, R.drawable.ic_fire, theme))
                }
            }
        }.attach()

        // The price is restored before its watcher exists, and the weight after. The weight's
        // setText then fires the watcher once with both restored values, filling kg_result on
        // create. For example, restoring "3" and "1.5" writes them back unchanged and renders
        // kgResult. If both fields were restored before any watcher was added, the result view
        // would keep its layout text until the first edit.
        editTextKgPrice.setText(viewModel.kgPrice)
        editTextKgPrice.addTextChangedListener(kgTextChangeListener)
        editTextKgWeight.addTextChangedListener(kgTextChangeListener)
        editTextKgWeight.setText(viewModel.kgWeight)

        // The same ordering applies: the count is restored last, after all three watchers are
        // attached, so a single callback renders both piece results.
        editTextPiecePrice.setText(viewModel.piecePrice)
        editTextPieceWeight.setText(viewModel.pieceWeight)
        editTextPiecePrice.addTextChangedListener(pieceTextChangeListener)
        editTextPieceWeight.addTextChangedListener(pieceTextChangeListener)
        editTextPieceCount.addTextChangedListener(pieceTextChangeListener)
        editTextPieceCount.setText(viewModel.pieceCount)

        // The calories value is restored last, so one callback fills all three cals results from
        // the restored inputs.
        editTextCalsWeight.setText(viewModel.calsWeight)
        editTextCalsCount.setText(viewModel.calsCount)
        editTextCalsWeight.addTextChangedListener(calsTextChangeListener)
        editTextCalsCount.addTextChangedListener(calsTextChangeListener)
        editTextCalsCals.addTextChangedListener(calsTextChangeListener)
        editTextCalsCals.setText(viewModel.calsCals)

        // The keyboard buttons live in activity_main rather than in a page, so they are found on
        // the activity and shared by all three pages.
        keyboard.addButton(findViewById(R.id.keyboard_1), KeyEvent.KEYCODE_1)
        keyboard.addButton(findViewById(R.id.keyboard_2), KeyEvent.KEYCODE_2)
        keyboard.addButton(findViewById(R.id.keyboard_3), KeyEvent.KEYCODE_3)
        keyboard.addButton(findViewById(R.id.keyboard_4), KeyEvent.KEYCODE_4)
        keyboard.addButton(findViewById(R.id.keyboard_5), KeyEvent.KEYCODE_5)
        keyboard.addButton(findViewById(R.id.keyboard_6), KeyEvent.KEYCODE_6)
        keyboard.addButton(findViewById(R.id.keyboard_7), KeyEvent.KEYCODE_7)
        keyboard.addButton(findViewById(R.id.keyboard_8), KeyEvent.KEYCODE_8)
        keyboard.addButton(findViewById(R.id.keyboard_9), KeyEvent.KEYCODE_9)
        keyboard.addButton(findViewById(R.id.keyboard_0), KeyEvent.KEYCODE_0)
        keyboard.addButton(findViewById(R.id.keyboard_cx), KeyEvent.KEYCODE_CLEAR)
        keyboard.addButton(findViewById(R.id.keyboard_tab), KeyEvent.KEYCODE_TAB)
        keyboard.addButton(findViewById(R.id.keyboard_backspace), KeyEvent.KEYCODE_DEL)
        keyboard.addButton(findViewById(R.id.keyboard_dot), KeyEvent.KEYCODE_PERIOD)
        // The clear, tab and backspace keys get icons in place of text, after their key codes are
        // registered.
        setImageToButton(R.id.keyboard_cx, R.drawable.ic_clear)
        setImageToButton(R.id.keyboard_tab, R.drawable.ic_keyboard_tab)
        setImageToButton(R.id.keyboard_backspace, R.drawable.ic_backspace)

        // Each editor is paired with another editor on the same page. The pairs form one loop per
        // page: kg weight and price; piece weight, price, count; cals weight, calories, count.
        keyboard.addEditor(editTextKgWeight, editTextKgPrice)
        keyboard.addEditor(editTextKgPrice, editTextKgWeight)
        keyboard.addEditor(editTextPieceWeight, editTextPiecePrice)
        keyboard.addEditor(editTextPiecePrice, editTextPieceCount)
        keyboard.addEditor(editTextPieceCount, editTextPieceWeight)
        keyboard.addEditor(editTextCalsWeight, editTextCalsCals)
        keyboard.addEditor(editTextCalsCals, editTextCalsCount)
        keyboard.addEditor(editTextCalsCount, editTextCalsWeight)
    }

    /**
     * Only valid after onCreate has filled pageViews; earlier access throws
     * IndexOutOfBoundsException. page is the inflation index: 0 kg, 1 piece, 2 cals.
     */
    private fun <T : View> getView(page: Int, id: Int): T {
        return pageViews[page].findViewById(id)
    }

    /**
     * The image is shown as an ImageSpan inside the button text. If the drawable cannot be loaded,
     * the button keeps its layout text.
     */
    private fun setImageToButton(buttonId: Int, drawableId: Int) {
        val drawable = ResourcesCompat.getDrawable(
            resources,
            drawableId,
            theme
        )
        drawable?.let {
            // ImageSpan draws the drawable within its bounds, and a newly loaded drawable has
            // empty bounds, so without this the icon would not show.
            it.setBounds(0, 0, it.intrinsicWidth, it.intrinsicHeight)
            val imageSpan = ImageSpan(it)
            // A single space gives the span one character to cover; the image replaces it when the
            // text is drawn.
            val string = SpannableString(" ")
            string.setSpan(imageSpan, 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            findViewById<TextView>(buttonId).text = string
        }
    }

    /**
     * The cursor is put after the last character, so key presses add to the existing value instead
     * of inserting at the start.
     */
    private fun focusEditor(targetEditText: EditText) {
        targetEditText.requestFocus()
        targetEditText.setSelection(targetEditText.text.length)
    }

    /**
     * A plain replace is used rather than String.format, so every "%s" in the resource is replaced
     * and no other format codes are read. The result is inserted before HTML parsing. For example,
     * a resource "Total: <b>%s</b>" with result "12.50" is rendered with 12.50 in bold.
     */
    private fun getResultString(stringId: Int, result: String): Spanned {
        val s = resources.getString(stringId)
        return HtmlCompat.fromHtml(s.replace("%s", result), HtmlCompat.FROM_HTML_MODE_COMPACT)
    }
}
