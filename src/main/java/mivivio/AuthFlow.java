/*
 * Runs one FIDO UAF authentication against the RP. authenticate sends device, authenticator and
 * request info plus the transaction id through operator.start, then parses the returned
 * AuthenticationRequest array. It hands the wrapped message to CgFidoClient.uafOperation, and when
 * the first request lists transactions it first waits for the app to confirm through
 * callback.onTransaction. OperationCallback submits the authenticator's success or error to the RP
 * with the same transaction id, then reports AuthSuccess or AuthFail to the AuthCallback.
 * requestBody and challenge are instance fields written during authenticate and read later by
 * OperationCallback, so a second authenticate call on the same instance replaces the values an
 * earlier pending flow will read.
 */
package mivivio;

import com.miterio.cgfidosdk.flow.FlowProcessor;
import com.miterio.cgfidosdk.model.BaseOperatorResult;
import com.miterio.cgfidosdk.msg.AuthFail;
import com.miterio.cgfidosdk.msg.AuthRequestBody;
import com.miterio.cgfidosdk.msg.AuthSuccess;
import com.miterio.cgfidosdk.msg.TransactionData;
import com.miterio.cgfidosdk.sdk.AuthCallback;
import com.miterio.exception.CGError;
import com.miterio.fidouaf.authenticator.msgs.Transaction;
import com.miterio.fidouaf.client.msgs.uafrequest.AuthenticationRequest;
import com.miterio.fidouaf.sdk.CgFidoClient;
import com.miterio.fidouaf.sdk.UafOperationCallback;
import com.miterio.fidouaf.sdk.UafOperationResult;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import fido_rp_operator.Operator;
import fido_rp_operator.OperatorCallback;
import rpflow.UafFlowBase;
import welrora.DeviceInfo;
import welrora.UafMessages;

/**
 * 認證流程：向 RP 取得認證請求，交由 {@link CgFidoClient} 處理後，
 * 將結果（含 uafOperationResult 與 transactionId）回報給 RP，最後透過 {@link AuthCallback} 回傳。
 */
public final class AuthFlow extends UafFlowBase {

    /**
     * Used twice per authentication: start fetches the RP's request and submit returns the
     * authenticator's outcome.
     */
    public final Operator       operator;
    public final AuthCallback   callback;
    public final CgFidoClient   client;
    /**
     * Set at the top of authenticate and read in onOperationComplete for userAccount, so it always
     * holds the body of the latest authenticate call.
     */
    public       AuthRequestBody requestBody;
    /**
     * Filled only when the RP's request arrives and later placed in AuthSuccess, so it stays null
     * if operator.start fails.
     */
    public       String          challenge;

    /**
     * @param operator : 向 RP 溝通用的。
     * @param client   : 跟 FidoClient 溝通用的。
     * @param callback : 回傳認證結果用的 Callback
     */
    public AuthFlow(Operator operator, CgFidoClient client, AuthCallback callback) {
        this.operator = operator;
        this.callback = callback;
        this.client   = client;
    }


