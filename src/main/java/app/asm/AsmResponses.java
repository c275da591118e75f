/*
 * Builds failure responses for AsmCallback.onFailure. The error code's id becomes the status code,
 * and the given extensions and message are carried over unchanged.
 */
package app.asm;

import com.miterio.fidouaf.authenticator.msgs.response.AsmResponse;
import com.miterio.fidouaf.client.ErrorCode;
import com.miterio.fidouaf.general.msgs.Extension;

import applog.manager.LogManager;

import java.util.List;

public final class AsmResponses {
    public static AsmResponse<String> errorResponse(ErrorCode errorCode, List<Extension> exts, String msg){
        LogManager.debug("asm sendErrorResponse: " + errorCode);
        AsmResponse<String> response = new AsmResponse<>();
        // statusCode holds the numeric id, not the ErrorCode itself.
        response.statusCode = errorCode.id;
        response.exts = exts;
        response.responseData = msg;
        LogManager.error("sendErrorResponse return status code: " + errorCode);
        return response;
    }
}
