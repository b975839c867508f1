/*
 * Tests how a worker session alerts new yapeos through two paths: the foreground
 * YapeoListenerService and YapeoCatchUpWorker, run here by direct call. Both share the
 * SessionCache.ultimoNotificado mark, which reads -1 when never set. Yapeos at or below the mark
 * are not alerted; later ones are, and the mark moves to the newest one. Each test starts from an
 * owner's business holding one yapeo at 1_000, seen under a worker session.
 */
package com.zenvifen.catpayments

import android.Manifest
import android.app.Application
import android.app.Notification
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.Data
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import androidx.work.impl.utils.futures.SettableFuture
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.YapeoStore
import com.zenvifen.catpayments.notification.YapeoCatchUpWorker
import com.zenvifen.catpayments.notification.YapeoListenerService
import java.util.UUID
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class VendedorTest {
    /** WorkManager's part: the worker built with its parameters and run once. */
    private fun correrCatchUp(app: Application): ListenableWorker.Result {
        val directo = Executor { it.run() }
        val parametros = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, directo,
            WorkManagerTaskExecutor(directo), WorkerFactory.getDefaultWorkerFactory(),
            ProgressUpdater { _, _, _ -> SettableFuture.create() },
            ForegroundUpdater { _, _, _ -> SettableFuture.create() },
        )
        // doWork runs inside Anfitrion.correr, which returns the worker's Result.
        return Anfitrion.correr { YapeoCatchUpWorker(app, parametros).doWork() }
    }

    /**
     * Creates an owner's business with one yapeo, v1 at 1_000, then a worker session for it.
     * Returns the app and the businessId.
     */
    private fun vendedorConYapeo(correo: String): Pair<Application, String> {
        val app = Anfitrion.arrancar()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val negocio = Anfitrion.duenoNuevo(correo)
        YapeoStore.add(negocio.businessId, Anfitrion.yapeo("v1", "Ana Ruiz", 10.0, "2026-12-15", 1_000))
        SessionCache.guardar(app, negocio.businessId, "worker")
        return app to negocio.businessId
    }

    /**
     * The started service goes to the foreground with its own notification. It alerts nothing for
     * v1, which was there before, and sets the mark to v1's 1_000. v2 at 2_000, added while the
     * service runs, gives one alert on channel yapeos_confirmados_vendedor and moves the mark to
     * 2_000.
     */
    @Test
    fun servicioEnPrimerPlanAvisaSoloLosYapeosNuevos() {
        val (app, negocio) = vendedorConYapeo("servicio@correo.pe")
        val servicio = Robolectric.buildService(YapeoListenerService::class.java).create().startCommand(0, 1).get()
        Anfitrion.esperar()
        assertEquals("CAT Pay. está escuchando pagos",
            shadowOf(servicio).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(Anfitrion.avisos(app).none { it.channelId == "yapeos_confirmados_vendedor" })
        assertEquals(1_000L, SessionCache.ultimoNotificado(app))

        YapeoStore.add(negocio, Anfitrion.yapeo("v2", "Rosa Quispe", 7.0, "2026-12-15", 2_000))
        Anfitrion.esperar()
        val aviso = Anfitrion.avisos(app).single { it.channelId == "yapeos_confirmados_vendedor" }
        // 7.0 shows as S/ 7, with no decimals for a whole amount.
        assertEquals("S/ 7 de Rosa Quispe", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(2_000L, SessionCache.ultimoNotificado(app))
    }

    /**
     * With the mark at 1_000, v2 at 2_000 is stored before the service exists. The new service
     * still alerts it, because it is later than the mark.
     */
    @Test
    fun servicioRecreadoAvisaLosYapeosLlegadosMientrasNoCorria() {
        val (app, negocio) = vendedorConYapeo("recreado@correo.pe")
        SessionCache.guardarUltimoNotificado(app, 1_000L)
        YapeoStore.add(negocio, Anfitrion.yapeo("v2", "Rosa Quispe", 7.0, "2026-12-15", 2_000))
        Robolectric.buildService(YapeoListenerService::class.java).create().startCommand(0, 1)
        Anfitrion.esperar()
        val aviso = Anfitrion.avisos(app).single { it.channelId == "yapeos_confirmados_vendedor" }
        assertEquals("S/ 7 de Rosa Quispe", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(2_000L, SessionCache.ultimoNotificado(app))
    }

    /**
     * With no mark, the first run sets the mark to the current time and alerts nothing, not even
     * v1. A yapeo 5,000 ms past that mark is alerted on the next run, and its time becomes the
     * mark. GROUP_ALERT_SUMMARY leaves sound to a group summary only.
     */
    @Test
    fun catchUpMarcaLaPrimeraVezYLuegoMuestraLosNuevosSinSonido() {
        val (app, negocio) = vendedorConYapeo("catchup@correo.pe")
        val antes = System.currentTimeMillis()
        assertEquals(ListenableWorker.Result.success(), correrCatchUp(app))
        assertTrue(SessionCache.ultimoNotificado(app) >= antes)
        assertTrue(Anfitrion.avisos(app).isEmpty())

        val nuevo = SessionCache.ultimoNotificado(app) + 5_000
        YapeoStore.add(negocio, Anfitrion.yapeo("v2", "Rosa Quispe", 7.5, "2026-12-15", nuevo))
        assertEquals(ListenableWorker.Result.success(), correrCatchUp(app))
        val aviso = Anfitrion.avisos(app).single()
        assertEquals("S/ 7.50 de Rosa Quispe", aviso.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.GROUP_ALERT_SUMMARY, aviso.groupAlertBehavior)
        assertEquals(nuevo, SessionCache.ultimoNotificado(app))
    }

    /**
     * An owner session makes the run succeed without touching anything, so the mark stays at -1.
     */
    @Test
    fun catchUpOmiteAlDuenoYPideReintentoSiLaConsultaFalla() {
        val (app, negocio) = vendedorConYapeo("reintento@correo.pe")
        SessionCache.guardar(app, negocio, "owner")
        assertEquals(ListenableWorker.Result.success(), correrCatchUp(app))
        assertEquals(-1L, SessionCache.ultimoNotificado(app))

        // Appending /roto makes the business path businesses/<id>/roto three segments long. That
        // is odd where a document needs an even count, so the stub's rutaValida throws. The worker
        // answers retry and leaves the mark at 500.
        SessionCache.guardar(app, "$negocio/roto", "worker")
        SessionCache.guardarUltimoNotificado(app, 500L)
        assertEquals(ListenableWorker.Result.retry(), correrCatchUp(app))
        assertEquals(500L, SessionCache.ultimoNotificado(app))
    }
}
