package com.zenvifen.catpayments.data

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow

/**
 * Autenticación simple con email/contraseña (Firebase Auth).
 */
object AuthRepository {

    private val auth = FirebaseAuth.getInstance()

    /** Flujo que avisa cada vez que cambia el usuario logueado (o se desloguea). */
    val authState: Flow<FirebaseUser?> = callbackFlow {
        // trySend doesn't suspend. Firebase also calls the listener once on registration, so
        // collectors get the current user right away.
        val listener = FirebaseAuth.AuthStateListener { trySend(it.currentUser) }
        auth.addAuthStateListener(listener)
        // Each collector registers its own listener, which is removed when that collection is
        // cancelled.
        awaitClose { auth.removeAuthStateListener(listener) }
    }

    /** Usuario logueado ahora mismo (o null si no hay sesión). */
    val currentUser: FirebaseUser?
        get() = auth.currentUser

    /** Entra con una cuenta existente. */
    suspend fun signIn(email: String, password: String) {
        auth.signInWithEmailAndPassword(email, password).awaitResult()
    }

    /** Crea una cuenta nueva y entra al instante. */
    suspend fun signUp(email: String, password: String) {
        auth.createUserWithEmailAndPassword(email, password).awaitResult()
    }

    /** Cierra la sesión del usuario actual. */
    fun signOut() = auth.signOut()
}
