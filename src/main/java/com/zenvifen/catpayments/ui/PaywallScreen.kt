/*
 * Draws a full-screen lock over a purple gradient: a white card with a round badge overlapping its
 * top edge, a headline, a message that depends on esOwner, and a sign-out button. Only when
 * esOwner is true does PaywallScreen add two PlanCard rows, each followed by a BotonWhatsApp that
 * opens the support URL built by whatsappUrlSoporte with a preset plan message. The screen keeps
 * no state of its own. What it shows is fixed by esOwner alone, and sign-out is handed back to the
 * caller through onCerrarSesion.
 */
package com.zenvifen.catpayments.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenvifen.catpayments.data.MENSAJE_WHATSAPP_ANUAL
import com.zenvifen.catpayments.data.MENSAJE_WHATSAPP_MENSUAL
import com.zenvifen.catpayments.data.whatsappUrlSoporte

/**
 * The caller's modifier is applied only to the outer Box. Inner layouts start from a fresh
 * Modifier, so outside padding or size affects the whole screen, not the card.
 */
@Composable
fun PaywallScreen(
    esOwner: Boolean,
    onCerrarSesion: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Pantalla de bloqueo cuando la prueba gratis terminó; solo el dueño ve los planes.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    listOf(PaywallColors.purple700, PaywallColors.purple600, PaywallColors.purpleAccent)
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // The Column wraps its content height, so the outer Box's Center alignment centers the
        // whole card vertically, even though the Column itself arranges its children from the top.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Children of this Box are drawn in order, so the 72dp circle declared after the card
            // is painted on top of it. The card's 36dp top padding is half of 72, which puts the
            // circle's center exactly on the card's upper edge.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                // Card blanca, desplazada 36dp hacia abajo para que el círculo asome por encima.
                Surface(
                    modifier = Modifier.fillMaxWidth().padding(top = 36.dp),
                    shape = RoundedCornerShape(26.dp),
                    color = Color.White,
                    shadowElevation = 18.dp
                ) {
                    // The 44dp top padding clears the 36dp of circle that hangs inside the card
                    // and leaves an 8dp gap before the headline. The other sides use 26dp.
                    Column(
                        modifier = Modifier.padding(start = 26.dp, end = 26.dp, top = 44.dp, bottom = 26.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            "Tu prueba gratis terminó",
                            color = PaywallColors.purple700,
                            fontSize = 19.sp,
                            fontWeight = FontWeight.ExtraBold
                        )
                        // The same esOwner flag that gates the plans also picks the message:
                        // owners are asked to choose a plan, everyone else is told to ask the
                        // owner.
                        Text(
                            if (esOwner) "Elige un plan para seguir capturando tus Yapeos sin interrupciones."
                            else "Tu negocio necesita renovar la suscripción. Pídele al dueño que active un plan.",
                            modifier = Modifier.padding(top = 6.dp, bottom = 22.dp),
                            color = PaywallColors.inkSoft,
                            fontSize = 13.sp
                        )

                        // For non-owners this block is skipped entirely, so no payment button
                        // exists and the column goes straight from the message to the 20dp spacer
                        // and sign-out.
                        if (esOwner) {
                            PlanCard(titulo = "Plan mensual", precio = "S/ 29.90", detalle = "Se renueva cada mes")
                            Spacer(Modifier.height(8.dp))
                            BotonWhatsApp(
                                mensaje = MENSAJE_WHATSAPP_MENSUAL,
                                etiqueta = "Suscribirme al mensual"
                            )
                            Spacer(Modifier.height(16.dp))
                            // Only the annual card passes destacado = true, which gives it the
                            // purple background, a 6dp shadow and light text, while the monthly
                            // card stays flat and pale.
                            PlanCard(titulo = "Plan anual", precio = "S/ 169.90", detalle = "Un pago al año, mejor precio", destacado = true)
                            Spacer(Modifier.height(8.dp))
                            BotonWhatsApp(
                                mensaje = MENSAJE_WHATSAPP_ANUAL,
                                etiqueta = "Suscribirme al anual"
                            )
                        }

                        Spacer(Modifier.height(20.dp))
                        // The button only invokes onCerrarSesion; any session clearing or
                        // navigation is left to whoever supplied the callback.
                        TextButton(onClick = onCerrarSesion) {
                            Text("Cerrar sesión", color = PaywallColors.purple700, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
                // Círculo sobre el borde superior de la card.
                Surface(
                    modifier = Modifier.size(72.dp),
                    shape = CircleShape,
                    color = Color.White,
                    shadowElevation = 10.dp
                ) {
                    // wrapContentSize centers the emoji inside the fixed 72dp circle instead of
                    // pinning it to the top-left corner.
                    Text("⚖️", fontSize = 36.sp, textAlign = TextAlign.Center, modifier = Modifier.wrapContentSize())
                }
            }
        }
    }
}

// Tarjeta de plan.
@Composable
private fun PlanCard(titulo: String, precio: String, detalle: String, destacado: Boolean = false) {
    // destacado switches every color here, plus the elevation (6dp versus 0dp), so a plan card is
    // either fully highlighted or fully plain.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = if (destacado) PaywallColors.purple700 else Color(0xFFF7F5FA),
        shadowElevation = if (destacado) 6.dp else 0.dp
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) gives the title and detail only the width left after the price is
            // measured, so long descriptions wrap rather than pushing the price off the row.
            Column(Modifier.weight(1f).padding(end = 8.dp)) {
                Text(
                    titulo,
                    color = if (destacado) Color.White else PaywallColors.ink,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    detalle,
                    color = if (destacado) Color.White.copy(alpha = 0.7f) else PaywallColors.inkSoft,
                    fontSize = 11.sp
                )
            }
            // maxLines = 1 keeps amounts such as "S/ 169.90" on a single line at the right edge.
            Text(
                precio,
                color = if (destacado) PaywallColors.teal300 else PaywallColors.purpleAccent,
                fontSize = 13.sp,
                maxLines = 1,
                fontWeight = FontWeight.ExtraBold
            )
        }
    }
}

/** Botón que abre WhatsApp con el soporte y el [mensaje] ya escrito. */
@Composable
fun BotonWhatsApp(mensaje: String, etiqueta: String) {
    // LocalUriHandler.current can only be read during composition, so it is captured here and then
    // used later inside the onClick lambda.
    val uriHandler = LocalUriHandler.current
    // The 999dp corner radius is larger than half of any plausible button height, so the ends are
    // drawn fully rounded as a pill shape.
    Button(
        onClick = { uriHandler.openUri(whatsappUrlSoporte(mensaje)) },
        shape = RoundedCornerShape(999.dp),
        colors = ButtonDefaults.buttonColors(containerColor = PaywallColors.teal500, contentColor = Color.White),
        modifier = Modifier.fillMaxWidth()
    ) {
        Text(etiqueta, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    }
}
