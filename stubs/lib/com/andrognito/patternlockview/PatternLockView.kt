// Stand-in for the unserved PatternLockView library: a grid of dots that records the dots a finger
// (or drawPattern, for code) passes over and tells its listeners when the pattern is complete.
package com.andrognito.patternlockview

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * Only onComplete exists in this stub; the library's listener also has onStarted, onProgress and
 * onCleared.
 */
interface PatternLockViewListener {
    fun onComplete(pattern: List<PatternLockView.Dot>)
}

class PatternLockView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    View(context, attrs) {

    /** A dot of the grid; id counts row by row from 0. */
    data class Dot(val id: Int, val row: Int, val column: Int)

    /**
     * This stub fixes the count at 3; the library reads it from the dotCount attribute and lets
     * code change it.
     */
    val dotCount = 3
    private val selected = mutableListOf<Dot>()
    private val listeners = mutableListOf<PatternLockViewListener>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    val pattern: List<Dot> get() = selected.toList()

    fun addPatternLockListener(listener: PatternLockViewListener) {
        listeners.add(listener)
    }

    fun removePatternLockListener(listener: PatternLockViewListener) {
        listeners.remove(listener)
    }

    fun clearPattern() {
        selected.clear()
        invalidate()
    }

    /** Draws a whole pattern through the given dot ids, as a finger would. */
    fun drawPattern(vararg ids: Int) {
        start()
        ids.forEach { add(Dot(it, it / dotCount, it % dotCount)) }
        complete()
    }

    private fun start() {
        selected.clear()
    }

    private fun add(dot: Dot) {
        if (dot in selected) return
        selected.add(dot)
        invalidate()
    }

    private fun complete() {
        listeners.toList().forEach { it.onComplete(pattern) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> start()
            MotionEvent.ACTION_UP -> complete()
        }
        val cellW = width / dotCount.toFloat()
        val cellH = height / dotCount.toFloat()
        val column = (event.x / cellW).toInt()
        val row = (event.y / cellH).toInt()
        // Only a touch near a dot's centre picks it, so a diagonal stroke skips its neighbours.
        if (event.actionMasked != MotionEvent.ACTION_UP && row in 0 until dotCount && column in 0 until dotCount &&
            Math.hypot((event.x - (column + .5f) * cellW).toDouble(), (event.y - (row + .5f) * cellH).toDouble()) < minOf(cellW, cellH) / 3
        ) add(Dot(row * dotCount + column, row, column))
        return true
    }

    override fun onDraw(canvas: Canvas) {
        val cellW = width / dotCount.toFloat()
        val cellH = height / dotCount.toFloat()
        for (row in 0 until dotCount) for (column in 0 until dotCount) {
            val picked = selected.any { it.row == row && it.column == column }
            paint.color = if (picked) Color.BLUE else Color.GRAY
            canvas.drawCircle((column + .5f) * cellW, (row + .5f) * cellH, minOf(cellW, cellH) / (if (picked) 5 else 8), paint)
        }
    }
}
