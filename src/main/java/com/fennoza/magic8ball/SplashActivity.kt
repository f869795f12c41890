/*
 * Shows a launch screen that fades the logo in, holds it, then fades it out, and after four
 * seconds opens MainActivity and finishes itself. A main-thread Handler carries the delayed start,
 * and onDestroy removes the pending runnable.
 */
package com.fennoza.magic8ball

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_splash)

    // Hide the AppBar
    supportActionBar!!.hide()

    // Hide the logo
    findViewById<ImageView>(R.id.logo).visibility = View.INVISIBLE

    // Fade-in runs 0–2000 ms and fade-out 2200–4200 ms, holding the logo for 200 ms; the main
    // screen opens at 4000 ms, before the fade-out completes.
    AnimationSet(true).apply {
      addAnimation(fadeInAnimation(this@SplashActivity, 0, 2000))
      addAnimation(fadeOutAnimation(this@SplashActivity, 2200, 2000))
    }.also { animationSet ->
      // Start fading in and out animation of the logo
      findViewById<ImageView>(R.id.logo).startAnimation(animationSet)
    }

    // Start the main activity after 4 seconds
    handler.postDelayed(startActivityRunnable, 4000)
  }

  override fun onDestroy() {
    // Leaving the splash before the 4 seconds cancels the start of the main activity.
    handler.removeCallbacks(startActivityRunnable)
    super.onDestroy()
  }

  private fun fadeInAnimation(context: Context, startOffset: Long, duration: Long): Animation {
    return AlphaAnimation(0.0f, 1.0f).apply {
      this.startOffset = startOffset
      this.duration = duration
    }
  }

  private fun fadeOutAnimation(context: Context, startOffset: Long, duration: Long): Animation {
    return AlphaAnimation(1.0f, 0f).apply {
      this.startOffset = startOffset
      this.duration = duration
    }
  }

  /**
   * As property initializers, the handler and runnable exist before onCreate posts them.
   */
  private val handler = Handler(Looper.getMainLooper())

  private val startActivityRunnable: Runnable = object : Runnable {
    override fun run() {
      startActivity(Intent(this@SplashActivity, MainActivity::class.java))
      // Finishing removes the splash from the back stack, so Back from the main screen doesn't
      // return here.
      finish()
    }
  }
}
