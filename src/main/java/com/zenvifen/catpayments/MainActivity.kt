package com.zenvifen.catpayments

import android.Manifest
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.animation.AccelerateInterpolator
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.animation.doOnEnd
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.zenvifen.catpayments.notification.YapeoCatchUpWorker
import com.zenvifen.catpayments.notification.YapeoListenerService
import java.util.concurrent.TimeUnit

class MainActivity : ComponentActivity() {

    private var sonidoInicio: MediaPlayer? = null

    /**
     * Launcher para pedir el permiso de notificaciones (Android 13+).
     */
    private val solicitarPermisoNotificaciones: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { /* resultado ignorado */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate so the splash theme is swapped out
        // before the window is set up.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        // Diseño edge-to-edge. Los iconos de la barra de estado y
        // de navegación se oscurecen para que se vean sobre el fondo claro de la app.
        enableEdgeToEdge()
        // Applied after enableEdgeToEdge so it overrides the icon colors that call picked; "light"
        // appearance means dark icons.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = true
            isAppearanceLightNavigationBars = true
        }

        // POST_NOTIFICATIONS is a runtime permission only from Android 13; on older versions
        // nothing is asked. A denial is ignored, so the app keeps working without notifications.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            solicitarPermisoNotificaciones.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Sonido de ingreso: `cat_sound` se reproduce al abrir la app.
        // savedInstanceState != null => la Activity se está recreando (rotación,
        // cambio de tema, etc.), no es una apertura nueva: no lo repetimos.
        if (savedInstanceState == null) {
            // MediaPlayer.create returns null if the sound can't be prepared; then nothing plays
            // and sonidoInicio stays null.
            sonidoInicio = MediaPlayer.create(this, R.raw.cat_sound)?.also { player ->
                player.setOnCompletionListener { it.release() }
                player.start()
            }
        }

        // Al salir del splash, el ícono se "escapa" hacia adelante y desvanece
        // (el sonidito sigue reproduciéndose mientras tanto).
        splashScreen.setOnExitAnimationListener { splashScreenView ->
            val salida = AnimatorSet().apply {
                playTogether(
                    ObjectAnimator.ofFloat(splashScreenView.view, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(splashScreenView.view, "scaleX", 1f, 1.15f),
                    ObjectAnimator.ofFloat(splashScreenView.view, "scaleY", 1f, 1.15f),
                )
                // Alpha and both scales run together for 260 ms, so the icon grows to 115% while
                // fading out.
                duration = 260L
                interpolator = AccelerateInterpolator()
                // The splash view is removed only after the animation ends, so the fade is not cut
                // off.
                doOnEnd { splashScreenView.remove() }
            }
            salida.start()
        }

        setContent {
            CatPaymentsApp()
        }
    }

    override fun onDestroy() {
        // Frees the player if the Activity is destroyed while the start sound is still playing.
        sonidoInicio?.release()
        sonidoInicio = null
        super.onDestroy()
    }
}

/**
 * Helpers (nivel archivo) para el ciclo de vida del "Modo Vendedor".
 */
private const val CATCHUP_WORK_NAME = "yapeo_catchup_vendedor"

/** Abre la pantalla de ajustes donde se concede el acceso a notificaciones. */
fun openNotificationListenerSettings(context: Context) {
    context.startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
}

/** Arranca el servicio de escucha del Modo Vendedor. */
fun iniciarServicioVendedor(context: Context) {
    // From Android 8 on, a service started this way must call startForeground shortly after it
    // starts, or the system stops it.
    ContextCompat.startForegroundService(context, Intent(context, YapeoListenerService::class.java))
}

/** Detiene el servicio de escucha del Modo Vendedor. */
fun detenerServicioVendedor(context: Context) {
    context.stopService(Intent(context, YapeoListenerService::class.java))
}

/** Activa el catch-up periódico (cada 15 min, con red) del Modo Vendedor. */
fun programarCatchUpVendedor(context: Context) {
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work. Each run also
    // waits for a network connection.
    val request = PeriodicWorkRequestBuilder<YapeoCatchUpWorker>(15, TimeUnit.MINUTES)
        .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .build()
    // KEEP leaves an already scheduled job with this name untouched and drops this request, so
    // repeated calls don't restart the schedule.
    WorkManager.getInstance(context).enqueueUniquePeriodicWork(
        CATCHUP_WORK_NAME,
        ExistingPeriodicWorkPolicy.KEEP,
        request,
    )
}

/** Cancela el catch-up periódico del vendedor. */
fun cancelarCatchUpVendedor(context: Context) {
    // Uses the same unique name as programarCatchUpVendedor; does nothing if no job is scheduled.
    WorkManager.getInstance(context).cancelUniqueWork(CATCHUP_WORK_NAME)
}
