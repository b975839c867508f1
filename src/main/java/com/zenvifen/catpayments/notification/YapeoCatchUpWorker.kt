package com.zenvifen.catpayments.notification

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.zenvifen.catpayments.data.ROL_OWNER
import com.zenvifen.catpayments.data.SessionCache
import com.zenvifen.catpayments.data.awaitResult
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query

/**
 * WorkManager: muestra en background los yapeos registrados después del último
 * notificado en este celular, y reintenta si la consulta falla.
 */
class YapeoCatchUpWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // El owner nunca se notifica a sí mismo.
        if (SessionCache.role(ctx) == ROL_OWNER) return Result.success()

        // A missing business returns success, so the work is not retried.
        val businessId = SessionCache.businessId(ctx) ?: return Result.success()
        val ultimo = SessionCache.ultimoNotificado(ctx)

        // Negativo = este celular nunca había notificado un yapeo.
        // No backfillear desde 0: eso dispararía todas las notificaciones
        // históricas de golpe. Se arranca desde ahora.
        if (ultimo < 0L) {
            SessionCache.guardarUltimoNotificado(ctx, System.currentTimeMillis())
            return Result.success()
        }

        return try {
            // Strictly greater than ultimo, so the last notified payment is never repeated.
            // Results come oldest first.
            val snapshot = FirebaseFirestore.getInstance()
                .collection("businesses")
                .document(businessId)
                .collection("yapeos")
                .whereGreaterThan("timestamp", ultimo)
                .orderBy("timestamp", Query.Direction.ASCENDING)
                .get()
                .awaitResult()
            var maxTs = ultimo
            for (doc in snapshot.documents) {
                // Documents without monto or timestamp are skipped and do not advance maxTs.
                val monto = doc.getDouble("monto") ?: continue
                val remitente = doc.getString("remitente")
                val ts = doc.getLong("timestamp") ?: continue
                YapeoNotificador.mostrar(ctx, monto, remitente, silencioso = true)
                if (ts > maxTs) maxTs = ts
            }
            // If nothing new arrives, maxTs equals ultimo and the saved value does not change.
            SessionCache.guardarUltimoNotificado(ctx, maxTs)
            Result.success()
        } catch (e: Exception) {
            // Any failure, including a network or Firestore error, requests a retry. ultimo is not
            // advanced, so the next run queries the same range.
            Result.retry()
        }
    }
}
