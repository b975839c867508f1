package com.zenvifen.catpayments

import android.Manifest
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.zenvifen.catpayments.data.AuthRepository
import com.zenvifen.catpayments.data.BusinessRepository
import com.zenvifen.catpayments.data.SessionCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

@RunWith(AndroidJUnit4::class)
class ArranqueYAccesoTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @After
    fun cerrar() = Anfitrion.cerrarApp()

    private fun abrirApp() = Anfitrion.arrancar().also { Anfitrion.abrirApp() }

    @Test
    fun arrancaSinSesionConSonidoPermisoYLogin() {
        var sonido: ShadowMediaPlayer? = null
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenvifen.catpayments/${R.raw.cat_sound}"), ShadowMediaPlayer.MediaInfo(300, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> sonido = shadow }
        Anfitrion.arrancar()
        Anfitrion.abrirApp().onActivity { actividad ->
            val pedido = shadowOf(actividad).lastRequestedPermission
            assertTrue(pedido.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        }
        compose.onNodeWithText("Bienvenido de nuevo").assertExists()
        compose.onNodeWithText("Ingresar").assertExists()
        assertEquals(ShadowMediaPlayer.State.STARTED, sonido?.state)
    }

    @Test
    fun registroDeNegocioCreaDuenoConPruebaYMuestraPrincipal() {
        val app = abrirApp()
        compose.onNodeWithText("¿No tienes cuenta? Regístrate").performClick()
        compose.onNodeWithText("Correo electrónico").performTextInput("tienda.ana@correo.pe")
        compose.onNodeWithText("Contraseña").performTextInput("secreto1")
        compose.onNodeWithText("Crear cuenta").performClick()
        compose.esperarTexto("Tu negocio")
        assertEquals("owner", SessionCache.role(app))
        compose.onNodeWithText("Cuenta").performClick()
        compose.onNodeWithText("Prueba gratis: quedan 3 días").assertExists()
    }

    @Test
    fun vendedorEntraConSuUsuario() {
        val app = Anfitrion.arrancar()
        val negocio = Anfitrion.duenoNuevo("dueno.vende@correo.pe")
        Anfitrion.correr { BusinessRepository.crearTrabajador(app, negocio.businessId, "Caja1", "clave123") }
        AuthRepository.signOut()
        Anfitrion.abrirApp()
        compose.onNodeWithText("Vendedor").performClick()
        compose.onNodeWithText("Usuario").performTextInput("caja1")
        compose.onNodeWithText("Contraseña").performTextInput("clave123")
        compose.onNodeWithText("Ingresar").performClick()
        compose.esperarTexto("Modo vendedor")
        assertEquals("caja1@catpayments.local", AuthRepository.currentUser?.email)
        assertEquals(negocio.businessId, SessionCache.businessId(app))
        assertEquals("worker", SessionCache.role(app))
    }

    @Test
    fun camposVaciosYClaveIncorrectaMuestranSuMensaje() {
        Anfitrion.arrancar()
        Anfitrion.duenoNuevo("dueno.clave@correo.pe")
        abrirApp()
        compose.onNodeWithText("Ingresar").performClick()
        compose.onNodeWithText("Completa correo y contraseña.").assertExists()
        compose.onNodeWithText("Correo electrónico").performTextInput("dueno.clave@correo.pe")
        compose.onNodeWithText("Contraseña").performTextInput("otraclave")
        compose.onNodeWithText("Ingresar").performClick()
        compose.esperarTexto("La contraseña es incorrecta.")
        assertEquals(null, AuthRepository.currentUser)
    }
}
