/*
 * Checks an ASM request before it is handed to an authenticator. The request type must be set, and
 * each extension must carry a non-empty id of at most 32 characters, non-null data and a non-null
 * fail_if_unknown flag. Every failed check throws CGFidoException with the same code, 25035, and a
 * message naming the check. Both request handlers inherit this check and the shared authenticator
 * registry.
 */
package fido.registration;

import com.miterio.fidouaf.authenticator.msgs.request.AsmRequest;
import com.miterio.fidouaf.exception.CGFidoException;
import com.miterio.fidouaf.general.msgs.Extension;

import app.asm.AuthenticatorRegistry;
import applog.manager.LogManager;
import fido.security.MessageUtils;

import java.util.List;

public class AsmRequestHandler {
    public String tag = "c";
    public AuthenticatorRegistry authenticatorManager;

    public AsmRequestHandler(AuthenticatorRegistry authenticatorManager) {
        this.authenticatorManager = authenticatorManager;
    }

    public final void checkAsmRequest(AsmRequest asmRequest) throws CGFidoException {
        LogManager.debugTagged(tag, "asm request type: " + asmRequest.requestType);
        if (asmRequest.requestType == null) {
            throw new CGFidoException(25035, "asm request type is null");
        }
        LogManager.debugTagged(tag, "parse asmRequest json complete: " + MessageUtils.gson.toJson(asmRequest));
        LogManager.debugTagged(tag, "parse asmRequest exts: " + MessageUtils.gson.toJson(asmRequest.exts));

        if (asmRequest.exts != null) {
            for (Extension extension : (List<Extension>) asmRequest.exts) {
                // The null test must come first so that length() and isEmpty() never run on null;
                // a 32-character id passes and a 33-character one fails.
                if (extension.id == null ||
                        extension.id.length() > 32 ||
                        extension.id.isEmpty()) {
                    throw new CGFidoException(25035,
                             "asm request extension id check fail: " + extension.id);
                }
                if (extension.data == null) {
                    throw new CGFidoException(25035, "asm request extension data is null");
                }
                if (extension.fail_if_unknown == null) {
                    throw new CGFidoException(25035, "asm request extension fail_if_unknown is null");
                }
                // Unboxing fail_if_unknown cannot throw here because null was rejected just above.
                // With the flag true the literal id "unknown-id" is refused, while the same id
                // with the flag false passes.
                if (extension.fail_if_unknown && "unknown-id".equals(extension.id)) {
                    throw new CGFidoException(25035, "asm request extension id equals unknown-id");
                }
            }
        }
    }
}
