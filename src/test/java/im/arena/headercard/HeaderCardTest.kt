/*
 * Robolectric tests that drive one HeaderCard through its chained setters and build(), then read
 * back the title text, icon view and background colour. Values set earlier in a test stay in
 * effect for later builds. Later setters in a test add to those values or override them. Tests
 * based on age first pin the default time zone, so the current instant is local noon.
 */
package im.arena.headercard

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.os.Parcelable
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.GregorianCalendar
import java.util.SimpleTimeZone
import java.util.TimeZone
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class HeaderCardTest {

    private val context = RuntimeEnvironment.getApplication()
    private val card = HeaderCard(context)

    private fun title() = card.findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title).text.toString()

    private fun icon() = card.findViewById<AppCompatImageView>(R.id.header_card_image_view_header_icon)

    /**
     * Fails with a cast error unless the card's background is a ColorDrawable.
     */
    private fun HeaderCard.color() = (background as ColorDrawable).color

    /** Sets a default time zone in which it is now noon, so that "today" and "yesterday" hold at any hour. */
    private fun minutesAgoAtNoon(minutes: Long): Long {
        val now = System.currentTimeMillis()
        // The offset makes local time exactly noon. For example, now % day = 30_000_000 gives
        // +13_200_000 ms, and 80_000_000 gives -36_800_000 ms. Both land on 43_200_000.
        TimeZone.setDefault(SimpleTimeZone((43_200_000 - now % 86_400_000).toInt(), "noon"))
        // A negative count gives an instant in the future.
        return now - minutes * 60_000
    }

    @Test
    fun placesTheCardInCodeAndInALayout() {
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, card.layoutParams.width)
        assertEquals(Color.WHITE, card.color())
        // Passing a null root inflates the example layout unattached. This checks that a card
        // built from XML also creates its title view.
        val inflated = LayoutInflater.from(context).inflate(R.layout.header_card_example, null).findViewById<HeaderCard>(R.id.header_card_example_match)
        assertNotNull(inflated.findViewById(R.id.header_card_text_view_header_title))
    }

    @Test
    fun showsMatchTime() {
        card.time(45).period("2T").periodName("Second half").build()
        assertEquals("45' 2T Second half", title())
        // Seconds turn "45'" into "45:07". The continuous format then shows matchTime instead of
        // time, and the stopped format goes back to time.
        card.timeSec(7).build()
        assertEquals("45:07 2T Second half", title())
        card.timeSec(null).periodTimeFormat("continuous").build()
        assertEquals("45' 2T Second half", title())
        card.matchTime(50).build()
        assertEquals("50' 2T Second half", title())
        card.periodTimeFormat("stopped").build()
        assertEquals("45' 2T Second half", title())
    }

    @Test
    fun showsPeriodOrWithoutOneTheAge() {
        card.period("HT").periodName("Half time").build()
        assertEquals("HT Half time", title())
        // An empty period hides the match time even though time(45) is still set, so the title
        // falls back to the age.
        card.time(45).period("").createdAt(minutesAgoAtNoon(5)).build()
        assertEquals("5 minutes ago", title())
    }

    @Test
    fun showsAge() {
        card.createdAt(minutesAgoAtNoon(0)).build()
        assertEquals("Seconds ago", title())
        // Five minutes in the future still reads as "Seconds ago".
        card.createdAt(minutesAgoAtNoon(-5)).build()
        assertEquals("Seconds ago", title())
        // 190 minutes is 3 h 10 min, truncated to 3 hours.
        card.createdAt(minutesAgoAtNoon(190)).build()
        assertEquals("3 hours ago", title())
        // Exactly one day before local noon is yesterday's noon.
        card.createdAt(minutesAgoAtNoon(24 * 60)).build()
        assertEquals("Yesterday", title())
        // GregorianCalendar months start at zero, so 2 is March. The date is built in the same
        // default zone that the card formats in.
        card.createdAt(GregorianCalendar(2020, 2, 5, 14, 30).timeInMillis).build()
        assertEquals("Mar 05 at 14:30", title())
    }

    @Test
    fun loadsTheIconFromItsUrlBeforeTheDrawable() {
        // Encodes a blank 4x4 PNG in memory for the server to return.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system choose a free port. The server answers every path with the PNG.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(200, png.size.toLong()); it.responseBody.use { body -> body.write(png) } }
        server.start()
        // Captured before build so the test can check that a URL icon leaves the background
        // untouched.
        val placeholder = icon().background
        card.iconUrl("http://127.0.0.1:${server.address.port}/icon.png").iconDrawable(android.R.drawable.star_on).build()
        // Polls for up to about five seconds. Idling the main looper runs the callbacks that Glide
        // posts to the main thread.
        for (i in 1..100) {
            if (icon().drawable != null) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        server.stop(0)
        assertNotNull(icon().drawable)
        assertEquals(placeholder, icon().background)
    }

    @Test
    fun iconFallsBackToTheDrawableOrHides() {
        card.iconUrl("").iconDrawable(android.R.drawable.star_on).build()
        // Compares constant states because each getDrawable call returns a new drawable instance.
        assertEquals(context.getDrawable(android.R.drawable.star_on)!!.constantState, icon().background.constantState)
        assertEquals(View.VISIBLE, icon().visibility)
        // A resource id of 0 with no URL hides the icon.
        card.iconDrawable(0).build()
        assertEquals(View.GONE, icon().visibility)
    }

    @Test
    fun paintsTheCardColourOrWhite() {
        card.colorCard("#336699").build()
        assertEquals(Color.parseColor("#336699"), card.color())
        card.colorCard("TRANSPARENT").build()
        assertEquals(Color.WHITE, card.color())
        // The colour is set again first, so the empty string is shown to reset it to white rather
        // than keep the previous colour.
        card.colorCard("#336699").build()
        card.colorCard("").build()
        assertEquals(Color.WHITE, card.color())
    }

    @Test
    fun summaryHidesTheCard() {
        card.period("2T").isSummary().build()
        assertEquals(listOf(View.GONE, View.GONE, View.GONE), listOf(card, icon(), card.getChildAt(1)).map { it.visibility })
    }

    @Test
    fun rotationRestoresTheHeader() {
        val state = SparseArray<Parcelable>()
        // Hierarchy state is keyed by view id, so both cards need the same id.
        card.id = 1
        card.time(45).period("2T").periodName("Second half").colorCard("#336699").saveHierarchyState(state)
        val restored = HeaderCard(context).apply { id = 1 }
        // The restored card gets no setters. Its title and colour can only come from the saved
        // state.
        restored.restoreHierarchyState(state)
        assertEquals("45' 2T Second half", restored.findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title).text.toString())
        assertEquals(Color.parseColor("#336699"), restored.color())
    }
}
