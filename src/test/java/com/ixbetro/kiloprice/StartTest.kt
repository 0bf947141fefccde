/*
 * Starts the app the way the launcher would, by resolving the activity class from the package's
 * launch intent through reflection. It then asserts the resumed state, the hidden action bar, the
 * three tab labels and icons, the first page and the image keys on the keypad. Native graphics
 * mode lets drawing the decor view produce real pixels for the saved picture.
 */
package com.ixbetro.kiloprice

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.text.Spanned
import android.text.style.ImageSpan
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: launches the activity that the manifest names for the launcher, as Android does,
 * checks what it shows and writes a picture of the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {

    @Test
    fun launcherOpensMainActivityWithTabsAndKeypad() {
        val app = RuntimeEnvironment.getApplication()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // asSubclass throws if the named class is not an Activity, so a wrong manifest entry fails
        // at this point.
        val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // The cast gives access to supportActionBar, which only AppCompat activities have.
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get() as AppCompatActivity

        assertEquals(Lifecycle.State.RESUMED, activity.lifecycle.currentState)
        assertFalse(activity.supportActionBar!!.isShowing)
        val tabs = activity.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Per kg", "Per piece", "Calories"), (0..2).map { tabs.getTabAt(it)!!.text })
        (0..2).forEach { assertNotNull(tabs.getTabAt(it)!!.icon) }
        assertEquals(0, activity.findViewById<ViewPager2>(R.id.pager).currentItem)
        // The app's own keypad does the input, so focusing a field must not raise the system
        // keyboard.
        assertFalse(activity.findViewById<EditText>(R.id.kg_item_weight).showSoftInputOnFocus)
        for (key in listOf(R.id.keyboard_cx, R.id.keyboard_tab, R.id.keyboard_backspace)) {
            val text = activity.findViewById<TextView>(key).text as Spanned
            // Each of these three keys carries exactly one image span in its text.
            assertEquals(1, text.getSpans(0, text.length, ImageSpan::class.java).size)
        }

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The relative path resolves against the working directory, and the write fails if the
        // target folder is missing.
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
