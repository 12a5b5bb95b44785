/*
 * Provides a ConstraintLayout card that shows one header row, an optional icon and a title,
 * describing a match's time and period or how long ago an item was created. Callers chain the
 * setters, which only store values in fields, and then call build(), which sets the background
 * color and fills the header views from those fields. builderTime chooses the title text, and
 * formatDateTime turns createdAt into a relative date when no period is set. The fields are saved
 * to a Bundle and restored from it, and restoring calls build() again so the views match the
 * restored values.
 */
package im.arena.headercard

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.os.Parcelable
import android.util.AttributeSet
import androidx.annotation.DrawableRes
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import im.arena.commons.formatByPattern
import im.arena.commons.gone
import im.arena.commons.goneViews
import im.arena.commons.hoursDiff
import im.arena.commons.isToday
import im.arena.commons.isYesterday
import im.arena.commons.load
import im.arena.commons.minutesDiff
import im.arena.commons.visible
import java.util.Date

@Keep
class HeaderCard : ConstraintLayout {

    companion object {
        /**
         * Compared against the lowercased color string, so "Transparent" or "TRANSPARENT" also
         * falls back to white.
         */
        private const val TRANSPARENT = "transparent"
        /**
         * When periodTimeFormat equals this value and matchTime is set, matchTime replaces time in
         * the title.
         */
        private const val CONTINUOUS = "continuous"

        /**
         * Holds the superclass state nested inside this view's own Bundle; the other keys hold one
         * field each.
         */
        private const val INSTANCE_STATE_KEY = "instanceState"
        private const val INSTANCE_STATE_ICON_URL = "instanceStateIconUrl"
        private const val INSTANCE_STATE_ICON_DRAWABLE = "instanceStateIconDrawable"
        private const val INSTANCE_STATE_PERIOD = "instanceStatePeriod"
        private const val INSTANCE_STATE_PERIOD_NAME = "instanceStatePeriodName"
        private const val INSTANCE_STATE_PERIOD_TIME_FORMAT = "instanceStatePeriodTimeFormat"
        private const val INSTANCE_STATE_TIME = "instanceStateTime"
        private const val INSTANCE_STATE_TIME_SEC = "instanceStateTimeSec"
        private const val INSTANCE_STATE_MATCH_TIME = "instanceStateMatchTime"
        private const val INSTANCE_STATE_CREATED_AT = "instanceStateCreatedAt"
        private const val INSTANCE_STATE_IS_SUMMARY = "instanceStateIsSummary"
        private const val INSTANCE_STATE_COLOR_CARD = "instanceStateColorCard"
    }

    private var iconUrl: String? = null
    private var iconDrawable: Int = 0
    private var periodName: String? = null
    private var period: String? = null
    private var periodTimeFormat: String? = null
    /**
     * Int.MAX_VALUE means "not set" for time, timeSec and matchTime; the setters map null to it,
     * and builderTime tests for it.
     */
    private var time: Int = Int.MAX_VALUE
    private var timeSec: Int = Int.MAX_VALUE
    private var matchTime: Int = Int.MAX_VALUE
    /**
     * Passed to java.util.Date, so it is read as milliseconds since the epoch; the default 0 is
     * the epoch itself.
     */
    private var createdAt: Long = 0
    private var colorCard: String? = null
    /**
     * Only isSummary() sets this to true and no setter clears it; when true, the header views are
     * hidden.
     */
    private var summary: Boolean = false

    /**
     * Every field is written on each save, so each key below is present when the same Bundle comes
     * back to onRestoreInstanceState.
     */
    override fun onSaveInstanceState(): Bundle {
        return Bundle().apply {
            putParcelable(INSTANCE_STATE_KEY, super.onSaveInstanceState())
            putString(INSTANCE_STATE_ICON_URL, iconUrl)
            putString(INSTANCE_STATE_PERIOD_NAME, periodName)
            putString(INSTANCE_STATE_PERIOD, period)
            putString(INSTANCE_STATE_PERIOD_TIME_FORMAT, periodTimeFormat)
            putInt(INSTANCE_STATE_ICON_DRAWABLE, iconDrawable)
            putInt(INSTANCE_STATE_TIME, time)
            putInt(INSTANCE_STATE_TIME_SEC, timeSec)
            putInt(INSTANCE_STATE_MATCH_TIME, matchTime)
            putLong(INSTANCE_STATE_CREATED_AT, createdAt)
            putString(INSTANCE_STATE_COLOR_CARD, colorCard)
            putBoolean(INSTANCE_STATE_IS_SUMMARY, summary)
        }
    }

