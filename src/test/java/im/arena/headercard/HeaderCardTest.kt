package im.arena.headercard

import androidx.appcompat.widget.AppCompatTextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeaderCardTest {
    @Test
    fun smoke() {
        val card = HeaderCard(RuntimeEnvironment.getApplication())
        card.time(45).period("2T").periodName("Second half").build()
        assertEquals("45' 2T Second half", card.findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title).text.toString())
    }
}
