package com.zenvifen.catpayments.ui;

import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.CoroutineScope;

// Referencia a la función local enviar de LoginScreen junto con los estados que captura.
final class LoginScreenEnviarAction extends FunctionReferenceImpl implements Function0<Unit> {
    /**
     * Holds the same state objects LoginScreen created, so invoke reads and writes their current
     * values, not copies from construction time.
     */
    private final CoroutineScope scope;
    private final MutableState<String> emailDelegate;
    private final MutableState<String> passwordDelegate;
    private final MutableState<String> tipoDelegate;
    private final MutableState<String> errorDelegate;
    private final MutableState<Boolean> cargandoDelegate;
    private final MutableState<Boolean> modoRegistroDelegate;

    LoginScreenEnviarAction(CoroutineScope scope, MutableState<String> emailDelegate,
            MutableState<String> passwordDelegate, MutableState<String> tipoDelegate,
            MutableState<String> errorDelegate, MutableState<Boolean> cargandoDelegate,
            MutableState<Boolean> modoRegistroDelegate) {
        // Arity 0 matches Function0. The name and signature describe the referenced function and
        // must stay in step with the seven parameters of LoginScreen$enviar.
        super(0, Intrinsics.Kotlin.class, "enviar",
                "LoginScreen$enviar(Lkotlinx/coroutines/CoroutineScope;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;)V",
                0);
        this.scope = scope;
        this.emailDelegate = emailDelegate;
        this.passwordDelegate = passwordDelegate;
        this.tipoDelegate = tipoDelegate;
        this.errorDelegate = errorDelegate;
        this.cargandoDelegate = cargandoDelegate;
        this.modoRegistroDelegate = modoRegistroDelegate;
    }

    @Override
    public Unit invoke() {
        // Arguments must keep the declared parameter order; all but scope share the MutableState
        // type, so a swap still compiles.
        LoginScreenKt.LoginScreen$enviar(scope, emailDelegate, passwordDelegate, tipoDelegate, errorDelegate,
                cargandoDelegate, modoRegistroDelegate);
        // Function0<Unit> needs a returned value, and Unit has only this instance.
        return Unit.INSTANCE;
    }
}
