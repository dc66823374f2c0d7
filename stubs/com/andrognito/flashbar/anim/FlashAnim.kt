// Stand-in for Flashbar (an in-app notification bar library, not served here): animation
// settings for the bar, only kept.
package com.andrognito.flashbar.anim

import android.content.Context

class FlashAnim private constructor() {
    companion object {
        @JvmStatic
        fun with(context: Context): FlashAnimBuilder = FlashAnimBuilder(context)
    }
}

class FlashAnimBuilder internal constructor(private val context: Context) {
    fun animateBar(): FlashAnimBarBuilder = FlashAnimBarBuilder(context)
}

/**
 * Settings are only stored here. The library's builder turns them into the bar's enter and exit
 * animations.
 */
class FlashAnimBarBuilder internal constructor(private val context: Context) {
    private var duration = 500L
    private var alpha = false
    private var interpolator = "linear"

    fun duration(millis: Long): FlashAnimBarBuilder = apply { duration = millis }
    fun alpha(): FlashAnimBarBuilder = apply { alpha = true }
    fun overshoot(): FlashAnimBarBuilder = apply { interpolator = "overshoot" }
    fun accelerateDecelerate(): FlashAnimBarBuilder = apply { interpolator = "accelerateDecelerate" }
}
