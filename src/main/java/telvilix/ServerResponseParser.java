package telvilix;

import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.model.ServerErrorResponse;
import com.miterio.exception.CGError;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import welrora.UafMessages;
import com.miterio.cgfidosdk.flow.v1.Logger;

/**
 * Common server response parsing logic shared by all flow operators.
 */
public class ServerResponseParser {

    /**
     * Parses a success response JSON into {@code BaseOperatorResult} and
     * checks the UAF status code. Calls {@code OperatorCallback.success}
     * on UAF 1200, or {@code fail} otherwise.
     */
    public static void parseServerResponse(String response, OperatorCallback<BaseOperatorResult> callback) {
        BaseOperatorResult res = UafMessages.gson.fromJson(response, BaseOperatorResult.class);
        Logger.LOG.debug("parseServerResponse<BaseOperatorResult>: " + UafMessages.gson.toJson(res));

        // Only UAF status 1200 counts as success. A null result or a missing uafMessage cannot be
        // checked and falls to the last branch.
        boolean isSuccess = res != null
                && res.uafMessage != null
                && res.getUafMessage().statusCode == 1200;

        if (isSuccess) {
            callback.success(res);
        } else if (res != null && res.uafMessage != null) {
            callback.fail(CGError.CG_ERROR_FIDO,
                    CGError.getErrorMessageWithFormat(
                            CGError.CG_ERROR_FIDO,
                            res.getUafMessage().statusCode, ""));
        } else {
            callback.fail(CGError.CG_ERROR_FIDO,
                    "parse fail server response: " + UafMessages.gson.toJson(res));
        }
    }

    /**
     * Attempts to parse a {@link ServerErrorResponse} from an error body JSON.
     *
     * @return a {@code ServerErrorResponse}, or {@code null} if the body does not
     *         contain the expected {@code errorCode} + {@code errorMessage} fields.
     */
    public static ServerErrorResponse parseServerError(String errorBody) {
        // Malformed JSON or a body that is not an object (array or primitive) throws here and
        // yields null.
        try {
            JsonObject obj = JsonParser.parseString(errorBody).getAsJsonObject();
            // Both fields must be present. Otherwise callers fall back to 25202 with the raw body.
            if (obj.has("errorCode") && obj.has("errorMessage")) {
                return UafMessages.gson.fromJson(errorBody, ServerErrorResponse.class);
            }
        } catch (Exception e) {
            Logger.LOG.error("\u975e\u9810\u671f\u7684 Server \u56de\u50b3\u932f\u8aa4\u8a0a\u606f\u683c\u5f0f");
            // Body is not a JSON object.
        }
        return null;
    }
}
