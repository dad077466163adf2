/*
 * Launches the app through its launcher activity and checks the home screen. The font tab shows
 * first, above the bottom navigation, with one row per font drawn in that font's own typeface.
 * Tapping a row records its typeface in EnGlobalInfo before the create screen opens, and switching
 * tabs changes both the fragment and the title. The last test changes the three seek bar settings
 * and reads them back from a copybook page, both from the page's text and from the pixels of its
 * drawn guide lines.
 */
package com.welvobex.enhandwriting

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.SeekBarPreference
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeActivityTest {
    /**
     * Returns whichever fragment currently fills the container that the tabs swap.
     */
    private fun shown(home: AppCompatActivity) =
        home.supportFragmentManager.findFragmentById(R.id.fragment_container)

    /**
     * Setting selectedItemId runs the navigation listener as a tap would, and settle then lets the
     * fragment transaction and layout finish.
     */
    private fun selectTab(home: AppCompatActivity, id: Int) {
        home.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = id
        AppFlow.settle()
    }

    @Test
    fun startsOnTheFontTabWithNavigationBelow() {
        // The cast fails at once if the launcher activity is not HomeActivity.
        val home = AppFlow.launchApp() as HomeActivity
        assertEquals("字体", home.title)
        assertTrue(shown(home) is HomeFragment)
        val list = home.findViewById<View>(R.id.fontListView)
        val navigation = home.findViewById<View>(R.id.navigation)
        assertTrue(navigation.isShown && list.isShown)
        // The bar's top edge at or below the list's bottom edge means the two do not overlap.
        assertTrue(navigation.top >= list.bottom)
    }

    @Test
    fun listsEachFontNameInItsOwnFace() {
        val home = AppFlow.launchApp() as HomeActivity
        // The order of fontsData keys is taken to be the order of the list rows.
        val fonts = (shown(home) as HomeFragment).fontsData
        val list = home.findViewById<ListView>(R.id.fontListView)
        assertEquals(12, list.adapter.count)
        // Passing null as the convert view makes the adapter build a fresh row for each position,
        // including rows that are off screen.
        val faces = (0 until 12).map { i ->
            val row = list.adapter.getView(i, null, list).findViewById<TextView>(R.id.fontTv)
            assertEquals(fonts.keys.elementAt(i), row.text.toString())
            assertSame(fonts[row.text.toString()], row.typeface)
            row.typeface
        }
        // Twelve distinct instances mean that no two fonts share a face.
        assertEquals(12, faces.toSet().size)
    }

    @Test
    fun tappedFontIsSharedAndOpensCreate() {
        val home = AppFlow.launchApp()
        // Child 3 is row 3 only because the list has not scrolled since launch.
        val row = home.findViewById<ListView>(R.id.fontListView).getChildAt(3)
        val face = row.findViewById<TextView>(R.id.fontTv).typeface
        AppFlow.chooseFont(home, 3)
        // The same instance the row was drawn with must now be the shared current font.
        assertSame(face, EnGlobalInfo.instance.currentFont)
    }

    @Test
    fun tabsSwitchFragmentAndTitle() {
        val home = AppFlow.launchApp() as HomeActivity
        selectTab(home, R.id.action_settings)
        assertTrue(shown(home) is SettingFragment)
        assertEquals("设置", home.title)
        selectTab(home, R.id.action_font)
        assertTrue(shown(home) is HomeFragment)
        assertEquals("字体", home.title)
    }

    @Test
    fun settingsAreStoredAndUsedByTheCopybook() {
        val home = AppFlow.launchApp() as HomeActivity
        selectTab(home, R.id.action_settings)
        val settings = shown(home) as SettingFragment
        // The defaults under these keys are 23, 100 and 100.
        val values = listOf("font_size" to 23, "text_alpha" to 100, "gride_alpha" to 100).map { (key, value) ->
            val preference = settings.findPreference(key) as SeekBarPreference
            assertEquals(value, preference.value)
            preference
        }
        // Exactly three rows show that the settings screen has nothing beyond these three seek
        // bars.
        assertEquals(3, settings.listView.adapter!!.itemCount)
        // Setting a SeekBarPreference's value persists it to shared preferences, where the next
        // copybook reads it.
        values[0].value = 30
        values[1].value = 50
        values[2].value = 40

        val book = AppFlow.openCopybook("Once for all .")
        // The short text fits on one page, so the page looked up by id is the only one.
        val page = book.findViewById<LinedTextView>(R.id.ev)
        assertEquals(30f, page.textSize)
        // A text opacity of 50 must give alpha 127, which is half of 255 rounded down.
        assertEquals(127, Color.alpha(page.currentTextColor))
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888)
        page.draw(Canvas(bitmap))
        val pixels = IntArray(page.width * page.height)
        bitmap.getPixels(pixels, 0, page.width, 0, 0, page.width, page.height)
        // The commonest blue pixel is a rule: (0, 88, 245) at 40% over the white page, drawn as a
        // hairline that covers half of each of two pixel rows, so red is 255 - 255 * 0.4 / 2.
        val rule = pixels.filter { Color.blue(it) - Color.red(it) > 40 }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }!!.key
        // The six-unit tolerance allows for anti-aliasing shifting the blended red channel
        // slightly.
        assertEquals(204f, Color.red(rule).toFloat(), 6f)
    }
}
