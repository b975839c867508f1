/*
 * Tests Yape notification capture and voice announcements under Robolectric. Each test builds the
 * notification listener service and posts StatusBarNotifications to it. It then reads back the
 * Firestore stub's yapeos collection, the private detail, the app's own notifications and the last
 * text the shadow TextToSpeech spoke. The engine is reached by reflection through VozAnunciador's
 * static tts field. Its pitch is read from TextToSpeech's internal params, so voice settings can
 * be checked without a real engine.
 */
package com.zenvifen.catpayments

import android.Manifest
import android.app.Notification
import android.content.Intent
import android.os.Bundle
import android.os.Process
import android.service.notification.StatusBarNotification
import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.firebase.firestore.FirebaseFirestore
import com.zenvifen.catpayments.data.GENERO_VOZ_MASCULINA
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.YapeoStore
import com.zenvifen.catpayments.data.awaitResult
import com.zenvifen.catpayments.data.pitchPorGenero
import com.zenvifen.catpayments.notification.NotificationCatcherService
import com.zenvifen.catpayments.notification.VozAnunciador
import com.zenvifen.catpayments.notification.VozTestReceiver
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class CapturaYVozTest {
    /**
     * createEmptyComposeRule launches no activity: the tests open the app with Anfitrion.abrirApp,
     * and the rule then finds whichever Compose content is showing.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun cerrar() = Anfitrion.cerrarApp()

    /**
     * This is raised before each post, so the notifications of one test get ids 1, 2, 3 and never
     * share one. JUnit builds a new instance per test, so it starts from 0 each time.
     */
    private var clave = 0

    /** The system's part: the notification listener service, connected. */
    private fun servicio() = Robolectric.buildService(NotificationCatcherService::class.java).create().get()
        .also { it.onListenerConnected() }

    /**
     * Posts a notification with only content text, on channel "yape", as if it came from paquete.
     * The default is the Yape app's package; the first test passes another package once, and that
     * post adds nothing. Anfitrion.esperar runs before returning, so callers can assert right
     * after.
     */
    private fun publicar(servicio: NotificationCatcherService, texto: String, paquete: String = "com.bcp.innovacxion.yapeapp") {
        val notificacion = Notification.Builder(servicio, "yape").setContentText(texto).build()
        // The arguments, in order: package, op package, id, no tag, uid 0, pid 0, the
        // notification, this process's user, no group override and post time 0.
        servicio.onNotificationPosted(
            StatusBarNotification(paquete, paquete, ++clave, null, 0, 0, notificacion, Process.myUserHandle(), null, 0L)
        )
        Anfitrion.esperar()
    }

    /** The phone's text-to-speech engine, answering that it is ready. */
    private fun tts() = ReflectionHelpers.getStaticField<TextToSpeech>(VozAnunciador::class.java, "tts")

    /**
     * The returned shadow records what the app spoke; tests read lastSpokenText from it.
     */
    private fun motorDeVoz(): ShadowTextToSpeech = shadowOf(tts()).also { it.onInitListener.onInit(TextToSpeech.SUCCESS) }

    /**
     * TextToSpeech.setPitch keeps the pitch in mParams under "pitch" as an int of pitch times 100,
     * so setPitch(1.2f) reads back as 120. The assertions truncate the expected pitch the same
     * way.
     */
    private fun tono(): Int = ReflectionHelpers.getField<Bundle>(tts(), "mParams").getInt("pitch")

    /**
     * With an owner session, a valid Yape notification is saved, alerted and spoken. Three unfit
     * posts then add nothing. A valid post under a worker session is saved and alerted but not
     * spoken.
     */
    @Test
    fun yapeoCapturadoSeGuardaSeAvisaYSeAnuncia() {
        val app = Anfitrion.arrancar()
        // Granted up front, since the test expects the app to post its own notification.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val negocio = Anfitrion.duenoNuevo("captura@correo.pe")
        SessionCache.guardar(app, negocio.businessId, "owner")
        val servicio = servicio()
        val voz = motorDeVoz()
        // Cleared so that lastSpokenText can only come from the post below.
        voz.clearLastSpokenText()

        // The amount carries a thousands comma, so "1,250.50" must be read as 1250.5; "A1B2" is
        // the security code.
        publicar(servicio, "Ana Ruiz te envió un pago por S/ 1,250.50. El código de seguridad es: A1B2")
        val yapeos = FirebaseFirestore.getInstance().collection("businesses").document(negocio.businessId).collection("yapeos")
        val publico = Anfitrion.correr { yapeos.get().awaitResult() }.documents.single()
        assertEquals("Ana Ruiz", publico.getString("remitente"))
        assertEquals(1250.5, publico.getDouble("monto")!!, 0.0)
        // The code stays out of the public document. obtenerDetallePrivado returns it as first and
        // the raw notification text as second.
        assertNull(publico.getString("codigo"))
        val privado = Anfitrion.correr { YapeoStore.obtenerDetallePrivado(negocio.businessId, publico.id) }
        assertEquals("A1B2", privado.first)
        assertEquals("Ana Ruiz te envió un pago por S/ 1,250.50. El código de seguridad es: A1B2", privado.second)
        val aviso = Anfitrion.avisos(app).single()
        assertEquals("Yapeo confirmado", aviso.extras.getString(Notification.EXTRA_TITLE))
        // The alert drops the thousands comma and keeps two decimals, so 1,250.50 becomes 1250.50.
        assertEquals("S/ 1250.50 de Ana Ruiz", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Te han yapeado 1250.50 soles de Ana Ruiz", voz.lastSpokenText)

        // None of these three may be saved: a promotion with no payment, a payment with no amount,
        // and a payment from a package other than Yape's.
        publicar(servicio, "¡Yapea y gana! Participa en el sorteo de S/ 500")
        publicar(servicio, "Luis te envió un pago")
        publicar(servicio, "Ana Ruiz te envió un pago por S/ 9.00", paquete = "com.otro.banco")
        // Switching the role to worker keeps capture and alerts running but, as the assertions
        // below show, silences the voice.
        SessionCache.guardar(app, negocio.businessId, "worker")
        voz.clearLastSpokenText()
        publicar(servicio, "Luis Paz te envió un pago por S/ 3")
        assertNull(voz.lastSpokenText)
        // Two documents and two alerts: Ana Ruiz's payment and the worker-session Luis Paz
        // payment. So the three posts above added nothing.
        assertEquals(2, Anfitrion.correr { yapeos.get().awaitResult() }.documents.size)
        assertEquals(2, Anfitrion.avisos(app).size)
    }

    /**
     * Voice settings chosen in the Voz tab apply to the next announcement. First the Recibido
     * style with a masculine voice is chosen, then the switch that turns announcements off.
     */
    @Test
    fun ajustesDeVozGuardadosCambianElProximoAnuncio() {
        val app = Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("voz@correo.pe")
        Anfitrion.abrirApp()
        compose.esperarTexto("Tu negocio")
        compose.onNodeWithText("Voz").performClick()
        compose.onNodeWithText("Recibido").performClick()
        compose.onNodeWithText("Masculina").performClick()
        val servicio = servicio()
        val voz = motorDeVoz()

        publicar(servicio, "Ana te envió un pago por S/ 20")
        // A whole amount is spoken without decimals: 20 rather than 20.00, unlike 1250.50 in the
        // first test.
        assertEquals("Has recibido 20 soles de Ana", voz.lastSpokenText)
        assertEquals((pitchPorGenero(GENERO_VOZ_MASCULINA) * 100).toInt(), tono())

        // onNode needs exactly one match, so the Voz screen must hold a single toggleable node.
        // The next post shows that it silences announcements.
        compose.onNode(isToggleable()).performClick()
        voz.clearLastSpokenText()
        publicar(servicio, "Rosa te envió un pago por S/ 5")
        assertNull(voz.lastSpokenText)
        // The session opened through the UI belongs to the new owner's business; this test never
        // stores it with SessionCache.guardar.
        assertEquals(negocio.businessId, SessionCache.businessId(app))
    }

    /**
     * A broadcast to VozTestReceiver speaks a sample announcement. Its extras set amount, sender,
     * style, gender and tone. With no extras it falls back to 25.50 soles, no sender and the
     * feminine pitch.
     */
    @Test
    fun difusionDePruebaAnunciaConSusExtrasOPorDefecto() {
        val app = Anfitrion.arrancar()
        val extras = Intent(app, VozTestReceiver::class.java).putExtra("monto", 12.0).putExtra("remitente", "Rosa")
            .putExtra("estilo", "monto_primero_recibido").putExtra("genero", "masculina").putExtra("tono", "alarm")
        app.sendBroadcast(extras)
        Anfitrion.esperar()
        val voz = motorDeVoz()
        // The style monto_primero_recibido puts the amount first, and 12.0 is spoken as 12.
        assertEquals("12 soles recibidos de Rosa", voz.lastSpokenText)

        app.sendBroadcast(Intent(app, VozTestReceiver::class.java))
        Anfitrion.esperar()
        assertEquals("Te han yapeado 25.50 soles", voz.lastSpokenText)
        assertEquals((pitchPorGenero("femenina") * 100).toInt(), tono())
    }
}
