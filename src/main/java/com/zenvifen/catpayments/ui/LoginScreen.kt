/*
 * Draws a login and sign-up screen whose whole state lives in remembered Compose variables inside
 * LoginScreen. A segmented selector switches between business and seller modes, which changes the
 * field labels, the keyboard type and how the typed identifier becomes the address sent to
 * AuthRepository. The local enviar function checks the two fields, builds that address, and
 * launches signIn or signUp on the composition's coroutine scope. Validation messages and
 * exceptions from the repository call both go into the error state, which shows a banner under the
 * password field. SelectorTab and catFieldColors are shared styling pieces for the tabs and the
 * text fields.
 */
package com.zenvifen.catpayments.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvifen.catpayments.data.AuthRepository
import com.zenvifen.catpayments.data.DOMINIO_USUARIO_INTERNO
import kotlinx.coroutines.launch

/**
 * Value of tipo for business accounts, the only mode in which the screen offers switching to
 * registration.
 */
private const val TIPO_NEGOCIO = "negocio"

/**
 * Value of tipo for sellers, whose typed user name enviar turns into an address ending in
 * DOMINIO_USUARIO_INTERNO; choosing this tab also turns registration mode off.
 */
private const val TIPO_VENDEDOR = "vendedor"

/**
 * Every state variable is remembered, so values survive recomposition but reset when the screen
 * leaves the composition; the modifier argument applies only to the outer background box.
 */
