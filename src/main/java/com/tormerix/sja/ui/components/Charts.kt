/*
 * Draws a vertical bar chart and a pie chart directly on a Compose Canvas, plus a legend built
 * from Rows. Both charts show centered placeholder text instead of a canvas when the data list is
 * empty. Both take colors by list index and fall back to the theme primary color when the colors
 * list is shorter than the data. Label text is measured with a remembered text measurer and drawn
 * at offsets computed from the measured size. The legend indexes colors the same way, so passing
 * one colors list to a chart and its legend keeps entries matched.
 */
package com.tormerix.sja.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.tormerix.sja.ui.theme.textSecondary

/**
 * 竖向条形图 — 纯 Compose Canvas 实现，无需第三方库
 */
@Composable
fun BarChart(
    data: List<Pair<String, Double>>,
    modifier: Modifier = Modifier,
    colors: List<Color> = emptyList(),
    maxValue: Double? = null,
) {
    // Returning early here means maxOf below never runs on an empty list, which would throw.
    if (data.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth().height(200.dp).padding(8.dp), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    val measurer = rememberTextMeasurer()
    val textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 11.sp)
    val gridColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
    // 显式给出的最大值原样使用，否则取数据最大值且至少为 1
    val actualMax = maxValue ?: data.maxOf { it.second }.coerceAtLeast(1.0)
    val primary = MaterialTheme.colorScheme.primary

    Canvas(modifier = modifier.fillMaxWidth().height(200.dp).padding(8.dp)) {
        // The plot area is inset 32dp on the left for Y-axis labels and 48dp at the bottom for the
        // tilted X-axis labels.
        val bottomPadding = 48.dp.toPx()
        val leftPadding = 32.dp.toPx()
        val topPadding = 8.dp.toPx()
        val chartWidth = size.width - leftPadding
        val chartHeight = size.height - bottomPadding - topPadding
        // Each entry gets an equal slot of chartWidth / data.size and its bar fills half of it;
        // for example, 300px across 3 entries gives 100px slots and 50px bars.
        val barWidth = chartWidth / data.size * 0.5f
        val gap = chartWidth / data.size
        val chartBottom = topPadding + chartHeight

        fun fmtLabel(v: Double): String = "%.0f".format(v)

        // Y 轴
        drawLine(gridColor, Offset(leftPadding, topPadding), Offset(leftPadding, chartBottom))
        // X 轴
        drawLine(gridColor, Offset(leftPadding, chartBottom), Offset(size.width, chartBottom))

        // Y 轴刻度
        for (i in 0..5) {
            // Six ticks split the height into fifths, so with actualMax 50 the labels read 0, 10,
            // 20, 30, 40 and 50 from bottom to top, right-aligned 4dp left of the Y axis.
            val y = chartBottom - (chartHeight * i / 5)
            val label = fmtLabel(actualMax * i / 5)
            val textLayout = measurer.measure(label, textStyle)
            drawText(measurer, label, topLeft = Offset(leftPadding - textLayout.size.width - 4.dp.toPx(), y - textLayout.size.height / 2), style = textStyle)
            // No gridline is drawn at i = 0 because the X axis already lies there.
            if (i > 0) drawLine(gridColor.copy(alpha = 0.15f), Offset(leftPadding, y), Offset(size.width, y))
        }

        // 条形 + X 轴倾斜标注
        data.forEachIndexed { index, (label, value) ->
            val barHeight = (value / actualMax * chartHeight).toFloat()
            // This centers the bar in its slot; with leftPadding 64px, gap 100 and barWidth 50,
            // index 1 gives 64 + 100 + 50 - 25 = 189.
            val x = leftPadding + gap * index + gap / 2 - barWidth / 2
            val y = chartBottom - barHeight

            // A negative value gives a negative height, which is clamped to zero, so that bar
            // draws with no height.
            drawRoundRect(
                color = colors.getOrElse(index) { primary },
                topLeft = Offset(x, y),
                size = Size(barWidth, barHeight.coerceAtLeast(0f)),
                cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
            )

            // X 轴标签：旋转绘制，超出宽度时省略
            val slotCenter = leftPadding + gap * index + gap / 2
            val rotateDeg = -35f
            // Labels may be up to 1.8 slot widths wide, but never narrower than 48dp; longer text
            // is cut to one line with an ellipsis.
            val maxLabelW = (gap * 1.8f).coerceAtLeast(48.dp.toPx())
            val labelTop = chartBottom + 8.dp.toPx()

            // Canvas 级别旋转（rotate + translate）
            drawContext.canvas.save()
            // The canvas is translated before it is rotated, so the label pivots about the slot
            // center just below the axis; the negative angle tilts the text upward to the right.
            drawContext.canvas.translate(slotCenter, labelTop)
            drawContext.canvas.rotate(rotateDeg)

            val textLayout = measurer.measure(
                text = label,
                style = textStyle,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                constraints = Constraints(maxWidth = maxLabelW.toInt())
            )
            // The horizontal offset of minus half the label width centers the text on the rotated
            // origin.
            drawText(textLayout, topLeft = Offset(-textLayout.size.width / 2f, 0f))  // 相对旋转原点居中
            // This restore pairs with the save above, so the next bar is drawn in the unrotated
            // frame.
            drawContext.canvas.restore()
        }
    }
}