    /**
     * Returns right after operator.start; every outcome arrives later through callback, sometimes
     * after an onTransaction round trip with the app.
     */
    public void authenticate(String authenticatorId, AuthRequestBody body) {
        requestBody = body;
        JsonObject request = new JsonObject();
        request.add("deviceInfo", DeviceInfo.get());
        request.add("authenticatorInfo", UafMessages.authenticatorInfo(authenticatorId));
        UafMessages.addRequestInfo(requestBody, request);
        // The same body.transactionId is later given to uafOperation and put in both submit
        // payloads, so the start, the authenticator call and the report share one id.
        request.addProperty("transactionId", body.transactionId);
        OperatorCallback<BaseOperatorResult> baseOperatorResultOperatorCallback = new OperatorCallback<BaseOperatorResult>() {
            @Override
            public void onSuccess(BaseOperatorResult baseOperatorResult) {
                // uafRequest must be JSON array text; anything else makes parseRequests throw, and
                // that exception leaves this method without reaching callback.fail.
                final String                      response      = baseOperatorResult.getUafMessage().uafRequest;
                final ArrayList<AuthenticationRequest> msgRequests   = parseRequests(response);
                // Only the first request supplies the challenge, the transaction check and the
                // appID; an empty array makes get(0) throw IndexOutOfBoundsException.
                challenge = msgRequests.get(0).challenge;
                // The whole list is re-serialized and wrapped, e.g. [{...}] becomes
                // {"uafProtocolMessage":"[{...}]"}.
                final String uafMessage = wrapUafMessage(UafMessages.gson.toJson(msgRequests));

                // 有交易內容時，先交由使用者確認後才進行認證
                if (hasTransactions(msgRequests)) {
                    TransactionData transactionData = new TransactionData();
                    // Parses the raw response a second time and takes the first request's
                    // transaction list, which hasTransactions has just found non-empty.
                    transactionData.transactions = getTransactions(response);
                    // The lambda runs only when the app resolves the processor: true makes the
                    // same uafOperation call as the no-transaction branch, false ends the flow
                    // with CG_ERROR_USER_CANCEL.
                    FlowProcessor<Boolean> processor = new FlowProcessor<Boolean>(confirmed -> {
                        if (confirmed) {
                            client.uafOperation(
                                    uafMessage,
                                    authenticatorId,
                                    body.transactionId,
                                    new OperationCallback(
                                            authenticatorId,
                                            msgRequests.get(0).header.appID,
                                            body.transactionId
                                    ));
                        } else {
                            // 使用者拒絕交易
                            callback.fail(new AuthFail(authenticatorId, CGError.CG_ERROR_USER_CANCEL, CGError.getErrorMessage(CGError.CG_ERROR_USER_CANCEL)));
                        }
                    });
                    // Nothing reaches the authenticator until the app answers through processor;
                    // if it never answers, the flow stays pending.
                    callback.onTransaction(processor, transactionData);
                } else {
                    // A null or empty transaction list skips the confirmation step.
                    client.uafOperation(
                            uafMessage,
                            authenticatorId,
                            body.transactionId,
                            new OperationCallback(
                                    authenticatorId,
                                    msgRequests.get(0).header.appID,
                                    body.transactionId
                            ));
                }
            }

            @Override
            public void fail(int failCode, String message) {
                // A failed start is reported with the RP's own code and message.
                callback.fail(new AuthFail(authenticatorId, failCode, message));
            }
        };
        operator.start(body, UafMessages.gson.toJson(request), baseOperatorResultOperatorCallback);
    }

    /**
     * The message is stored as a string property, so its JSON is escaped inside one object with
     * the single key uafProtocolMessage.
     */
    public static String wrapUafMessage(String uafMessage) {
        final JsonObject json = new JsonObject();
        json.addProperty("uafProtocolMessage", uafMessage);
        return json.toString();
    }