    /**
     * If state is not a Bundle, the fields keep their current values and super is not called, but
     * build() still runs.
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state is Bundle) {
            iconUrl = state.getString(INSTANCE_STATE_ICON_URL)
            periodName = state.getString(INSTANCE_STATE_PERIOD_NAME)
            period = state.getString(INSTANCE_STATE_PERIOD)
            time = state.getInt(INSTANCE_STATE_TIME)
            iconDrawable = state.getInt(INSTANCE_STATE_ICON_DRAWABLE)
            timeSec = state.getInt(INSTANCE_STATE_TIME_SEC)
            matchTime = state.getInt(INSTANCE_STATE_MATCH_TIME)
            periodTimeFormat = state.getString(INSTANCE_STATE_PERIOD_TIME_FORMAT)
            createdAt = state.getLong(INSTANCE_STATE_CREATED_AT)
            colorCard = state.getString(INSTANCE_STATE_COLOR_CARD)
            summary = state.getBoolean(INSTANCE_STATE_IS_SUMMARY)
            // The superclass gets back only the Parcelable it produced, not the outer Bundle that
            // also holds this view's keys.
            super.onRestoreInstanceState(state.getParcelable(INSTANCE_STATE_KEY))
        }
        // Redraws the views from the restored fields; without this, they would keep whatever the
        // layout showed before.
        build()
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    /**
     * Inflates header_card into this view and starts with a white background; content appears only
     * after build().
     */
    constructor(context: Context, attributeSet: AttributeSet?, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        inflate(context, R.layout.header_card, this)
        setBackgroundColor(ContextCompat.getColor(context, android.R.color.white))
        layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)

    }

    fun iconUrl(iconUrl: String?): HeaderCard {
        this.iconUrl = iconUrl
        return this
    }

    fun iconDrawable(@DrawableRes iconDrawable: Int): HeaderCard {
        this.iconDrawable = iconDrawable
        return this
    }

    fun periodName(periodName: String?): HeaderCard {
        this.periodName = periodName
        return this
    }

    fun period(period: String?): HeaderCard {
        this.period = period
        return this
    }

    /**
     * A null argument stores the Int.MAX_VALUE sentinel, so builderTime treats the time as absent.
     */
    fun time(time: Int?): HeaderCard {
        this.time = time ?: Int.MAX_VALUE
        return this
    }

    fun timeSec(timeSec: Int?): HeaderCard {
        this.timeSec = timeSec ?: Int.MAX_VALUE
        return this
    }

    fun periodTimeFormat(periodTimeFormat: String?): HeaderCard {
        this.periodTimeFormat = periodTimeFormat
        return this
    }
    fun matchTime(matchTime: Int?): HeaderCard {
        this.matchTime = matchTime ?: Int.MAX_VALUE
        return this
    }

    fun createdAt(createdAt: Long): HeaderCard {
        this.createdAt = createdAt
        return this
    }

    fun colorCard(colorCard: String?): HeaderCard {
        this.colorCard = colorCard
        return this
    }

    fun isSummary(): HeaderCard {
        this.summary = true
        return this
    }

    /**
     * Null, "" or "transparent" in any case gives white; any other string goes to
     * Color.parseColor, e.g. "#FF0000" gives red, and a string it cannot parse throws
     * IllegalArgumentException.
     */
    private fun builderBackgroundColor(backgroundColor: String?): Int {
        return if (backgroundColor.isNullOrEmpty() || backgroundColor.toLowerCase() == TRANSPARENT) {
            ContextCompat.getColor(context, android.R.color.white)
        } else {
            Color.parseColor(backgroundColor)
        }

    }

    /**
     * Must be called after the setters, because they change only fields; calling it again redraws
     * from the current fields.
     */
    fun build() {
        setBackgroundColor(builderBackgroundColor(colorCard))
        fillHeader(summary, iconUrl, iconDrawable, builderTime(time, matchTime, timeSec, createdAt, periodTimeFormat, period, periodName))
    }

    /**
     * A non-empty iconUrl takes priority over iconDrawable, and a drawable id of 0 counts as no
     * icon, so the icon view is then gone. In summary mode, this card and both header views are
     * passed to goneViews.
     */
    private fun fillHeader(isSummary: Boolean, iconUrl: String?, iconDrawable: Int, headerText: String) {
        if (!isSummary) {
            val headerIcon: AppCompatImageView = findViewById(R.id.header_card_image_view_header_icon)
            if (!iconUrl.isNullOrEmpty()) {
                headerIcon.load(iconUrl)
                headerIcon.visible()
            } else {
                if (iconDrawable != 0) {
                    headerIcon.setBackgroundResource(iconDrawable)
                    headerIcon.visible()
                } else headerIcon.gone()
            }
            findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title).run {
                text = headerText
                visible()
            }
        } else {
            goneViews(
                    this,
                    findViewById<AppCompatImageView>(R.id.header_card_image_view_header_icon),
                    findViewById<AppCompatTextView>(R.id.header_card_text_view_header_title))
        }
    }

    /**
     * Uses the time-based strings only when time is set and period is non-empty. Otherwise it uses
     * the period-only string if period is non-empty, and falls back to the relative date of
     * createdAt. Example: time=30, period="2", periodTimeFormat="continuous", matchTime=75,
     * timeSec=12 gives the time-and-seconds string with 75, 12, "2" and periodName. Example:
     * time=30 with an empty period goes to formatDateTime.
     */
    private fun builderTime(time: Int, matchTime: Int, timeSec: Int, createdAt: Long, periodTimeFormat: String?, period: String?, periodName: String?): String {
        return if (time != Int.MAX_VALUE && !period.isNullOrEmpty()) {
            // Shadows the parameter so the continuous case can swap in matchTime.
            var time = time
            if (periodTimeFormat == CONTINUOUS && matchTime != Int.MAX_VALUE) {
                time = matchTime
            }

            if (timeSec != Int.MAX_VALUE) {
                context.getString(R.string.header_card_text_view_time_timesec_period_period_name, time, timeSec, period, periodName)
            } else {
                context.getString(R.string.header_card_text_view_time_period_period_name, time, period, periodName)
            }
        } else {
            if (!period.isNullOrEmpty()) {
                context.getString(R.string.header_card_text_view_period_period_name, period, periodName)
            } else {
                formatDateTime(createdAt)
            }

        }
    }

    /**
     * Today: if the hour difference is 0, minutesAgo above 0 gives the minutes string, and 0 or a
     * negative value gives the seconds string; otherwise the hours string. Yesterday gets its own
     * string, and any other date shows the month, day and time.
     */
    private fun formatDateTime(createdAt: Long): String {
        val date = Date(createdAt)
        return when {
            date.isToday() -> {
                val hoursAgo = date.hoursDiff()
                if (hoursAgo == 0) {
                    val minutesAgo = date.minutesDiff()
                    if (minutesAgo > 0) {
                        context.getString(R.string.header_card_text_view_minute_ago, minutesAgo)
                    } else {
                        context.getString(R.string.header_card_text_view_seconds_ago)
                    }
                } else {
                    context.getString(R.string.header_card_text_view_hour_ago, hoursAgo)
                }
            }
            date.isYesterday() -> context.getString(R.string.header_card_text_view_yesterday)
            else -> {
                // Month abbreviation with its first letter capitalized, two-digit day and 24-hour
                // time, e.g. a date of 5 March at 14:07 yields "Mar", "05" and "14:07" in an
                // English locale.
                context.getString(
                        R.string.header_card_text_view_seven_days_before,
                        date.formatByPattern("MMM").capitalize(),
                        date.formatByPattern("dd"),
                        date.formatByPattern("HH:mm")
                )
            }
        }
    }

}