@Composable
fun LoginScreen(modifier: Modifier = Modifier) {
    // The screen opens on the business tab.
    var tipo by remember { mutableStateOf(TIPO_NEGOCIO) }
    // Holds an email address in business mode or a bare user name in seller mode, and keeps its
    // text when the tab changes.
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Switches the password field between masked and plain display without changing the stored
    // value.
    var mostrarPassword by remember { mutableStateOf(false) }
    // When true, the labels read as sign-up and enviar calls signUp; only the business text button
    // sets it, and the seller tab clears it.
    var modoRegistro by remember { mutableStateOf(false) }
    // While true the submit button is disabled, so a second request cannot start before the first
    // one finishes.
    var cargando by remember { mutableStateOf(false) }
    // Null hides the error banner; any string shows it.
    var error by remember { mutableStateOf<String?>(null) }
    // Starts false and is set true after the first composition, so AnimatedVisibility sees a
    // false-to-true change and plays its enter animation; starting at true would show the card
    // without the animation.
    var visible by remember { mutableStateOf(false) }

    // This scope is bound to the composable, so leaving the screen cancels a request that is still
    // running.
    val scope = rememberCoroutineScope()

    // Keyed on Unit, so it runs once each time the screen enters the composition.
    LaunchedEffect(Unit) { visible = true }

    // Runs on each submit; isBlank rejects empty or whitespace-only input and sets a message
    // worded for the current tab without calling the repository.
    fun enviar() {
        if (email.isBlank() || password.isBlank()) {
            error = if (tipo == TIPO_NEGOCIO)
                "Completa correo y contraseña."
            else "Completa usuario y contraseña."
            return
        }
        // Clears the previous message before a new attempt.
        error = null
        // Set before launching so the button is disabled at once. Example: seller input "
        // vendedor1@x " is trimmed, substringBefore("@") keeps "vendedor1", and the internal
        // domain is appended; input without "@" is kept whole, because substringBefore then
        // returns the full string.
        cargando = true

        // El vendedor escribe "usuario" (p. ej. "vendedor1") y nosotros lo convertimos
        // al correo fijo que usaremos internamente para vendedores.
        val correoReal = if (tipo == TIPO_VENDEDOR) {
            "${email.trim().substringBefore("@")}$DOMINIO_USUARIO_INTERNO"
        } else email.trim()

        // enviar returns right away; the state changes below happen when the repository call
        // inside this coroutine ends.
        scope.launch {
            try {
                // The call's result is discarded; a successful call only clears the loading flag
                // here.
                if (modoRegistro) AuthRepository.signUp(correoReal, password)
                else AuthRepository.signIn(correoReal, password)
            } catch (e: Exception) {
                // Any Exception becomes the banner text, with a fixed fallback when the exception
                // has no localized message.
                error = e.localizedMessage ?: "No se pudo completar la acción."
            } finally {
                // Runs after both success and failure, so the button is always re-enabled and the
                // spinner removed.
                cargando = false
            }
        }
    }

    // Fondo con el degradado de la marca.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(
                        LoginColors.Purple700,
                        LoginColors.Purple600,
                        LoginColors.PurpleAccent
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Círculos decorativos de fondo, suaves y semitransparentes.
        Box(
            Modifier
                .size(220.dp)
                .offset(x = (-90).dp, y = (-160).dp)
                .background(LoginColors.Teal500.copy(alpha = 0.10f), CircleShape)
        )
        // Both circles are centered by the parent's contentAlignment and then shifted by offset;
        // they are drawn before the card, so the card paints over them.
        Box(
            Modifier
                .size(260.dp)
                .offset(x = 140.dp, y = 300.dp)
                .background(Color.White.copy(alpha = 0.05f), CircleShape)
        )

        // The three enter transitions run together for 450 ms each: fade in, slide up from a sixth
        // of the content height below, and scale up from 94 percent.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(450)) +
                slideInVertically(tween(450)) { it / 6 } +
                scaleIn(tween(450), initialScale = 0.94f)
        ) {
            // The top padding of the card Surface is what makes room for the logo medallion that
            // overlaps it.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // ── Logo redondo, asomándose por encima de la tarjeta ──
                Box(contentAlignment = Alignment.TopCenter, modifier = Modifier.fillMaxWidth()) {
                    // Tarjeta blanca
                    Surface(
                        shape = RoundedCornerShape(26.dp),
                        color = Color.White,
                        shadowElevation = 18.dp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 36.dp)
                    ) {
                        // The 40 dp top padding clears the medallion: the card starts 36 dp down
                        // and the 72 dp medallion reaches 36 dp into it, leaving 4 dp above the
                        // title.
                        Column(
                            modifier = Modifier.padding(start = 26.dp, end = 26.dp,
                                top = 40.dp, bottom = 26.dp),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Centered on its own, because the column aligns its children to the
                            // start.
                            Text(
                                "CAT Pay.",
                                color = LoginColors.Purple700,
                                fontSize = 21.sp,
                                fontWeight = FontWeight.ExtraBold,
                                modifier = Modifier.align(Alignment.CenterHorizontally)
                            )
                            // The subtitle follows modoRegistro, so it changes when the business
                            // user toggles between sign-in and sign-up.
                            Text(
                                if (modoRegistro) "Crea la cuenta de tu negocio" else "Bienvenido de nuevo",
                                color = LoginColors.InkSoft,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .align(Alignment.CenterHorizontally)
                                    .padding(top = 4.dp, bottom = 22.dp)
                            )

                            // Selector Negocio / Vendedor (estilo segmentado).
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(Color(0xFFF7F5FA), RoundedCornerShape(12.dp))
                                    .padding(4.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Leaves modoRegistro as it is; it can only be true if the
                                // business tab was already active, because the seller tab clears
                                // it.
                                SelectorTab("Negocio", tipo == TIPO_NEGOCIO, Modifier.weight(1f)) {
                                    tipo = TIPO_NEGOCIO; error = null
                                }
                                // Resets modoRegistro so a seller is never sent to signUp, and
                                // clears any message tied to the other tab.
                                SelectorTab("Vendedor", tipo == TIPO_VENDEDOR, Modifier.weight(1f)) {
                                    tipo = TIPO_VENDEDOR; modoRegistro = false; error = null
                                }
                            }

                            Spacer(Modifier.height(20.dp))

                            // Label, placeholder, leading icon and keyboard type all follow tipo;
                            // the typed text stays when the tab changes.
                            OutlinedTextField(
                                value = email,
                                onValueChange = { email = it },
                                label = { Text(if (tipo == TIPO_NEGOCIO) "Correo electrónico" else "Usuario") },
                                placeholder = {
                                    Text(if (tipo == TIPO_NEGOCIO) "tucorreo@ejemplo.com" else "vendedor1")
                                },
                                leadingIcon = { Text(if (tipo == TIPO_NEGOCIO) "✉️" else "👤", fontSize = 15.sp) },
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp),
                                colors = catFieldColors(),
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = if (tipo == TIPO_NEGOCIO) KeyboardType.Email else KeyboardType.Text
                                ),
                                modifier = Modifier.fillMaxWidth()
                            )

                            Spacer(Modifier.height(12.dp))

                            // The eye icon toggles mostrarPassword, which swaps the visual
                            // transformation; the keyboard type stays Password in both states.
                            OutlinedTextField(
                                value = password,
                                onValueChange = { password = it },
                                label = { Text("Contraseña") },
                                leadingIcon = { Text("🔒", fontSize = 15.sp) },
                                trailingIcon = {
                                    Text(
                                        if (mostrarPassword) "🙈" else "👁️",
                                        modifier = Modifier
                                            .clickable { mostrarPassword = !mostrarPassword }
                                            .padding(end = 4.dp),
                                        fontSize = 15.sp
                                    )
                                },
                                visualTransformation = if (mostrarPassword) VisualTransformation.None
                                else PasswordVisualTransformation(),
                                singleLine = true,
                                shape = RoundedCornerShape(14.dp),
                                colors = catFieldColors(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                modifier = Modifier.fillMaxWidth()
                            )

                            // Mensaje de error con icono.
                            if (error != null) {
                                // Modifier order matters: the padding before background gives the
                                // banner an outer top margin, and the padding after it spaces the
                                // text inside the tinted box.
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .padding(top = 12.dp)
                                        .background(LoginColors.ErrorBg, RoundedCornerShape(10.dp))
                                        .padding(horizontal = 12.dp, vertical = 9.dp)
                                ) {
                                    Text("⚠️", fontSize = 13.sp)
                                    Spacer(Modifier.width(6.dp))
                                    // The fallback is needed because error is a delegated var, so
                                    // the null check above does not smart-cast it to String.
                                    Text(
                                        error ?: "",
                                        color = LoginColors.Error,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.Medium
                                    )
                                }
                            }

                            Spacer(Modifier.height(22.dp))

                            // Calls enviar and stays disabled while cargando is true, which keeps
                            // requests from overlapping.
                            Button(
                                onClick = { enviar() },
                                enabled = !cargando,
                                shape = RoundedCornerShape(999.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = LoginColors.Teal500,
                                    contentColor = Color.White
                                ),
                                elevation = ButtonDefaults.buttonElevation(defaultElevation = 4.dp, pressedElevation = 1.dp),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .height(50.dp)
                            ) {
                                // The spinner replaces the label while a request runs; the
                                // modifier sets only its height, inside the 50 dp button.
                                if (cargando) {
                                    CircularProgressIndicator(
                                        color = Color.White,
                                        modifier = Modifier.height(20.dp)
                                    )
                                } else {
                                    // Wording follows modoRegistro, matching the subtitle and the
                                    // repository call enviar makes.
                                    Text(
                                        if (modoRegistro) "Crear cuenta" else "Ingresar",
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }

                            // Cambiar entre ingresar y registrarse (solo negocios).
                            if (tipo == TIPO_NEGOCIO) {
                                // Spacing above the toggle, shown only in business mode.
                                Spacer(Modifier.height(4.dp))
                                // Flips between sign-in and sign-up and clears the message from
                                // the previous mode.
                                TextButton(
                                    onClick = { modoRegistro = !modoRegistro; error = null },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(
                                        if (modoRegistro) "¿Ya tienes cuenta? Inicia sesión"
                                        else "¿No tienes cuenta? Regístrate",
                                        color = LoginColors.PurpleAccent,
                                        fontSize = 12.5.sp,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                }
                            } else {
                                // Shown in place of the registration toggle, because sellers
                                // cannot create their own accounts on this screen.
                                Text(
                                    "¿Sos vendedor y no tenés usuario? Pedile a tu negocio que te lo cree desde \"Mi equipo\".",
                                    color = LoginColors.InkFaint,
                                    fontSize = 11.5.sp,
                                    modifier = Modifier.padding(top = 14.dp)
                                )
                            }
                        }
                    }

                    // Medallón redondo del logo.
                    Surface(
                        shape = CircleShape,
                        color = Color.White,
                        shadowElevation = 10.dp,
                        modifier = Modifier.size(72.dp)
                    ) {
                    }
                }

                // The color alpha of 0.55 and the modifier alpha of 0.9 multiply, giving about 0.5
                // effective opacity.
                Text(
                    "Pagos Yape, confirmados al instante",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Medium,
                    modifier = Modifier
                        .padding(top = 22.dp)
                        .alpha(0.9f)
                )
            }
        }
    }
}

