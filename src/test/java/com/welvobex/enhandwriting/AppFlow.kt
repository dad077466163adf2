package com.welvobex.enhandwriting

import android.app.Activity
import android.os.Looper
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.widget.AppCompatButton
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** The app's paths as a person takes them, starting at the manifest's launcher activity. */
object AppFlow {
    /** Runs the main looper's frames until layouts (and the pages they add) have settled. */
    fun settle() = repeat(30) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }

    /** Resolves the MAIN/LAUNCHER activity through the package manager and starts it. */
    fun launchApp(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Starts the activity that [from] asked to start, with the intent it gave. */
    fun <T : Activity> follow(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent.component!!.className == type.name) { "started " + intent.component }
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        settle()
        return activity
    }

    /** Taps the font row at [position] on the font tab and opens the create screen it starts. */
    fun chooseFont(home: Activity, position: Int): CreateActivity {
        val list = home.findViewById<ListView>(R.id.fontListView)
        list.performItemClick(list.getChildAt(position), position, position.toLong())
        return follow(home, CreateActivity::class.java)
    }

    /** From the launcher: a font, then [text] in the editor, then the create button. */
    fun openCopybook(text: String, fontPosition: Int = 0): CopybookActivity {
        val create = chooseFont(launchApp(), fontPosition)
        create.findViewById<EditText>(R.id.gTextView).setText(text)
        create.findViewById<AppCompatButton>(R.id.gButton).performClick()
        return follow(create, CopybookActivity::class.java)
    }
}