    /**
     * Each array element is mapped with UafMessages.gson; getAsJsonArray throws
     * IllegalStateException when the top-level value is not an array.
     */
    private ArrayList<AuthenticationRequest> parseRequests(String msg) {
        ArrayList<AuthenticationRequest> requests = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(msg).getAsJsonArray())
            requests.add(UafMessages.gson.fromJson(element, AuthenticationRequest.class));
        return requests;
    }


    /**
     * Returns the first request's transaction list as parsed, which may be null; the caller checks
     * hasTransactions first.
     */
    private List<Transaction> getTransactions(String msg) {
        ArrayList<AuthenticationRequest> requests = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(msg).getAsJsonArray())
            requests.add(UafMessages.gson.fromJson(element, AuthenticationRequest.class));
        return requests.get(0).transaction;
    }


    /**
     * True only for a non-null, non-empty list on the first request; transactions on later
     * requests are ignored.
     */
    private boolean hasTransactions(ArrayList<AuthenticationRequest> messages) {
        List<Transaction> transaction = messages.get(0).transaction;
        return transaction != null && transaction.size() > 0;
    }

    /**
     * 處理 Authenticator 的認證結果，並將結果送至 RP。
     */
    public final class OperationCallback implements UafOperationCallback {
        /**
         * All three come from authenticate: appId from the first request's header, authenticatorId
         * as passed, transactionId from the request body.
         */
        public final String appId;
        public final String authenticatorId;
        public final String transactionId;

        /**
         * @param authenticatorId : Authenticator 的識別碼
         * @param appId           : 認證請求 header 中的 AppID
         * @param transactionId   : 交易識別碼，會一併回報給 RP
         */
        public OperationCallback(String authenticatorId, String appId, String transactionId) {
            this.authenticatorId = authenticatorId;
            this.appId           = appId;
            this.transactionId   = transactionId;
        }

        /**
         * 將認證結果送回 RP，成功後以 {@link AuthSuccess} 回傳給 {@link AuthCallback}。
         */
        @Override
        public void onOperationComplete(UafOperationResult operationResult) {
            // Parsed before the submit so the success branch can hand them to AuthSuccess.
            final List           messages  = UafMessages.parseMessages(operationResult.uafMessage);
            // Reads the requestBody field at completion time, not a copy taken when this callback
            // was built.
            final JsonObject     json      = UafMessages.buildOperation(requestBody.userAccount, operationResult.uafMessage);
            json.add("deviceInfo", DeviceInfo.get());
            json.add("authenticatorInfo", UafMessages.authenticatorInfo(authenticatorId));
            // Reports success; the failure path passes the authenticator's error code
            // and message instead.
            json.add("uafOperationResult", UafFlowBase.successResult());
            json.addProperty("transactionId", transactionId);
            // AuthSuccess is sent only after the RP accepts the submission; an RP rejection is
            // reported with the RP's code and message even though the authenticator succeeded.
            operator.submit(UafMessages.gson.toJson(json), new OperatorCallback<BaseOperatorResult>() {
                @Override
                public void onSuccess(BaseOperatorResult baseOperatorResult) {
                    callback.success(new AuthSuccess(authenticatorId, appId, challenge, messages));
                }

                @Override
                public void fail(int code, String message) {
                    callback.fail(new AuthFail(authenticatorId, code, message));
                }
            });
        }


        /**
         * 這是認證過程中發生失敗。在這要回傳失敗訊息給 RP Server，
         * 不論 RP 回應為何，都以認證的錯誤碼回報失敗。
         */
        @Override
        public void onOperationFailed(UafOperationResult operationResult) {
            // The failure report carries no buildOperation body, only device, authenticator, the
            // error result and the transaction id.
            JsonObject json = new JsonObject();
            json.add("deviceInfo", DeviceInfo.get());
            json.add("authenticatorInfo", UafMessages.authenticatorInfo(authenticatorId));
            // The RP receives the authenticator's raw error code and message, while AuthCallback
            // later receives the mapped code.
            json.add("uafOperationResult", UafFlowBase.operationResult(operationResult.errorCode,
                    operationResult.message));
            json.addProperty("transactionId", transactionId);

            operator.submit(UafMessages.gson.toJson(json), new OperatorCallback<BaseOperatorResult>() {
                @Override
                public void onSuccess(BaseOperatorResult baseOperatorResult) {
                    // Both branches report the same mapped authenticator error and the RP's own
                    // answer is dropped, so the submit only delays the report.
                    final int errorCode = UafMessages.mapErrorCode(operationResult.errorCode);
                    callback.fail(new AuthFail(authenticatorId, errorCode, CGError.getErrorMessage(errorCode)));
                }

                @Override
                public void fail(int code, String message) {
                    final int errorCode = UafMessages.mapErrorCode(operationResult.errorCode);
                    callback.fail(new AuthFail(authenticatorId, errorCode, CGError.getErrorMessage(errorCode)));
                }
            });
        }
    }
}