// ─────────────────────── Piezas reutilizables ───────────────────────

@Composable
private fun catFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = LoginColors.Ink,
    unfocusedTextColor = LoginColors.Ink,
    cursorColor = LoginColors.PurpleAccent,
    focusedBorderColor = LoginColors.PurpleAccent,
    unfocusedBorderColor = Color(0xFFE4E0EA),
    focusedLabelColor = LoginColors.PurpleAccent
)

/**
 * Stateless tab: the caller decides which tab is active and what a click does. Only the background
 * color is animated; elevation, text color and weight change at once when activo changes.
 */
@Composable
internal fun SelectorTab(
    texto: String,
    activo: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    // Animates over 180 ms between white and transparent; the label only names the animation for
    // tooling.
    val bg by animateColorAsState(
        targetValue = if (activo) Color.White else Color.Transparent,
        animationSpec = tween(180), label = "selectorTabBg"
    )
    // The clickable is added to the caller's modifier, so the whole weighted area of the tab
    // reacts to a tap.
    Surface(
        shape = RoundedCornerShape(9.dp),
        color = bg,
        shadowElevation = if (activo) 3.dp else 0.dp,
        modifier = modifier.clickable(onClick = onClick)
    ) {
        // Vertical padding sets the tab height, and Box centers the text across the width that the
        // weight gives it.
        Box(modifier = Modifier.padding(vertical = 9.dp), contentAlignment = Alignment.Center) {
            // Active tabs use the dark purple in bold; inactive ones use the softer ink at medium
            // weight.
            Text(
                texto,
                color = if (activo) LoginColors.Purple700 else LoginColors.InkSoft,
                fontSize = 13.sp,
                fontWeight = if (activo) FontWeight.Bold else FontWeight.Medium
            )
        }
    }
}
