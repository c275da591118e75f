/*
 * Runs one FIDO UAF authentication against the RP: authenticate sends device, authenticator and
 * request info through operator.start, parses the returned AuthenticationRequest array, and hands
 * the wrapped message to CgFidoClient.uafOperation. When the first request lists transactions, it
 * first waits for the app to confirm through callback.onTransaction. OperationCallback submits a
 * successful authenticator result to the RP with user, device and authenticator info and then
 * reports AuthSuccess. An authenticator failure goes straight to AuthCallback with a mapped error
 * code and no RP call. requestBody and challenge are instance fields written during authenticate
 * and read later in OperationCallback.
 */
package obrono;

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
import welrora.DeviceInfo;
import welrora.UafMessages;

/**
 * 認證流程：向 RP 取得認證請求，交由 {@link CgFidoClient} 處理後，
 * 將結果送回 RP，最後透過 {@link AuthCallback} 回傳。
 */
public final class AuthFlow {

    public final Operator       operator;
    public final AuthCallback   callback;
    public final CgFidoClient   client;
    /**
     * Written by authenticate and read twice in onOperationComplete for userAccount, so it always
     * refers to the latest authenticate call on this instance.
     */
    public       AuthRequestBody requestBody;
    /**
     * Set from the first RP request and placed in AuthSuccess; it stays null when operator.start
     * fails.
     */
    public       String          challenge;


    public AuthFlow(Operator operator, CgFidoClient client, AuthCallback callback) {
        this.operator = operator;
        this.callback = callback;
        this.client   = client;
    }


    /**
     * Returns once operator.start is called; every outcome arrives later through callback.
     */
    public void authenticate(String authenticatorId, AuthRequestBody body) {
        requestBody  = body;
        JsonObject request = new JsonObject();
        request.add("deviceInfo", DeviceInfo.get());
        request.add("authenticatorInfo", UafMessages.authenticatorInfo(authenticatorId));
        UafMessages.addRequestInfo(requestBody, request);
        // The request body itself also goes to operator.start alongside the serialized JSON
        // request.
        operator.start(body, UafMessages.gson.toJson(request),
                new OperatorCallback<BaseOperatorResult>() {
                    @Override
                    public void fail(int code, String message) {
                        callback.fail(new AuthFail(authenticatorId, code, message));
                    }

                    /**
                     * 解析遠端回傳的結果 {@code AutheneticationRequest} 後，
                     * 接著送到 Authenticator 作認證。
                     * 在這只是單純做 {@code UafOperation}
                     */
                    @Override
                    public void onSuccess(BaseOperatorResult result) {
                        // uafRequest must be JSON array text; anything else makes parseRequests
                        // throw out of this method without reaching callback.fail.
                        final String response = result.getUafMessage().uafRequest;
                        final ArrayList<AuthenticationRequest> msgRequests = parseRequests(response);
                        // Only the first request supplies the challenge, the transaction check and
                        // the appID; an empty array makes get(0) throw IndexOutOfBoundsException.
                        challenge = msgRequests.get(0).challenge;
                        // The whole list is re-serialized and wrapped, e.g. [{...}] becomes
                        // {"uafProtocolMessage":"[{...}]"}.
                        final String uafMessage = wrapUafMessage(UafMessages.gson.toJson(msgRequests));

                        // 有交易內容時，先交由使用者確認後才進行認證
                        if (hasTransactions(msgRequests)) {
                            TransactionData transactionData = new TransactionData();
                            // Parses the response again and takes the first request's transaction
                            // list, already checked non-empty.
                            transactionData.transactions = getTransactions(response);
                            // The lambda runs when the app resolves the processor: true makes the
                            // same uafOperation call as the direct branch, false ends the flow
                            // with CG_ERROR_USER_CANCEL.
                            FlowProcessor processor = new FlowProcessor<Boolean>(confirmed -> {
                                if (confirmed) {
                                    client.uafOperation(
                                            uafMessage,
                                            authenticatorId,
                                            body.transactionId,
                                            new OperationCallback(authenticatorId, msgRequests.get(0).header.appID));
                                } else {
                                    // 使用者拒絕交易
                                    callback.fail(new AuthFail(authenticatorId, CGError.CG_ERROR_USER_CANCEL, CGError.getErrorMessage(CGError.CG_ERROR_USER_CANCEL)));
                                }
                            });
                            // The authenticator is not called until the app answers through
                            // processor.
                            callback.onTransaction(processor, transactionData);
                        } else {
                            // A null or empty transaction list skips user confirmation.
                            client.uafOperation(
                                    uafMessage,
                                    authenticatorId,
                                    body.transactionId,
                                    new OperationCallback(authenticatorId, msgRequests.get(0).header.appID));
                        }
                    }
                });
    }

