/*
 * Drives the launcher under Robolectric with native graphics and waits for pending work. It then
 * walks the visible view tree and renders the whole window into a PNG.
 */
package com.seltaria.ovenrecipes

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The README's start command (not part of the test run): starts the launcher activity as the
 * host does, prints the texts on its screen and saves a picture of it as target/home-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1500dp") // tall enough to show the category tiles
class AppStart {
    @Test
    fun start() {
        val activity = launchHome()
        // Thirty rounds of 100 ms give pending image loads about three seconds of real time, with
        // idle() run after each sleep.
        repeat(30) { Thread.sleep(100); idle() } // lets Glide bring the images when the image server runs
        val screen = activity.window.decorView
        printTexts(screen)
        // The bitmap takes the decor view's size, set by the w411dp-h1500dp qualifier. The target
        // directory must already exist, or outputStream throws.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/home-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Saved target/home-screen.png")
    }

    private fun printTexts(view: View) {
        // A hidden view cuts off its whole subtree, and texts print depth-first in child order.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotEmpty()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
