/*
 * Builds the app's root UI by watching the signed-in user and choosing one of four screens from
 * that user and their resolved business. A uid-keyed effect resolves the business, stores its id
 * and role in SessionCache, passes the id to YapeoStore.escuchar, and starts or stops the seller
 * service and catch-up by role. The screen key is derived from the user and business state, and
 * AnimatedContent animates only when that key changes. raiz wraps everything in the theme, and
 * CatPaymentsApp exposes it to the Activity.
 */
package com.zenvifen.catpayments

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zenvifen.catpayments.data.AuthRepository
import com.zenvifen.catpayments.data.BusinessRepository
import com.zenvifen.catpayments.data.Negocio
import com.zenvifen.catpayments.data.ROL_OWNER
import com.zenvifen.catpayments.data.ROL_WORKER
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.YapeoStore
import com.zenvifen.catpayments.data.accesoActivo
import com.zenvifen.catpayments.ui.LoginScreen
import com.zenvifen.catpayments.ui.PaywallScreen
import com.zenvifen.catpayments.ui.YapeosScreen
import com.zenvifen.catpayments.ui.theme.CatPaymentsTheme

/**
 * Contenido raíz de la app: resuelve el negocio del usuario autenticado y enruta
 * entre login, carga, paywall y la pantalla principal.
 */
object ContenidoApp {
    /**
     * The business is held in remembered state and stays null until resolution finishes, which is
     * what keeps the loading screen up.
     */
    val pantallaPrincipal: @Composable () -> Unit = {
        val context = LocalContext.current
        val usuario by AuthRepository.authState.collectAsState(AuthRepository.currentUser)
        var negocio by remember { mutableStateOf<Negocio?>(null) }

        // Al cambiar de usuario: limpiar la sesión o resolver el negocio y arrancar los servicios según el rol
        LaunchedEffect(usuario?.uid) {
            // Keyed on uid, so this reruns only on sign-in, sign-out or an account switch. Any change
            // drops the previous business. On sign-out it clears the cached session and stops
            // listening and the seller work.
            negocio = null
            if (usuario == null) {
                SessionCache.limpiar(context)
                YapeoStore.detener()
                detenerServicioVendedor(context)
                cancelarCatchUpVendedor(context)
                return@LaunchedEffect
            }
            // This runs inside the effect's coroutine, which Compose cancels when the uid key
            // changes, so the next run replaces this one.
            val resultado = BusinessRepository.resolverNegocio()
            // The id and role are cached before the state is published, so the main screen never
            // appears ahead of the cached session.
            SessionCache.guardar(context, resultado.businessId, resultado.role)
            YapeoStore.escuchar(resultado.businessId)
            // This assignment moves the key from "cargando" to "paywall" or "principal".
            negocio = resultado
            // Any role other than ROL_WORKER, including ROL_OWNER, stops the seller service and
            // cancels catch-up, so a worker's background work does not carry over to another
            // account.
            if (resultado.role == ROL_WORKER) {
                iniciarServicioVendedor(context)
                programarCatchUpVendedor(context)
            } else {
                detenerServicioVendedor(context)
                cancelarCatchUpVendedor(context)
            }
        }

        Scaffold(modifier = Modifier.fillMaxSize()) { innerPadding ->
            val negocioActual = negocio
            // The order of the checks matters. With a user and a null business the key is
            // "cargando". Once the business resolves and accesoActivo returns false, the key
            // becomes "paywall".
            val pantalla = when {
                usuario == null -> "login"
                negocioActual == null -> "cargando"
                !accesoActivo(negocioActual) -> "paywall"
                else -> "principal"
            }
            // The key is a plain string, so changes inside the business object redraw the current
            // screen without a transition. Enter animations run for 320 ms and exit animations for
            // 180 ms.
            AnimatedContent(
                targetState = pantalla,
                transitionSpec = {
                    (fadeIn(tween(320)) + scaleIn(tween(320), initialScale = 0.96f)) togetherWith
                        (fadeOut(tween(180)) + scaleOut(tween(180), targetScale = 1.02f))
                },
                label = "transicionPantallas",
            ) { estado ->
                when (estado) {
                    "login" -> LoginScreen(Modifier.padding(innerPadding))
                    "cargando" -> Box(
                        modifier = Modifier.fillMaxSize().padding(innerPadding),
                        contentAlignment = Alignment.Center,
                    ) {
                        // This screen shows while a user exists but resolverNegocio has not yet
                        // returned.
                        CircularProgressIndicator()
                    }
                    "paywall" -> negocioActual?.let { actual ->
                        PaywallScreen(
                            actual.role == ROL_OWNER,
                            { AuthRepository.signOut() },
                            Modifier.padding(innerPadding),
                        )
                    }
                    else -> negocioActual?.let { actual ->
                        YapeosScreen(
                            actual.businessId,
                            actual.role == ROL_OWNER,
                            actual,
                            Modifier.padding(innerPadding),
                            { openNotificationListenerSettings(context) },
                            { AuthRepository.signOut() },
                        )
                    }
                }
            }
        }
    }

    /**
     * The Activity reaches this through CatPaymentsApp, so the theme wraps every screen chosen
     * above.
     */
    val raiz: @Composable () -> Unit = {
        CatPaymentsTheme(content = pantallaPrincipal)
    }
}

/** Contenido de la Activity: la raíz de la app. */
@Composable
fun CatPaymentsApp() = ContenidoApp.raiz()
