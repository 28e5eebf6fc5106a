// Stand-in for the uni-app x runtime (io.dcloud.uts), which no registry serves: only the members
// that the pdOnnx module calls, with JavaScript number semantics for the Number operators.
package io.dcloud.uts

import android.app.ActivityThread
import android.content.Context

open class UTSObject

open class UTSJSONObject : UTSObject()

annotation class JsonNotNull

open class UTSError(message: String) : Exception(message)

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number {
        addAll(items)
        return size
    }
}

fun <E> _uA(vararg items: E): UTSArray<E> {
    val arr = UTSArray<E>()
    arr.addAll(items)
    return arr
}

object Date {
    fun now(): Number = System.currentTimeMillis()
}

object Math {
    /** JavaScript rounding: halves round towards +∞. */
    fun round(x: Number): Number = jsNumber(kotlin.math.floor(x.toDouble() + 0.5), true)
}

object UTSAndroid {
    fun getAppContext(): Context? = ActivityThread.currentApplication()
}

private fun Number.isIntegral(): Boolean = this !is Double && this !is Float

/** An integral result of integral operands stays an Int (or Long); anything else is a Double. */
private fun jsNumber(v: Double, integral: Boolean): Number = when {
    !integral || v != kotlin.math.floor(v) || v.isInfinite() -> v
    v >= Int.MIN_VALUE && v <= Int.MAX_VALUE -> v.toInt()
    else -> v.toLong()
}

operator fun Number.plus(other: Number): Number =
    jsNumber(toDouble() + other.toDouble(), isIntegral() && other.isIntegral())

operator fun Number.minus(other: Number): Number =
    jsNumber(toDouble() - other.toDouble(), isIntegral() && other.isIntegral())

operator fun Number.times(other: Number): Number =
    jsNumber(toDouble() * other.toDouble(), isIntegral() && other.isIntegral())

operator fun Number.div(other: Number): Number = toDouble() / other.toDouble()
