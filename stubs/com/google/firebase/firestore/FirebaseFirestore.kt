// Stand-in for Cloud Firestore, which no registry here serves: a small in-process document store with only the
// members this app calls. One store, shared by every FirebaseApp, stands for the server: documents by path,
// subcollections under documents, ordered and filtered queries, snapshot listeners with document changes,
// batched writes. Results come as real play-services Tasks; listeners are called on the main thread.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.UUID

class FirebaseFirestoreException(message: String) : FirebaseException(message)

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestore private constructor() {

    fun collection(path: String) = CollectionReference(rutaValida(path, par = false))

    fun batch() = WriteBatch()

    companion object {
        private val instancia = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instancia
    }
}

/** The server's data: each document's fields by its full path, and the live queries. */
internal object Servidor {
    private val main = Handler(Looper.getMainLooper())
    private val documentos = mutableMapOf<String, Map<String, Any?>>()
    private val escuchas = mutableListOf<Escucha>()

    class Escucha(val query: Query, val listener: EventListener<QuerySnapshot>) {
        var anterior: List<DocumentSnapshot>? = null
    }

    fun leer(path: String): Map<String, Any?>? = synchronized(this) { documentos[path] }

    fun consultar(query: Query): List<DocumentSnapshot> = synchronized(this) {
        documentos.filterKeys { it.substringBeforeLast('/') == query.path }
            .map { (path, datos) -> DocumentSnapshot(path.substringAfterLast('/'), datos) }
            .filter { doc -> query.filtros.all { it(doc) } }
            .let { docs -> query.orden?.let { docs.sortedWith(it) } ?: docs.sortedBy { it.id } }
    }

    /** Applies every write at once, then brings each live query whose result changed up to date. */
    fun escribir(cambios: List<Pair<String, Map<String, Any?>?>>) {
        synchronized(this) {
            for ((path, datos) in cambios) {
                if (datos == null) documentos.remove(path) else documentos[path] = datos.mapValues { normalizar(it.value) }
            }
            escuchas.toList()
        }.forEach { avisar(it) }
    }

    fun escuchar(escucha: Escucha): ListenerRegistration {
        synchronized(this) { escuchas += escucha }
        avisar(escucha)
        return ListenerRegistration { synchronized(this) { escuchas -= escucha } }
    }

    private fun avisar(escucha: Escucha) = main.post {
        if (synchronized(this) { escucha !in escuchas }) return@post
        val actual = consultar(escucha.query)
        val anterior = escucha.anterior
        if (anterior == actual) return@post
        escucha.anterior = actual
        val previos = anterior.orEmpty().associateBy { it.id }
        val cambios = actual.mapNotNull { doc ->
            when (previos[doc.id]) {
                null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                doc -> null
                else -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
            }
        } + (previos.keys - actual.map { it.id }.toSet()).map { DocumentChange(DocumentChange.Type.REMOVED, previos.getValue(it)) }
        escucha.listener.onEvent(QuerySnapshot(actual, cambios), null)
    }

    // As on the server, whole numbers are kept as Long.
    private fun normalizar(valor: Any?): Any? = when (valor) {
        is Int -> valor.toLong()
        is Short -> valor.toLong()
        is Float -> valor.toDouble()
        else -> valor
    }
}

/** A path of documents has an even number of segments, one of collections an odd number; none is empty. */
private fun rutaValida(path: String, par: Boolean): String {
    val partes = path.split('/')
    require(partes.none { it.isEmpty() } && (partes.size % 2 == 0) == par) { "Ruta inválida: \"$path\"" }
    return path
}

/**
 * Every task made here is complete before it is returned, with the read or write already done.
 * Firestore's tasks complete later, after the server answers.
 */
private fun <T> tarea(trabajo: () -> T): Task<T> =
    try { Tasks.forResult(trabajo()) } catch (e: Exception) { Tasks.forException(e) }

open class Query internal constructor(
    internal val path: String,
    internal val filtros: List<(DocumentSnapshot) -> Boolean> = emptyList(),
    internal val orden: Comparator<DocumentSnapshot>? = null,
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction): Query {
        // Documents lacking the field stay in the result and sort first when ascending.
        // Firestore's orderBy leaves out documents without the field.
        val porCampo = compareBy<DocumentSnapshot, Comparable<Any>?>(nullsFirst()) { comparable(it.get(field)) }
        return Query(path, filtros, if (direction == Direction.ASCENDING) porCampo else porCampo.reversed())
    }

    fun whereGreaterThan(field: String, value: Any): Query = Query(path, filtros + { doc ->
        val campo = comparable(doc.get(field))
        campo != null && campo.javaClass == comparable(value)?.javaClass && campo > comparable(value)!!
    }, orden)

    fun get(): Task<QuerySnapshot> = tarea { QuerySnapshot(Servidor.consultar(this), emptyList()) }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        Servidor.escuchar(Servidor.Escucha(this, listener))

    // Numbers compare by value whatever their type, as on the server.
    @Suppress("UNCHECKED_CAST")
    private fun comparable(valor: Any?): Comparable<Any>? =
        (if (valor is Number) valor.toDouble() else valor) as? Comparable<Any>
}

class CollectionReference internal constructor(path: String) : Query(path) {
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(id: String) = DocumentReference(rutaValida("$path/$id", par = true))
}

class DocumentReference internal constructor(internal val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String) = CollectionReference(rutaValida("$path/$name", par = false))

    fun get(): Task<DocumentSnapshot> = tarea { DocumentSnapshot(id, Servidor.leer(path)) }

    fun set(data: Map<String, Any?>): Task<Void?> = tarea { Servidor.escribir(listOf(path to data)); null }

    fun delete(): Task<Void?> = tarea { Servidor.escribir(listOf(path to null)); null }
}

class WriteBatch internal constructor() {
    private val cambios = mutableListOf<Pair<String, Map<String, Any?>?>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch = apply { cambios += ref.path to data }

    fun commit(): Task<Void?> = tarea { Servidor.escribir(cambios.toList()); null }
}

data class DocumentSnapshot internal constructor(val id: String, private val datos: Map<String, Any?>?) {
    fun exists() = datos != null

    fun get(field: String): Any? = datos?.get(field)

    fun getString(field: String) = get(field) as String?

    fun getDouble(field: String) = (get(field) as Number?)?.toDouble()

    fun getLong(field: String) = (get(field) as Number?)?.toLong()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>, val documentChanges: List<DocumentChange>)

class DocumentChange internal constructor(val type: Type, val document: DocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
