/*
 * Stands in for Android's launcher: under Robolectric it opens the manifest's MAIN/LAUNCHER
 * activity, prints what the screen shows and saves a picture of it to target/screen.png.
 * Run it with: mvn -q test -Dtest=AppLauncher
 */
package com.cylanex.xrayclient

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Spinner
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Opens the app's launcher activity under Robolectric, idles the main looper, then prints the
 * visible views and saves a bitmap of the screen; unlike Android's launcher, which lists every
 * launcher activity, single() throws unless exactly one matches.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppLauncher {

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        val info = app.packageManager.queryIntentActivities(main, 0).single().activityInfo
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(info.name) as Class<out Activity>
        val activity = Robolectric.buildActivity(type, Intent(main).setClassName(app, info.name)).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val root = activity.window.decorView
        println("== ${info.name}")
        show(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("== screen saved to ${png.absolutePath}")
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        val label = if (view.isEnabled) "" else " (disabled)"
        when (view) {
            is Spinner -> println("[spinner$label] " +
                (0 until view.count).joinToString(", ") { "${view.getItemAtPosition(it)}" } +
                " | selected: ${view.selectedItem}")
            is TextView -> println("${view.javaClass.simpleName}$label: ${view.text}")
            is ViewGroup -> (0 until view.childCount).forEach { show(view.getChildAt(it)) }
        }
    }
}
