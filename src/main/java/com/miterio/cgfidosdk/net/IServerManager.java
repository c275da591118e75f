/*
 * No call returns a value. Each result comes back through a ServerManagerCallBack: responseSuccess
 * with the body, responseError with the RP's error body, or otherFailure when no answer arrives.
 * These are the three cases that CGFidoRpSdk and SendHashCallback handle. Most endpoints take the
 * token and a JSON body as strings; getSdkInfo needs neither.
 */
package com.miterio.cgfidosdk.net;

import com.miterio.fidouaf.util.ServerManagerCallBack;

/**
 * The RP server's endpoints as the flows call them. The authorization argument is the bare token.
 */
public interface IServerManager {
    void setTimeout(int second);

    void setRPServerUrl(String url);

    void getRegisterRequest(String authorization, String body, ServerManagerCallBack callback);

    void postRegisterResponse(String authorization, String body, ServerManagerCallBack callback);

    void getAuthenticateRequest(String authorization, String body, ServerManagerCallBack callback);

    void postAuthenticateResponse(String authorization, String body, ServerManagerCallBack callback);

    void getDeRegisterRequest(String authorization, String body, ServerManagerCallBack callback);

    void getAuthRequestForDeRegister(String authorization, String body, ServerManagerCallBack callback);

    void postAuthResponseForDeRegister(String authorization, String body, ServerManagerCallBack callback);

    /**
     * Unlike the other endpoints, takes the transaction id as a separate first argument.
     */
    void sendSignedDocHash(String transactionId, String authorization, String body, ServerManagerCallBack callback);

    void docHashGetInfo(String tid, String auth, ServerManagerCallBack callBack);

    void getFacets(String url, String appId, ServerManagerCallBack callBack);

    void getSdkInfo(ServerManagerCallBack callBack);

    void deviceBinding(String authorization, String body, ServerManagerCallBack callback);
}
