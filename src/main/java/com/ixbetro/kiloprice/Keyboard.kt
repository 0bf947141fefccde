/*
 * Turns on-screen buttons into a keypad for registered EditTexts. addEditor turns off the system
 * soft keyboard for an editor and links it to the editor that comes after it. Each button added
 * with addButton acts on whichever registered editor has focus when it is clicked, so editors
 * registered after a button still work.
 */
package com.ixbetro.kiloprice

import android.view.KeyEvent
import android.view.inputmethod.BaseInputConnection
import android.widget.EditText
import android.widget.TextView

class Keyboard {

    private val editors = mutableMapOf<EditText,BaseInputConnection>()
    private val editorsNext = mutableMapOf<EditText,EditText>()
    private val buttons = mutableListOf<TextView>()

    fun addButton(button: TextView, code: Int) {
        button.setOnClickListener {
            editors.forEach { (et,ic) ->
                if (et.hasFocus()) {
                    if (code == KeyEvent.KEYCODE_CLEAR) {
                        et.setText("")
                    } else if (code == KeyEvent.KEYCODE_TAB) {
                        // Tab moves focus to the linked editor and puts the cursor at the end of
                        // its text.
                        val next = editorsNext[et]
                        next?.requestFocus()
                        if (next!=null) {
                            next.setSelection(next.text.length)
                        }
                        // Stop here so the newly focused editor is not handled in the same click
                        return@setOnClickListener
                    } else {
                        // Any other code is sent as a press-and-release pair through the editor's
                        // input connection, so the editor handles it like a hardware key.
                        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN,code))
                        ic.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP,code))
                    }
                }
            }
        }
        buttons.add(button)
    }

    fun addEditor(editor: EditText, nextEditor: EditText) {
        // Tapping the field then gives it focus without raising the system keyboard.
        editor.showSoftInputOnFocus = false
        editors[editor] = BaseInputConnection(editor, true)
        editorsNext[editor] = nextEditor
    }
}
