/*
 * Three static helpers that each make one call: one creates an empty CompletableFuture, one calls
 * get with a class on a ClassValueCtorCache$cache$1, and one creates a CloseGuard.
 */
package fido.security;

import android.util.CloseGuard;

import java.util.concurrent.CompletableFuture;

import kotlinx.coroutines.internal.ClassValueCtorCache$cache$1;

public final /* synthetic */ class a$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ CompletableFuture newCompletableFuture() {
        return new CompletableFuture();
    }

    public static /* synthetic */ Object m(ClassValueCtorCache$cache$1 classValueCtorCache$cache$1, Class cls) {
        return classValueCtorCache$cache$1.get(cls);
    }

    public static /* synthetic */ CloseGuard m() {
        return new CloseGuard();
    }
}
