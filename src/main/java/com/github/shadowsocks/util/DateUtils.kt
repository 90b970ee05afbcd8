/*
 * Converts between formatted strings, Date objects and epoch milliseconds, defaulting to the
 * "yyyy-MM-dd HH:mm:ss" pattern, and checks a three-day window. between3Day parses a stored start
 * time through stringToLong; longToTime formats what is left of that window. longToString runs
 * long to string to Date and back to string.
 */
package com.github.shadowsocks.util

import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {

    /**
     * 判断是否是3天之内的当前时间
     */
    fun between3Day(startTime: String): Boolean{
        // Strings shorter than two characters count as outside the window; longer unparseable ones
        // make SimpleDateFormat.parse throw.
        if (startTime.length < 2)
            return false
        // The window is 3 × 86,400,000 = 259,200,000 ms; a start two days ago gives 172,800,000,
        // so the result is true.
        return System.currentTimeMillis() - stringToLong(startTime) < 3 * 86400000L
    }

    /**
     * 根据时间戳，获取剩余的时间段
     */
    fun longToTime(time: Long): String {
        // time is elapsed seconds; for time = 3661 the remainder is 255,539 s, giving 70 h, 58
        // min, 59 s, so hours are not capped at 24.
        val timeSecond = (86400 * 3 - time).toInt()
        val hour = timeSecond / 3600
        val minute = (timeSecond - hour * 3600) / 60
        val second = timeSecond - hour * 3600 - minute * 60
        val hStr = if (hour < 10) "0$hour" else "$hour"
        val mStr = if (minute < 10) "0$minute" else "$minute"
        val sStr = if (second < 10) "0$second" else "$second"
        return "    $hStr : $mStr : $sStr"
    }

    /**
     * 将字符串转为时间戳
     */

    fun stringToLong(strTime: String?, formatType: String? = "yyyy-MM-dd HH:mm:ss"): Long {
        val date: Date? = stringToDate(strTime, formatType) // String类型转成date类型
        return if (date == null) {
            0
        } else {
            dateToLong(date) // date类型转成long类型
        }
    }

    /**
     * 将date转为时间戳
     */
    fun dateToLong(date: Date): Long {
        return date.time
    }

    /**
     * 将字符串转为date
     */
    fun stringToDate(strTime: String?, formatType: String? = "yyyy-MM-dd HH:mm:ss"): Date? {
        // A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        val formatter = SimpleDateFormat(formatType)

        return formatter.parse(strTime)
    }

    /**
     * 将long转为时间 -- 可返回date，string
     */

    fun longToString(currentTime: Long = System.currentTimeMillis(), formatType: String? = "yyyy-MM-dd HH:mm:ss"): String {
        val date: Date? = longToDate(currentTime, formatType) // long类型转成Date类型
        return dateToString(date, formatType) // date类型转成String
    }

    fun longToDate(currentTime: Long, formatType: String? = "yyyy-MM-dd HH:mm:ss"): Date? {
        // The round trip through the pattern drops anything finer than the pattern holds, so
        // milliseconds are cut with the default format.
        val strTime: String = dateToString(Date(currentTime), formatType) // long转成string
        return stringToDate(strTime, formatType) // string转成date
    }

    fun dateToString(data: Date?, formatType: String? = "yyyy-MM-dd HH:mm:ss"): String {
        val sdf = SimpleDateFormat(formatType)
        return sdf.format(data)
    }
}
