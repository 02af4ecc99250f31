package com.tormerix.sja.data.db

import java.util.Calendar

// Ranges are half-open, [start, end): each End is the first millisecond of the next period,
// matching the queries' "start_time >= ? AND start_time < ?". The Calendar passed in is not changed.

private fun Calendar.startOfDay(): Calendar = (clone() as Calendar).apply {
    set(Calendar.HOUR_OF_DAY, 0)
    set(Calendar.MINUTE, 0)
    set(Calendar.SECOND, 0)
    set(Calendar.MILLISECOND, 0)
}

fun getDayStart(cal: Calendar): Long = cal.startOfDay().timeInMillis

fun getDayEnd(cal: Calendar): Long = cal.startOfDay().apply { add(Calendar.DAY_OF_MONTH, 1) }.timeInMillis

/** 周一为一周的第一天 */
private fun Calendar.startOfWeek(): Calendar = startOfDay().apply {
    add(Calendar.DAY_OF_MONTH, -((get(Calendar.DAY_OF_WEEK) + 5) % 7))
}

fun getWeekStart(cal: Calendar): Long = cal.startOfWeek().timeInMillis

fun getWeekEnd(cal: Calendar): Long = cal.startOfWeek().apply { add(Calendar.DAY_OF_MONTH, 7) }.timeInMillis

private fun Calendar.startOfMonth(): Calendar = startOfDay().apply { set(Calendar.DAY_OF_MONTH, 1) }

fun getMonthStart(cal: Calendar): Long = cal.startOfMonth().timeInMillis

fun getMonthEnd(cal: Calendar): Long = cal.startOfMonth().apply { add(Calendar.MONTH, 1) }.timeInMillis

private fun startOfYear(year: Int): Calendar = Calendar.getInstance().apply {
    clear()
    set(year, Calendar.JANUARY, 1)
}

fun getYearStart(year: Int): Long = startOfYear(year).timeInMillis

fun getYearEnd(year: Int): Long = startOfYear(year + 1).timeInMillis

/** 秒 -> 小时，例如 5400 秒为 1.5 小时 */
fun Long.toHours(): Double = this / 3600.0
