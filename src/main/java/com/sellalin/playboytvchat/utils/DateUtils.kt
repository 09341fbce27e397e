/*
 * Formats dates and times for display and does small time arithmetic, using four shared
 * java.text.DateFormat instances built once for the default locale. formatDate picks one of those
 * formats by an integer code, and code 4 asks isToday whether to prefix a localized "today" label
 * or fall back to the full date.
 */
package com.sellalin.playboytvchat.utils

import android.content.Context
import com.sellalin.xpandedlibrary.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

object DateUtils {
    /** For Java callers that write DateUtils.instance. */
    @JvmField
    val instance = this

    /**
     * Created once when the object loads, so they keep the default locale and time zone of that
     * moment.
     */
    private val shortTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
    private val shortDateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
    private val longDateFormat = DateFormat.getDateInstance(DateFormat.LONG)
    private val fullDateFormat = DateFormat.getDateInstance(DateFormat.FULL)

    /**
     * Positive when millis lies in the past; a future timestamp gives a negative result.
     */
    fun millisSince(millis: Long): Long {
        return System.currentTimeMillis() - millis
    }

    fun toSeconds(ms: Long) : Long {
        // Multiplies by 0.001 and truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1.
        return (ms * 0.001).toLong()
    }

    /**
     * Returns false for null; otherwise compares calendar days in the device's current time zone.
     */
    fun isToday(testDate: Date?): Boolean {
        if (testDate != null) {
            val c = Calendar.getInstance()
            // Day of year never exceeds 366, so year*1000+day is unique per calendar day: day 45
            // of year Y gives Y*1000+45.
            val nowDate = c.get(Calendar.DAY_OF_YEAR) + (c.get(Calendar.YEAR) * 1000)
            c.setTime(testDate)
            return nowDate == c.get(Calendar.DAY_OF_YEAR) + (c.get(Calendar.YEAR) * 1000)
        } else {
            return false
        }
    }

    // 0: short time, 1: short date, 2: long date, 3: full date,
    // 4: "today" plus short time for today, full date otherwise
    @Suppress("DEPRECATION")
    fun formatDate(context: Context, date: Date?, format: Int): String? {
        // A null date yields an empty string, while an unknown format code yields null.
        if (date == null) {
            return ""
        }

        var result: String?
        result = when(format) {
            0 -> shortTimeFormat.format(date)
            1 -> shortDateFormat.format(date)
            2 -> longDateFormat.format(date)
            3 -> fullDateFormat.format(date)
            4 -> {
                if (isToday(date)) {
                    "${context.resources.getText(R.string.today)}, ${shortTimeFormat.format(date)}"
                } else {
                    fullDateFormat.format(date)
                }
            }
            else -> null

        }

        return result
    }
}
