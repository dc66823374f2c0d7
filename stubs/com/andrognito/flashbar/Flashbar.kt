// Stand-in for Flashbar (an in-app notification bar library, not served here): keeps the
// settings the app gives it; nothing is drawn, and dismiss() only marks the bar dismissed.
package com.andrognito.flashbar

import android.app.Activity
import com.andrognito.flashbar.anim.FlashAnimBarBuilder

class Flashbar private constructor(private val builder: Builder) {

    enum class Gravity { TOP, BOTTOM }

    interface OnTapListener {
        fun onTap(flashbar: Flashbar)
    }

    private var dismissed = false

    /**
     * This stub only sets a flag. The library's dismiss() hides the bar on screen.
     */
    fun dismiss() {
        dismissed = true
    }

    class Builder(private val activity: Activity) {
        private var gravity = Gravity.BOTTOM
        private var showIcon = false
        private var duration = -1L
        private var barTapListener: OnTapListener? = null
        private var enterAnimation: FlashAnimBarBuilder? = null
        private var exitAnimation: FlashAnimBarBuilder? = null
        private var castShadow = true

        fun gravity(gravity: Gravity): Builder = apply { this.gravity = gravity }
        fun showIcon(): Builder = apply { showIcon = true }
        fun duration(millis: Long): Builder = apply { duration = millis }
        fun listenBarTaps(listener: OnTapListener): Builder = apply { barTapListener = listener }
        fun enterAnimation(builder: FlashAnimBarBuilder): Builder = apply { enterAnimation = builder }
        fun exitAnimation(builder: FlashAnimBarBuilder): Builder = apply { exitAnimation = builder }
        fun castShadow(shadow: Boolean): Builder = apply { castShadow = shadow }

        fun build(): Flashbar = Flashbar(this)
    }
}
