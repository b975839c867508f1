package com.zenvifen.catpayments

import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.startup.InitializationProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.provider.FirebaseInitProvider
import com.zenvifen.catpayments.data.AuthRepository
import com.zenvifen.catpayments.data.BusinessRepository
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.Yapeo
import com.zenvifen.catpayments.data.YapeoStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The host's part in the tests: what Android does before and around the app. */
object Anfitrion {
    /** Starts the manifest's providers (Robolectric does not) and leaves no session from an earlier test. */
    fun arrancar(): Application {
        val app = ApplicationProvider.getApplicationContext<Application>()
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java)
        Robolectric.setupContentProvider(InitializationProvider::class.java)
        AuthRepository.signOut()
        YapeoStore.detener()
        SessionCache.limpiar(app)
        esperar()
        return app
    }

    fun esperar() = shadowOf(Looper.getMainLooper()).idle()

    /** The notifications the app has posted in this test. */
    fun avisos(app: Application) = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /** Runs the app's suspending code on the main thread, as its screens do, until it ends. */
    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> correr(bloque: suspend () -> T): T {
        val tarea = CoroutineScope(Dispatchers.Unconfined).async { bloque() }
        repeat(500) {
            if (tarea.isCompleted) return tarea.getCompleted()
            esperar()
            Thread.sleep(2)
        }
        error("No terminó")
    }

    /** An owner with a fresh business, signed in: the sign-up path of the login screen. */
    fun duenoNuevo(email: String) = correr {
        AuthRepository.signUp(email, "secreto1")
        BusinessRepository.resolverNegocio()
    }

    private var escenario: ActivityScenario<MainActivity>? = null

    fun abrirApp(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { escenario = it }

    /** Closes the test's activity, so that its screens stop before the next test. */
    fun cerrarApp() {
        escenario?.close()
        escenario = null
    }

    fun yapeo(id: String, remitente: String, monto: Double, fecha: String, timestamp: Long, codigo: String? = null) =
        Yapeo(id, remitente, monto, fecha, "3:05 p. m.", 15, codigo, timestamp, "$remitente te envió un pago por S/ $monto")
}

fun ComposeTestRule.esperarTexto(texto: String) =
    waitUntil(5_000) { onAllNodes(hasText(texto)).fetchSemanticsNodes().isNotEmpty() }
