/*
 * Turns numbers, epoch-millisecond timestamps and Calendar values into display text, and filters
 * decimal input. Number and date formats follow the device's default locale. The two @Composable
 * helpers read string resources, so they can only run during composition.
 */
package com.tormerix.sja.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.tormerix.sja.R
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

fun Double.formatCurrency(): String {
    val fmt = NumberFormat.getCurrencyInstance(Locale.getDefault())
    // Setting both limits fixes two decimals: 3.5 in a US locale prints as $3.50.
    fmt.maximumFractionDigits = 2
    fmt.minimumFractionDigits = 2
    return fmt.format(this)
}

fun Double.formatNumber(): String {
    val fmt = NumberFormat.getNumberInstance(Locale.getDefault())
    fmt.maximumFractionDigits = 2
    return fmt.format(this)
}

fun Double.formatCompactHours(): String {
    return when {
        // Values from 1000 up are shown in thousands, so 1234.0 gives 1.2k, while 999.96 stays
        // below the cut and rounds to 1000.0.
        this >= 1000 -> "%.1fk".format(this / 1000)
        else -> "%.1f".format(this)
    }
}

fun Long.formatDateTime(pattern: String = "yyyy-MM-dd HH:mm"): String {
    return SimpleDateFormat(pattern, Locale.getDefault()).format(this)
}

@Composable
fun Long.formatBackupTime(): String {
    // A future time gives a negative diff and shows as just now. 2.5 hours ago shows 2 hours
    // through integer division, and a day or more falls back to month-day clock time.
    val diff = System.currentTimeMillis() - this
    return when {
        diff < 60_000 -> stringResource(R.string.fmt_just_now)
        diff < 3_600_000 -> stringResource(R.string.fmt_minutes_ago, (diff / 60_000).toInt())
        diff < 86_400_000 -> stringResource(R.string.fmt_hours_ago, (diff / 3_600_000).toInt())
        else -> SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(this)
    }
}

fun Long.formatShortDate(): String {
    return SimpleDateFormat("MMM d", Locale.getDefault()).format(this)
}

/**
 * Filters input to only allow digits and a single decimal point.
 * Moves cursor to end.
 */
fun filterDecimalInput(value: TextFieldValue): TextFieldValue {
    // Keeps digits and only the first dot, so 1a2.3.4 becomes 12.34.
    val filtered = buildString {
        var hasDot = false
        for (ch in value.text) {
            when {
                ch.isDigit() -> append(ch)
                ch == '.' && !hasDot -> { append(ch); hasDot = true }
                // ignore all other characters
            }
        }
    }
    return TextFieldValue(filtered, TextRange(filtered.length))
}

/**
 * 将 Calendar 对象转换为带星期的本地化日期字符串。
 */
@Composable
fun Calendar.toLocalizedDateString(): String {
    // The else branch is unreachable for real weekdays but makes the when exhaustive over Int.
    val dayOfWeekRes = when (get(Calendar.DAY_OF_WEEK)) {
        Calendar.MONDAY -> R.string.fmt_weekday_mon
        Calendar.TUESDAY -> R.string.fmt_weekday_tue
        Calendar.WEDNESDAY -> R.string.fmt_weekday_wed
        Calendar.THURSDAY -> R.string.fmt_weekday_thu
        Calendar.FRIDAY -> R.string.fmt_weekday_fri
        Calendar.SATURDAY -> R.string.fmt_weekday_sat
        Calendar.SUNDAY -> R.string.fmt_weekday_sun
        else -> R.string.fmt_weekday_sun
    }
    // Calendar.MONTH starts at 0, hence the +1 so January appears as 1.
    return stringResource(
        R.string.fmt_date_with_weekday,
        get(Calendar.YEAR),
        get(Calendar.MONTH) + 1,
        get(Calendar.DAY_OF_MONTH),
        stringResource(dayOfWeekRes)
    )
}