    /**
     * The inner JSON is stored as an escaped string under the single key uafProtocolMessage.
     */
    public static String wrapUafMessage(String uafMessage) {
        final JsonObject json = new JsonObject();
        json.addProperty("uafProtocolMessage", uafMessage);
        return json.toString();
    }

    /**
     * getAsJsonArray throws IllegalStateException when the top-level value is not an array; each
     * element is mapped with UafMessages.gson.
     */
    private ArrayList<AuthenticationRequest> parseRequests(String msg) {
        ArrayList<AuthenticationRequest> requests = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(msg).getAsJsonArray())
            requests.add(UafMessages.gson.fromJson(element, AuthenticationRequest.class));
        return requests;
    }


    /**
     * Returns the first request's transaction list as parsed, possibly null; callers check
     * hasTransactions first.
     */
    private List<Transaction> getTransactions(String msg) {
        ArrayList<AuthenticationRequest> requests = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(msg).getAsJsonArray())
            requests.add(UafMessages.gson.fromJson(element, AuthenticationRequest.class));
        return requests.get(0).transaction;
    }


    /**
     * True only for a non-null, non-empty list on the first request; later requests are not
     * checked.
     */
    private boolean hasTransactions(ArrayList<AuthenticationRequest> messages) {
        List<Transaction> transaction = messages.get(0).transaction;
        return transaction != null && transaction.size() > 0;
    }

    /**
     * 處理 Authenticator 的認證結果，並將結果送至 RP。
     */
    public final class OperationCallback implements UafOperationCallback {

        public final String authenticatorId;
        /**
         * Taken from the first request's header in authenticate and returned to the app inside
         * AuthSuccess.
         */
        public final String appId;


        public OperationCallback(String authenticatorId, String appId) {
            this.authenticatorId = authenticatorId;
            this.appId           = appId;
        }


        /**
         * 將認證結果送回 RP，成功後以 {@link AuthSuccess} 回傳給 {@link AuthCallback}。
         */
        @Override
        public void onOperationComplete(UafOperationResult operationResult) {
            // Parsed before the submit so the success branch can hand them to AuthSuccess.
            final List       messages  = UafMessages.parseMessages(operationResult.uafMessage);
            // The payload starts from buildOperation with the current requestBody's userAccount
            // and the authenticator's raw message.
            final JsonObject json = UafMessages.buildOperation(requestBody.userAccount, operationResult.uafMessage);
            json.add("deviceInfo", DeviceInfo.get());
            json.add("userInfo", UafMessages.userInfo(requestBody.userAccount));
            json.add("authenticatorInfo", UafMessages.authenticatorInfo(authenticatorId));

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


        @Override
        public void onOperationFailed(UafOperationResult operationResult) {
            // The failure is not submitted to the RP; the app receives the mapped code and the
            // message CGError gives for it.
            final int errorCode = UafMessages.mapErrorCode(operationResult.errorCode);
            callback.fail(new AuthFail(authenticatorId, errorCode, CGError.getErrorMessage(errorCode)));
        }
    }
}
