/*
 * Builds an example screen from the example layout and fills its three HeaderCards. One shows
 * match time with seconds, period, colour and icon. One shows only a period. The last was created
 * three hours ago. The Robolectric run starts the activity through setup(), prints each card's
 * title, and draws the content view into a PNG file.
 */
package im.arena.headercard.example

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import im.arena.headercard.HeaderCard
import im.arena.headercard.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** An example screen, written as an app would write it: three cards from a layout, each filled with the setters. */
class ExampleActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before the layout is inflated so its views take this theme.
        setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.header_card_example)
        findViewById<HeaderCard>(R.id.header_card_example_match)
                .time(45).timeSec(7).period("2T").periodName("Second half")
                .colorCard("#C8E6C9").iconDrawable(android.R.drawable.star_big_on)
                .build()
        findViewById<HeaderCard>(R.id.header_card_example_period).period("HT").periodName("Half time").build()
        // Three hours in milliseconds. With no period set, the title shows the age.
        findViewById<HeaderCard>(R.id.header_card_example_age).createdAt(System.currentTimeMillis() - 3 * 3_600_000L).build()
    }
}

/** Not a test: `mvn test -Dtest=HeaderCardExample` shows the example, prints the headers and draws target/example.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeaderCardExample {
    @Test
    fun show() {
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        for (id in listOf(R.id.header_card_example_match, R.id.header_card_example_period, R.id.header_card_example_age)) {
            println(activity.findViewById<HeaderCard>(id).findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title).text)
        }
        val screen = activity.findViewById<View>(android.R.id.content)
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        // The target directory must already exist, or opening the output stream fails.
        File("target/example.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
