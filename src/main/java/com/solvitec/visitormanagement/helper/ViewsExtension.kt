/*
 * Adds view extensions that play the slide_up or slide_down animation resource. Each call sets a
 * fast-out-linear-in curve, a duration and a start delay, all in milliseconds, then starts the
 * animation on the view.
 */
package com.solvitec.visitormanagement.helper

import android.view.View
import android.view.animation.AnimationUtils
import androidx.interpolator.view.animation.FastOutLinearInInterpolator
import com.solvitec.visitormanagement.R

fun View.slideUp(animTime: Long, delayOffset: Long ) {
    val animate = AnimationUtils.loadAnimation(context, R.anim.slide_up)
    animate.interpolator = FastOutLinearInInterpolator()
    animate.duration = animTime
    // The animation waits this many milliseconds before running.
    animate.startOffset = delayOffset
    startAnimation(animate)
}

fun View.slideDown(animTime: Long, delayOffset: Long ) {
    val animate = AnimationUtils.loadAnimation(context, R.anim.slide_down)
    animate.interpolator = FastOutLinearInInterpolator()
    animate.duration = animTime
    animate.startOffset = delayOffset
    startAnimation(animate)
}
