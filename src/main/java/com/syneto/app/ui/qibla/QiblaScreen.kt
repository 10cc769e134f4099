/*
 * Shows a compass needle that points toward the qibla. It combines a fixed bearing, computed once
 * from the saved location, with a live device heading read from the rotation-vector sensor.
 * QiblaScreen keeps heading and hasSensor as Compose state. The sensor listener writes heading,
 * which triggers recomposition, recomputes delta, and redraws the needle and the hint text.
 * Passing initialHeading skips sensor registration entirely, so the screen renders one fixed
 * state.
 */
package com.syneto.app.ui.qibla

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.syneto.app.data.SettingsStore
import com.syneto.app.data.V2Settings
import com.syneto.app.ui.quran.arabicDigits
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

@Composable
fun QiblaScreen(settings: V2Settings? = null, initialHeading: Float? = null, initialHasSensor: Boolean? = null) {
    val context = LocalContext.current
    // Settings are loaded once and remembered, so a different settings argument passed later is
    // not picked up while this composition lives.
    val currentSettings = remember { settings ?: SettingsStore(context).load() }
    var heading by remember { mutableFloatStateOf(initialHeading ?: 0f) }
    // Defaults to true, so the turn hint shows unless the effect below finds no manager or no
    // rotation-vector sensor.
    var hasSensor by remember { mutableStateOf(initialHasSensor ?: true) }

    // With an injected heading the sensor is never registered, so heading keeps its initial value
    // for the life of the screen.
    if (initialHeading == null) {
        // Keyed on Unit, the listener is registered once on entering composition and unregistered
        // on dispose, so it never outlives the screen.
        DisposableEffect(Unit) {
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
            val rotationSensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
            if (sensorManager == null || rotationSensor == null) {
                hasSensor = false
                // A DisposableEffect must return onDispose on every branch, even when there is
                // nothing to release.
                onDispose { }
            } else {
                val listener = object : SensorEventListener {
                    override fun onSensorChanged(event: SensorEvent) {
                        val rotationMatrix = FloatArray(9)
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values)
                        val orientation = FloatArray(3)
                        SensorManager.getOrientation(rotationMatrix, orientation)
                        // getOrientation gives the azimuth in radians in [-π, π]. Adding 360
                        // before the remainder maps it to [0, 360). For example, -90° becomes
                        // 270°.
                        heading = (Math.toDegrees(orientation[0].toDouble()).toFloat() + 360f) % 360f
                    }

                    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
                }
                sensorManager.registerListener(listener, rotationSensor, SensorManager.SENSOR_DELAY_UI)
                onDispose { sensorManager.unregisterListener(listener) }
            }
        }
    }

    // Remembered with no keys, so the bearing is computed once from the loaded coordinates and
    // never follows heading changes.
    val bearing = remember {
        qiblaBearing(currentSettings.latitude, currentSettings.longitude)
    }
    // Signed turn from the current heading to the qibla, in [-180, 180)
    val delta = ((bearing - heading + 540f) % 360f) - 180f

    Column(
        modifier = Modifier.fillMaxSize().padding(20.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("\u0627\u0644\u0642\u0628\u0644\u0629", style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(6.dp))
        Text(
            "\u0645\u0646 ${currentSettings.cityName} \u2022 \u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0643\u0639\u0628\u0629 ${arabicDigits(bearing.toInt())}\u00B0",
            style = MaterialTheme.typography.bodyMedium,
        )
        Spacer(Modifier.height(20.dp))

        Box(modifier = Modifier.size(280.dp), contentAlignment = Alignment.Center) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                // Insetting by 6 keeps the 6-pixel outer stroke inside the canvas bounds.
                val radius = size.minDimension / 2f - 6f
                val center = Offset(size.width / 2f, size.height / 2f)
                drawCircle(Color(0xFF1B3A5C), radius = radius, center = center, style = Stroke(width = 6f))
                drawCircle(Color(0xFFC79A34), radius = radius - 14f, center = center, style = Stroke(width = 2f))
                // Canvas angle 0 points along +x and y grows downward, so subtracting 90° puts
                // delta 0 at the top, and a positive delta swings the needle clockwise.
                val angleRad = Math.toRadians((delta - 90f).toDouble())
                val tip = Offset(
                    x = center.x + cos(angleRad).toFloat() * (radius - 24f),
                    y = center.y + sin(angleRad).toFloat() * (radius - 24f),
                )
                drawLine(Color(0xFFC79A34), start = center, end = tip, strokeWidth = 8f)
                drawCircle(Color(0xFFC79A34), radius = 10f, center = center)
                // A fixed tick at the top of the ring marks the device's forward direction, and
                // the needle meets it when delta is 0.
                drawRect(Color(0xFF1B3A5C), topLeft = Offset(center.x - 1.5f, center.y - radius), size = Size(3f, 18f))
            }
        }

        Spacer(Modifier.height(18.dp))
        // Without a sensor, heading stays 0, so the needle shows the bearing measured from the
        // top, and this static text replaces the turn hint.
        if (!hasSensor) {
            Text(
                "\u0627\u0644\u062c\u0647\u0627\u0632 \u0645\u0627\u0641\u064a\u0647\u0648\u0634 \u062d\u0633\u0627\u0633 \u0627\u062a\u062c\u0627\u0647\u060c \u0641\u0627\u0644\u0628\u0648\u0635\u0644\u0629 \u0645\u0634 \u0647\u062a\u062a\u062d\u0631\u0643. \u0627\u0644\u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0645\u062d\u0633\u0648\u0628 \u0644\u0644\u0643\u0639\u0628\u0629 \u0641\u0648\u0642.",
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            // Within 6° either way counts as aligned. Otherwise the truncated magnitude is shown
            // with one of two direction words, chosen by the sign of delta.
            Text(
                if (abs(delta) < 6f) "\u0623\u0646\u062a \u0641\u064a \u0627\u062a\u062c\u0627\u0647 \u0627\u0644\u0642\u0628\u0644\u0629" else "\u0644\u0641 \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 ${arabicDigits(abs(delta).toInt())}\u00B0 ${if (delta > 0f) "\u064a\u0645\u064a\u0646" else "\u0634\u0645\u0627\u0644"}",
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}

// Initial great-circle bearing from the given point to the Kaaba, in degrees [0, 360)
fun qiblaBearing(latitude: Double, longitude: Double): Float {
    val kaabaLat = Math.toRadians(21.4225)
    val kaabaLng = Math.toRadians(39.8262)
    val lat = Math.toRadians(latitude)
    val deltaLng = kaabaLng - Math.toRadians(longitude)
    val y = sin(deltaLng) * cos(kaabaLat)
    // The y and x values are the forward-azimuth components of the great circle toward the target
    // point, fed to atan2 to get the angle from north.
    val x = cos(lat) * sin(kaabaLat) - sin(lat) * cos(kaabaLat) * cos(deltaLng)
    // atan2 returns degrees in (-180, 180], and adding 360 before the remainder maps the result to
    // [0, 360). For example, -45 becomes 315.
    return ((Math.toDegrees(atan2(y, x)) + 360.0) % 360.0).toFloat()
}
