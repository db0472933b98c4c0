/*
 * Runs the whole app once under Robolectric and reports what it shows. The activity rule launches
 * MainActivity, and settle() moves time forward. The first-run button is pressed if it is there.
 * Then the semantics tree is printed and the window is drawn into a PNG.
 */
package me.norderio.fenvinia

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.StandIn

/**
 * The README's start command: starts the app (MainActivity through its real Application) under
 * Robolectric against the stand-in, accepts the first-run notice as a user would, lets the app
 * settle, writes the window to target/app-window.png and prints the texts on screen. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class AppRunner {
    /**
     * Field initializers run in declaration order, so the StandIn server is started before the
     * rule launches the activity.
     */
    private val server = StandIn.start()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun run() {
        settle()
        // The accept button appears only on a first start. When it is absent nothing is clicked,
        // and the app is read as it stands.
        rule.onAllNodes(hasText("Принять и продолжить")).fetchSemanticsNodes().firstOrNull()?.let {
            rule.onAllNodes(hasText("Принять и продолжить"))[0].performClick()
            settle()
        }
        rule.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root -> print(root, 0) }
        val window = rule.activity.window.decorView
        // Native graphics mode makes the draw call produce real pixels. The bitmap matches the
        // decor view, laid out at the configured 400 by 800 dp.
        val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(image))
        File("target/app-window.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("window: target/app-window.png (${image.width}x${image.height}), stand-in on SOCKS port ${StandIn.proxy.port}")
    }

    private fun settle() {
        // Forty rounds move the Compose clock 10 seconds in total. The 50 ms sleeps give
        // background threads about 2 seconds of real time.
        repeat(40) {
            rule.mainClock.advanceTimeBy(250)
            rule.waitForIdle()
            Thread.sleep(50)
        }
    }

    private fun print(node: SemanticsNode, depth: Int) {
        val texts = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text }
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        // A node with neither text nor description prints nothing, but its children still print
        // one level deeper, two spaces per level.
        listOfNotNull(texts, description?.let { "[$it]" }).takeIf { it.isNotEmpty() }?.let { println("  ".repeat(depth) + it.joinToString(" ")) }
        node.children.forEach { print(it, depth + 1) }
    }
}
