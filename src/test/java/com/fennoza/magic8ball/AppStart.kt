/*
 * Builds the app's activities under Robolectric the way a device would start them. launchSplash
 * starts SplashActivity from the package's launcher intent. openMain first prepares the host: it
 * registers media info for the background music, adds an accelerometer, and installs a create
 * listener that stores each new player in music. It then runs the splash until that screen starts
 * MainActivity. The host setup must come before the splash runs, because the MainActivity built at
 * the end needs it.
 */
package com.fennoza.magic8ball

import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaPlayer
import android.net.Uri
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.util.DataSource
import java.util.concurrent.TimeUnit

/** Starts SplashActivity from the launcher intent, as a device does. */
fun launchSplash(): ActivityController<SplashActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The !! fails the test at once if the manifest declares no launcher activity for the package.
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    return Robolectric.buildActivity(SplashActivity::class.java, launch).setup()
}

/** The player that MainActivity created last. */
var music: MediaPlayer? = null

/**
 * Runs the app from its start to the MainActivity that the splash opens, on a host with an
 * accelerometer and the music's media info.
 */
fun openMain(): ActivityController<MainActivity> {
    val app = RuntimeEnvironment.getApplication()
    // The host's part of a device: the codec's media info for raw/bg_music, and an accelerometer.
    val uri = Uri.parse("android.resource://${app.packageName}/${R.raw.bg_music}")
    // The shadow player gets this info for the resource URI: a 60,000 ms track that prepares with
    // no delay.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), ShadowMediaPlayer.MediaInfo(60_000, 0))
    // Every player created after this, in any later openMain too, overwrites music, so it always
    // points at the newest one.
    ShadowMediaPlayer.setCreateListener { player, _ -> music = player }
    val sensors = app.getSystemService(SensorManager::class.java)
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
    val splash = launchSplash().get()
    // The splash starts MainActivity at the 4000 ms mark, so any shorter idle would leave next
    // null.
    ShadowLooper.idleMainLooper(4000, TimeUnit.MILLISECONDS)
    val next = shadowOf(splash).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, next).setup()
}
