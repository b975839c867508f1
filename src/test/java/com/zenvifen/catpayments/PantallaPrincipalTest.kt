/*
 * Tests the main screen, opened through Anfitrion.abrirApp, against the in-process Firebase stubs.
 * It covers trial expiry for owner and worker, the live grouped yapeo list with totals and private
 * detail, team management, the account tab's links, and the worker-mode lifecycle. Each test
 * reaches the state a screen depends on by rewriting the business document with cambiarNegocio or
 * by adding yapeos to YapeoStore. Activities and services the app starts are read off the
 * Robolectric shadow application.
 */
package com.zenvifen.catpayments

import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.firestore.FirebaseFirestore
import com.zenvifen.catpayments.data.AuthRepository
import com.zenvifen.catpayments.data.BusinessRepository
import com.zenvifen.catpayments.data.MENSAJE_WHATSAPP_ANUAL
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.YapeoStore
import com.zenvifen.catpayments.data.awaitResult
import com.zenvifen.catpayments.data.whatsappUrlSoporte
import com.zenvifen.catpayments.notification.YapeoListenerService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class PantallaPrincipalTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun cerrar() = Anfitrion.cerrarApp()

    /**
     * Milliseconds in a day: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val dia = 86_400_000L

    /**
     * set replaces the whole business document in the Firestore stub, so any field left out of
     * datos is gone afterwards. In the first test only createdAt remains.
     */
    private fun cambiarNegocio(businessId: String, datos: Map<String, Any>) = Anfitrion.correr {
        FirebaseFirestore.getInstance().collection("businesses").document(businessId).set(datos).awaitResult()
    }

    /**
     * Four days after creation the trial is over. The owner sees the plans and a button that opens
     * WhatsApp with the annual message. A worker of the same business, signing in by username,
     * sees only a request to ask the owner.
     */
    @Test
    fun pruebaVencidaMuestraPlanesAlDuenoYAvisoAlVendedor() {
        val app = Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("vencido@correo.pe")
        Anfitrion.correr { BusinessRepository.crearTrabajador(app, negocio.businessId, "caja.vencida", "clave123") }
        cambiarNegocio(negocio.businessId, mapOf("createdAt" to System.currentTimeMillis() - 4 * dia))
        Anfitrion.abrirApp()
        compose.esperarTexto("Tu prueba gratis terminó")
        compose.onNodeWithText("Plan mensual").assertExists()
        compose.onNodeWithText("Suscribirme al anual").performClick()
        // nextStartedActivity pops the oldest started activity not yet read, so this is the one
        // the button launched.
        assertEquals(whatsappUrlSoporte(MENSAJE_WHATSAPP_ANUAL), shadowOf(app).nextStartedActivity.dataString)

        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.esperarTexto("Bienvenido de nuevo")
        compose.onNodeWithText("Vendedor").performClick()
        compose.onNodeWithText("Usuario").performTextInput("caja.vencida")
        compose.onNodeWithText("Contraseña").performTextInput("clave123")
        compose.onNodeWithText("Ingresar").performClick()
        compose.esperarTexto("Tu negocio necesita renovar la suscripción. Pídele al dueño que active un plan.")
        compose.onNodeWithText("Plan mensual").assertDoesNotExist()
    }

    /**
     * Day grouping shows first, and Ana Ruiz (15 Dec) and Luis Paz (14 Dec) land in separate days.
     * 14 Dec 2026 is a Monday, so the week view puts both in one group: 10.0 + 5.5 = 15.50. A
     * yapeo added on 16 Dec then makes 20.00 over 3.
     */
    @Test
    fun listaAgrupadaEnVivoConTotalesYDetallePrivado() {
        Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("lista@correo.pe")
        YapeoStore.add(negocio.businessId, Anfitrion.yapeo("y1", "Ana Ruiz", 10.0, "2026-12-15", 2_000, codigo = "A1B2"))
        YapeoStore.add(negocio.businessId, Anfitrion.yapeo("y2", "Luis Paz", 5.5, "2026-12-14", 1_000))
        Anfitrion.abrirApp()
        compose.esperarTexto("Ana Ruiz")
        compose.onNodeWithText("15 de Diciembre, 2026").assertExists()
        // The 14 Dec group: one yapeo, with 5.5 shown to two decimals.
        compose.onNodeWithText("S/ 5.50 · 1 yapeo").assertExists()

        compose.onNodeWithText("Semana").performClick()
        compose.onNodeWithText("Semana del 14 dic al 20 dic").assertExists()
        compose.onNodeWithText("S/ 15.50 · 2 yapeos").assertExists()
        // This yapeo is added while the list is on screen, with no reopening, so the list must
        // update on its own.
        YapeoStore.add(negocio.businessId, Anfitrion.yapeo("y3", "Rosa Quispe", 4.5, "2026-12-16", 3_000))
        compose.esperarTexto("Rosa Quispe")
        compose.onNodeWithText("S/ 20.00 · 3 yapeos").assertExists()

        // Tapping a row opens its private detail, which shows the security code given only to y1
        // and the payment text.
        compose.onNodeWithText("Ana Ruiz").performClick()
        compose.esperarTexto("Código de seguridad: A1B2")
        compose.onNodeWithText("Ana Ruiz te envió un pago por S/ 10.0").assertExists()
    }

    /**
     * An invalid username is refused with a message. "Caja 2" is accepted and saved as caja2,
     * lowercase and without the space, and Quitar then removes it from the list.
     */
    @Test
    fun equipoCreaRechazaYQuitaVendedores() {
        Anfitrion.arrancar()
        Anfitrion.duenoNuevo("equipo@correo.pe")
        Anfitrion.abrirApp()
        compose.esperarTexto("Tu negocio")
        compose.onNodeWithText("Mi equipo").performClick()
        compose.esperarTexto("equipo@correo.pe")
        compose.onNodeWithText("Usuario").performTextInput("¡¡!!")
        compose.onNodeWithText("Contraseña").performTextInput("clave123")
        compose.onNodeWithText("Crear vendedor").performClick()
        compose.esperarTexto("Elegí un nombre de usuario válido (letras/números).")

        compose.onNodeWithText("Usuario").performTextReplacement("Caja 2")
        compose.onNodeWithText("Crear vendedor").performClick()
        compose.esperarTexto("Vendedor creado: caja2")
        compose.onNodeWithText("caja2").assertExists()
        compose.onNodeWithText("Quitar").performClick()
        // The wait lasts up to 5 seconds, until no node carries the text, since the row may leave
        // only after the click returns.
        compose.waitUntil(5_000) { compose.onAllNodes(androidx.compose.ui.test.hasText("caja2")).fetchSemanticsNodes().isEmpty() }
    }

    /**
     * createdAt 0 places creation far in the past. Calendar month 0 is January, so the plan shows
     * as expiring 20 January 2027.
     */
    @Test
    fun cuentaMuestraPlanSoporteYAbreAccesoANotificaciones() {
        val app = Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("anual@correo.pe")
        val vence = java.util.Calendar.getInstance().apply { set(2027, 0, 20) }.timeInMillis
        cambiarNegocio(
            negocio.businessId,
            mapOf("createdAt" to 0L, "subscriptionPlan" to "anual", "subscriptionExpiresAt" to vence),
        )
        Anfitrion.abrirApp()
        compose.esperarTexto("Tu negocio")
        compose.onNodeWithText("Cuenta").performClick()
        compose.onNodeWithText("Plan anual · vence el 20 de Enero, 2027").assertExists()
        compose.onNodeWithText("WhatsApp +51 900 000 000").assertExists()
        compose.onNodeWithText("Escribir a soporte").performClick()
        // The support link is built with no argument, unlike the annual-plan message in the first
        // test.
        assertEquals(whatsappUrlSoporte(), shadowOf(app).nextStartedActivity.dataString)
        compose.onNodeWithText("Dar acceso a notificaciones").performClick()
        // This button opens the system screen for notification listener access, checked by its
        // action.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }

    /**
     * Signing in as a worker opens worker mode, starts YapeoListenerService and enqueues the
     * unique work yapeo_catchup_vendedor. Signing out clears the session and the yapeo list, stops
     * the service and cancels the work.
     */
    @Test
    fun vendedorArrancaSuModoYCerrarSesionLoDetieneTodo() {
        val app = Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("cierre@correo.pe")
        Anfitrion.correr { BusinessRepository.crearTrabajador(app, negocio.businessId, "caja.cierre", "clave123") }
        YapeoStore.add(negocio.businessId, Anfitrion.yapeo("c1", "Ana Ruiz", 10.0, "2026-12-15", 2_000))
        // crearTrabajador made an Auth account for caja.cierre under this email, since the stub
        // signs in only existing accounts.
        Anfitrion.correr { AuthRepository.signIn("caja.cierre@catpayments.local", "clave123") }
        Anfitrion.abrirApp()
        compose.esperarTexto("Modo vendedor")
        compose.esperarTexto("Ana Ruiz")
        // nextStartedService returns the oldest start not yet read, so YapeoListenerService must
        // be the first service the app started.
        assertEquals(YapeoListenerService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val trabajo = WorkManager.getInstance(app).getWorkInfosForUniqueWork("yapeo_catchup_vendedor")
        assertEquals(WorkInfo.State.ENQUEUED, trabajo.get().single().state)

        compose.onNodeWithText("Cuenta").performClick()
        compose.onNodeWithText("Cerrar sesión").performClick()
        compose.esperarTexto("Bienvenido de nuevo")
        assertNull(SessionCache.businessId(app))
        assertTrue(YapeoStore.yapeos.isEmpty())
        assertEquals(YapeoListenerService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("yapeo_catchup_vendedor").get().single().state)
    }
}
