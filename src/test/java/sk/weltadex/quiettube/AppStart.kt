package sk.weltadex.quiettube

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.ImageView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, the host here: creates the app and MainActivity as Android
 * would, waits until Domov shows its shelves, prints the screen's texts and writes the screen to
 * target/screen.png. The README's start command runs it; the plain test run skips it by its name.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class AppStart {
    @Test
    fun start() {
        val root = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        StandIn.waitForText(root) { it == "Objavovať: Technológie" }
        StandIn.waitFor("the thumbnails") {
            StandIn.views(root).filterIsInstance<ImageView>().count { it.drawable == null } == 0
        }
        StandIn.texts(root).filter { it.isNotBlank() }.forEach(::println)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("The screen is in target/screen.png")
    }
}
