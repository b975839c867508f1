/*
 * Posts a "Yapeo confirmado" notification for an amount and an optional sender, and does nothing
 * when the POST_NOTIFICATIONS permission is not granted. mostrar checks that permission, picks the
 * seller or owner channel, has crearCanalSiNoExiste create that channel if needed, builds the text
 * and posts the notification. The seller channel plays a cash-register sound from the app's raw
 * resources, and the owner channel does not. Two boolean flags in this singleton record which
 * channels this process has already created, so later calls skip creating them again.
 */
package com.zenvifen.catpayments.notification

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.zenvifen.catpayments.MainActivity
import com.zenvifen.catpayments.R
import java.util.Locale

/**
 * Helper para mostrar la notificación de yapeo confirmado: crea el canal
 * una sola vez, salta si POST_NOTIFICATIONS no está granted, arma la notif
 * con remitente y la publica.
 */
object YapeoNotificador {
  private const val CHANNEL_ID_DUENIO = "yapeos_confirmados"
  private const val CHANNEL_ID_VENDEDOR = "yapeos_confirmados_vendedor"

  private var canalDuenioCreado = false
  private var canalVendedorCreado = false

  fun mostrar(
    context: Context,
    monto: Double,
    remitente: String?,
    paraVendedor: Boolean = false,
    silencioso: Boolean = false,
  ) {
    val ok = PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(
      context, Manifest.permission.POST_NOTIFICATIONS
    )
    if (!ok) return

    val channelId = if (paraVendedor) CHANNEL_ID_VENDEDOR else CHANNEL_ID_DUENIO
    crearCanalSiNoExiste(context, paraVendedor)

    // Whole amounts drop the decimals, so 25.0 shows as "25". Other amounts get two decimals under
    // the es-PE locale, so 25.5 shows with two decimal places.
    val montoTexto = if (monto == monto.toLong().toDouble()) monto.toLong().toString()
                     else String.format(Locale("es", "PE"), "%.2f", monto)
    // A null or blank sender, or the literal "Desconocido", drops the "de ..." part, which leaves
    // just "S/ 25".
    val cuerpo = if (!remitente.isNullOrBlank() && remitente != "Desconocido")
      "S/ $montoTexto de $remitente"
    else "S/ $montoTexto"

    // Every call uses request code 0 with FLAG_UPDATE_CURRENT, so all these notifications share
    // one PendingIntent that opens MainActivity.
    val pendingIntent = PendingIntent.getActivity(
      context, 0,
      Intent(context, MainActivity::class.java)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    val notif = NotificationCompat.Builder(context, channelId)
      .setSmallIcon(R.mipmap.ic_launcher_foreground)
      .setContentTitle("Yapeo confirmado")
      .setContentText(cuerpo)
      .setPriority(NotificationCompat.PRIORITY_HIGH)
      .setCategory(NotificationCompat.CATEGORY_STATUS)
      .setAutoCancel(true)
      .setContentIntent(pendingIntent)
      .setSilent(silencioso)
      .build()

    // The id is the current time in milliseconds cut down to an Int. Each call then usually gets a
    // new id, so notifications stack instead of replacing one another.
    NotificationManagerCompat.from(context)
      .notify(System.currentTimeMillis().toInt(), notif)
  }

  private fun crearCanalSiNoExiste(context: Context, paraVendedor: Boolean) {
    // Channels exist only from API 26. On older versions NotificationCompat ignores the channel
    // id.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val mgr = context.getSystemService(NotificationManager::class.java)
    if (paraVendedor) {
      // The flag lives only in memory, so after a process restart the channel is created again
      // with the same id and settings.
      if (canalVendedorCreado) return
      // Clon del canal del dueño + sonido caja registradora.
      val sonido = Uri.parse("android.resource://${context.packageName}/${R.raw.cat_cash_register}")
      val attrs = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      val canal = NotificationChannel(
        CHANNEL_ID_VENDEDOR,
        "Yapeos confirmados (vendedor)",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Avisa al vendedor apenas se confirma un pago por Yape"
        setSound(sonido, attrs)
      }
      mgr.createNotificationChannel(canal)
      canalVendedorCreado = true
    } else {
      if (canalDuenioCreado) return
      val canal = NotificationChannel(
        CHANNEL_ID_DUENIO,
        "Yapeos confirmados",
        NotificationManager.IMPORTANCE_HIGH,
      ).apply {
        description = "Avisa apenas se confirma un pago por Yape"
      }
      mgr.createNotificationChannel(canal)
      canalDuenioCreado = true
    }
  }
}
