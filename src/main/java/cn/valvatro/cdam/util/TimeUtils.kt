/*
 * Formats epoch milliseconds as date strings and counts calendar-day differences between two
 * Calendar values.
 */
package cn.valvatro.cdam.util

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object TimeUtils {

    // 将毫秒数转换为指定格式的时间，毫秒数为空时返回 null:
    fun parseFormatted(millis: Long?, pattern: String): String? {
        if (millis == null) return null
        // Builds a new formatter on each call, using the Chinese locale and the default time zone.
        return SimpleDateFormat(pattern, Locale.CHINA).format(Date(millis))
    }

    fun getDate(millis: Long): String {
        val date = Date(millis)
        // Uses the default locale and time zone.
        val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        return format.format(date)
    }

    // 两个 Calendar 的天数差:
    fun diffDays(day1: Calendar, day2: Calendar): Int {
        // Clones are taken because the loop below mutates day1 with add, which would otherwise
        // alter the caller's object.
        var day1 = day1.clone() as Calendar
        var day2 = day2.clone() as Calendar
        if (day1.get(Calendar.YEAR) == day2.get(Calendar.YEAR))
            return Math.abs(day1.get(Calendar.DAY_OF_YEAR) - day2.get(Calendar.DAY_OF_YEAR))
        else {
            // The swap makes day1 the later year, so the result is never negative.
            if (day2.get(Calendar.YEAR) > day1.get(Calendar.YEAR)) {
                val temp = day1
                day1 = day2
                day2 = temp
            }
            var yearDays = 0
            val day1DayOfYear = day1.get(Calendar.DAY_OF_YEAR)
            // 逐年回退较晚的日期，累加每年的天数
            while (day1.get(Calendar.YEAR) > day2.get(Calendar.YEAR)) {
                day1.add(Calendar.YEAR, -1)
                // After each step back, the days of the year just entered are added; a later day
                // 10 with an earlier day 366 of a leap year gives 10+366-366=10.
                yearDays += day1.getActualMaximum(Calendar.DAY_OF_YEAR)
            }
            return day1DayOfYear + yearDays - day2.get(Calendar.DAY_OF_YEAR)
        }
    }
}