/**
 * 饼图 — 纯 Canvas，带百分比标签
 */
@Composable
fun PieChart(
    data: List<Pair<String, Double>>,
    modifier: Modifier = Modifier,
    colors: List<Color> = emptyList(),
) {
    if (data.isEmpty()) {
        Box(modifier = modifier.fillMaxWidth().height(180.dp).padding(8.dp), contentAlignment = Alignment.Center) {
            Text("暂无数据", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
        }
        return
    }
    // A zero sum is replaced by 1 to avoid dividing by zero; any other sum closes the circle.
    val total = data.sumOf { it.second }.takeIf { it > 0.0 } ?: 1.0
    val measurer = rememberTextMeasurer()
    val textStyle = TextStyle(color = MaterialTheme.colorScheme.onSurface, fontSize = 10.sp)
    val primary = MaterialTheme.colorScheme.primary

    Canvas(modifier = modifier.fillMaxWidth().height(180.dp).padding(8.dp)) {
        // The pie is fitted to the shorter side of the canvas.
        val diameter = minOf(size.width, size.height)
        // Here r is the side length of the bounding square, not a radius; for a 400x164px canvas
        // at density 1 this gives cx 126, cy 8 and side 148, which puts the circle's center at x
        // 200.
        val cx = (size.width - diameter) / 2 + 8.dp.toPx()
        val cy = 8.dp.toPx()
        val r = diameter - 16.dp.toPx()
        val rect = Rect(Offset(cx, cy), Size(r, r))

        // Slices start at the top (-90 degrees) and proceed clockwise.
        var startAngle = -90f
        data.forEachIndexed { i, (label, value) ->
            val sweep = (value / total * 360).toFloat()
            val color = colors.getOrElse(i) { primary }
            drawArc(color, startAngle, sweep, true, rect.topLeft, rect.size)
            // A white outline over each filled slice separates it from its neighbors.
            drawArc(Color.White, startAngle, sweep, true, rect.topLeft, rect.size, style = Stroke(2.dp.toPx()))

            // Only slices wider than 20 degrees, about 5.6% of the total, get a percentage label.
            if (sweep > 20f) {
                val midAngle = Math.toRadians((startAngle + sweep / 2).toDouble())
                // The label sits 65% of the way from the center toward the rim, along the slice's
                // middle angle.
                val labelR = rect.size.width / 2 * 0.65f
                val lx = (rect.center.x + Math.cos(midAngle) * labelR).toFloat()
                val ly = (rect.center.y + Math.sin(midAngle) * labelR).toFloat()
                // Percentages are rounded to whole numbers, so the labels need not add up to 100.
                val pct = "%.0f%%".format(value / total * 100)
                val layout = measurer.measure(pct, textStyle)
                drawText(measurer, pct, topLeft = Offset(lx - layout.size.width / 2, ly - layout.size.height / 2), style = textStyle.copy(color = Color.White))
            }
            startAngle += sweep
        }
    }
}

/**
 * 图例 — 每行 3 个
 */
@Composable
fun ChartLegend(labels: List<String>, colors: List<Color>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.padding(horizontal = 8.dp), horizontalAlignment = Alignment.Start) {
        // Labels are split into rows of three; the last row may hold fewer items, and because
        // every item has weight 1, those items widen to share the full row.
        labels.chunked(3).forEachIndexed { rowIndex, row ->
            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                row.forEachIndexed { i, label ->
                    val color = colors.getOrElse(rowIndex * 3 + i) { Color.Gray }
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        Canvas(modifier = Modifier.padding(end = 4.dp).size(8.dp)) {
                            drawCircle(color = color)
                        }
                        Text(label, style = MaterialTheme.typography.labelSmall, fontSize = 10.sp)
                    }
                }
            }
        }
    }
}
