package com.zenvifen.catpayments.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.zenvifen.catpayments.R
import com.zenvifen.catpayments.data.SessionCache
import com.google.firebase.firestore.DocumentChange
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query

/**
 * Servicio en foreground que mantiene vivo un listener en Firestore sobre
 * `businesses/{bizId}/yapeos` y muestra una notificación cada vez que se
 * agrega un nuevo yapeo.
 */
class YapeoListenerService : Service() {

  companion object {
    private const val CHANNEL_ID = "yapeo_listener_activo"
    // Notificación propia del foreground service.
    private const val NOTIF_ID = 5001
  }

  /**
   * Stays null when there is no session, so onDestroy has nothing to remove.
   */
  private var registration: ListenerRegistration? = null

  // La primera emisión de un addSnapshotListener trae todo el dataset
  // existente como ADDED — si notificáramos ahí, cada reinicio del servicio
  // volvería a disparar notificaciones por yapeos viejos. En la carga inicial
  // sólo notificamos los posteriores al último notificado.
  private var esCargaInicial = true

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onCreate() {
    super.onCreate()
    // Runs before conectar() so the service is already in the foreground even when conectar()
    // stops it at once for lack of a session.
    startForeground(NOTIF_ID, construirNotificacionServicio())
    conectar()
  }

  /**
   * START_STICKY makes the system recreate the service after a kill. onCreate then registers again,
   * and its initial load notifies the yapeos added while it was down.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int =
    START_STICKY

  private fun conectar() {
    val bizId = SessionCache.businessId(applicationContext) ?: run {
      // Sin sesión → el servicio no tiene sentido; paramos limpio.
      stopSelf()
      return
    }

    registration = FirebaseFirestore.getInstance()
      .collection("businesses").document(bizId).collection("yapeos")
      .orderBy("timestamp", Query.Direction.DESCENDING)
      .addSnapshotListener { snapshot, _ ->
        if (snapshot == null) return@addSnapshotListener

        // Only the first non-null snapshot sets the flag. A null snapshot (listener error) leaves
        // it set, so the next good snapshot is still treated as the initial load. A negative marker
        // (never notified) notifies nothing on the initial load.
        val ultimo = SessionCache.ultimoNotificado(applicationContext)
        if (!esCargaInicial || ultimo >= 0L) {
          snapshot.documentChanges
            .filter { it.type == DocumentChange.Type.ADDED }
            .filter { !esCargaInicial || (it.document.getLong("timestamp") ?: 0L) > ultimo }
            .forEach { change ->
              val monto = change.document.getDouble("monto") ?: return@forEach
              val remitente = change.document.getString("remitente")
              YapeoNotificador.mostrar(applicationContext, monto, remitente, paraVendedor = true)
            }
        }
        esCargaInicial = false

        // Guarda el timestamp más reciente como marcador de "último notificado".
        val nuevoUltimo = snapshot.documents
          .map { it.getLong("timestamp") ?: 0L }
          .maxOrNull()
        // An empty collection gives null and leaves the marker unchanged. Documents without
        // timestamp count as 0, e.g. 1700, 1650 and a missing one store 1700.
        if (nuevoUltimo != null) {
          SessionCache.guardarUltimoNotificado(applicationContext, nuevoUltimo)
        }
      }
  }

  private fun construirNotificacionServicio(): Notification {
    // Channels exist only from API 26. IMPORTANCE_MIN keeps this permanent notice quiet.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val canal = NotificationChannel(
        CHANNEL_ID,
        "Servicio activo",
        NotificationManager.IMPORTANCE_MIN,
      )
      getSystemService(NotificationManager::class.java).createNotificationChannel(canal)
    }
    return NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(R.mipmap.ic_launcher_foreground)
      .setContentTitle("CAT Pay. está escuchando pagos")
      .setContentText("Te avisaremos apenas se confirme un yapeo")
      .setPriority(NotificationCompat.PRIORITY_MIN)
      .setOngoing(true)
      .build()
  }

  override fun onDestroy() {
    // Stops callbacks from reaching a destroyed service.
    registration?.remove()
    super.onDestroy()
  }
}
