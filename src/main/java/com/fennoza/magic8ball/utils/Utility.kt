/*
 * Holds the preference names shared with MainActivity and runs the prediction sequence.
 * shakeAnimation shakes the ball; when that animation starts it hides the prediction view,
 * vibrates and loads a random answer image, and when it ends displayPrediction fades the answer
 * in. The top-level isAnimating flag ties these together: it is set when the shake starts and
 * cleared only when the fade-in ends, and shakeAnimation returns early while it is set.
 */
package com.fennoza.magic8ball.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.fennoza.magic8ball.R

// App Constants
const val KeySharedPreferenceName = "MAGIC_8_BALL_SHARED_PREFERENCE"
const val KeySoundPreference = "KEY_SOUND_PREFERENCE"

var isAnimating = false

fun shakeAnimation(context: Context, ballView: View, predictView: View) {
    if (isAnimating) return

    // Set up shake animation
    val shakeAnimation: Animation = AnimationUtils.loadAnimation(context, R.anim.shake)
    ballView.startAnimation(shakeAnimation)
    shakeAnimation.setAnimationListener(object : Animation.AnimationListener {

        override fun onAnimationStart(animation: Animation?) {
            isAnimating = true
            // The new image is set while the view is hidden, so the old answer is never seen
            // changing.
            predictView.visibility = View.INVISIBLE

            // Vibrate device
            vibrate(context)

            // Generate a prediction
            generateRandomPrediction(context, predictView)
        }

        override fun onAnimationRepeat(animation: Animation?) { /* Do nothing */ }

        override fun onAnimationEnd(animation: Animation?) {
            // Show prediction
            displayPrediction(predictView)
            // Show the prediction ImageView
            predictView.visibility = View.VISIBLE
        }
    })
}

fun displayPrediction(predictView: View) {
    AlphaAnimation(0.0f, 1.0f).also { animation ->
        animation.interpolator = DecelerateInterpolator()
        // The answer fades from transparent to opaque over one second, slowing toward the end; the
        // end of this fade re-enables shaking.
        animation.duration = 1000
        predictView.startAnimation(animation)
        animation.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationEnd(animation: Animation?) {
                isAnimating = false
            }

            override fun onAnimationRepeat(animation: Animation?) { /* Do nothing */ }
            override fun onAnimationStart(animation: Animation?) { /* Do nothing */}
        })
    }
}

fun generateRandomPrediction(context: Context, predictView: View) {
    // Inclusive range of 20 values; for example 7 selects the drawable named p7, looked up by name
    // at runtime.
    val index = (0..19).random()
    with(predictView as ImageView) {
        setImageDrawable(
            ContextCompat.getDrawable(
                context,
                context.resources.getIdentifier("p$index", "drawable", context.packageName)
            )
        )
    }
}

fun vibrate(context: Context) {
    ContextCompat.getSystemService(context, Vibrator::class.java)?.apply {
        // Timings alternate wait/on starting with a 0 ms delay: four 100 ms pulses separated by
        // 100 ms pauses, 700 ms in total; -1 means no repeat.
        val pattern = longArrayOf(0, 100, 100, 100, 100, 100, 100, 100)
        // VibrationEffect exists from API 26; older devices use the long-array overload with the
        // same pattern.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            vibrate(pattern, -1)
        }
    }
}
