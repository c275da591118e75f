/*
 * Delivers an ASM result: typed data on success, a text message on failure.
 */
package app.asm;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;

public interface AsmCallback<T> {
    void onSuccess(AsmResponse<T> result);

    void onFailure(AsmResponse<String> result);
}
