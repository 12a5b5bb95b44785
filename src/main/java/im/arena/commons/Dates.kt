/*
 * Extensions on Date that test whether it falls on the current day or on yesterday, count the
 * whole hours or minutes elapsed until now, and format it with a pattern in the default locale.
 * Day checks use the default time zone.
 */
package im.arena.commons

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

fun Date.isToday(): Boolean = isSameDay(Calendar.getInstance())

fun Date.isYesterday(): Boolean = isSameDay(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) })

/**
 * Matches on year plus day of year, so the same calendar day in different years is not a match.
 */
private fun Date.isSameDay(day: Calendar): Boolean {
    val date = Calendar.getInstance().apply { time = this@isSameDay }
    return date.get(Calendar.YEAR) == day.get(Calendar.YEAR) && date.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)
}

/**
 * The division truncates toward zero, so a date in the future gives zero or a negative count.
 */
fun Date.hoursDiff(): Int = TimeUnit.MILLISECONDS.toHours(System.currentTimeMillis() - time).toInt()

fun Date.minutesDiff(): Int = TimeUnit.MILLISECONDS.toMinutes(System.currentTimeMillis() - time).toInt()

fun Date.formatByPattern(pattern: String): String = SimpleDateFormat(pattern, Locale.getDefault()).format(this)
