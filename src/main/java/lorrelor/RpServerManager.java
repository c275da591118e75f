/*
 * Posts JSON string bodies to a configurable server's UAF registration, authentication,
 * deregistration and document-hash endpoints, plus SDK-info, facet and device-binding lookups, and
 * reports each outcome through a ServerManagerCallBack. setRPServerUrl or setTimeout must run
 * before any request, since they are the only callers of makeRetrofit, which builds the shared
 * static api proxy from the current serverUrl and timeout. Each request method that takes an
 * authorization token prefixes it with "Bearer ". Every request method enqueues its call
 * asynchronously and routes the reply through handleResponse, which splits results into
 * responseSuccess, responseError and otherFailure. RawStringConverterFactory makes String
 * responses arrive as the untouched body text.
 */
package lorrelor;

import android.util.Log;

import com.miterio.cgfidosdk.net.IServerManager;
import com.miterio.fidouaf.util.ServerManagerCallBack;
import com.google.gson.Gson;

import com.miterio.cgfidosdk.flow.v1.Logger;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

public final class RpServerManager implements IServerManager {
    /**
     * Static, so every instance shares the proxy built most recently by any instance's
     * makeRetrofit; it stays null until setRPServerUrl or setTimeout is first called.
     */
    public static ApiService api;
    /**
     * Assigning this field directly does not rebuild api; only setRPServerUrl applies a new URL,
     * and the trailing slash it adds is needed because Retrofit rejects a base URL whose path does
     * not end in '/'.
     */
    public String serverUrl = "https://uaf.example/rp/";
    /**
     * Seconds, applied alike to the connect, write and read timeouts; changing the field directly
     * has no effect until makeRetrofit runs again.
     */
    public int timeout = 5;

    /**
     * Each method maps to one endpoint relative to serverUrl; all return Call<String>, so
     * responses pass through RawStringConverterFactory, while String bodies are written by the
     * scalars converter rather than re-encoded by Gson.
     */
    public interface ApiService {
        /**
         * Retrofit takes this Content-Type header as the body's media type, so the text written by
         * the scalars converter is sent labelled as JSON.
         */
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/reg/get")
        Call<String> getRegisterRequest(@Header("authorization") String authorization,
                                        @Body String body);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/reg/respond")
        Call<String> postRegisterResponse(@Header("authorization") String authorization,
                                          @Body String body);
        
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/auth/get")
        Call<String> getAuthenticateRequest(@Header("authorization") String authorization,
                                            @Body String body);
        
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/auth/respond")
        Call<String> postAuthenticateResponse(@Header("authorization") String authorization,
                                              @Body String body);
        
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/dereg")
        Call<String> getDeRegisterRequest(@Header("authorization") String authorization,
                                          @Body String body);
        
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/dereg/get")
        Call<String> getAuthRequestForDeRegister(@Header("authorization") String authorization,
                                          @Body String body);
        
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/dereg/respond")
        Call<String> postAuthResponseForDeRegister(@Header("authorization") String authorization,
                                                    @Body String body);
        
        /**
         * The transaction id travels as a query parameter while the signed payload is the body.
         */
        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/uaf/ecdsaSign")
        Call<String> sendSignedDocHash(@Query("transactionId") String transactionId,
                            @Header("authorization") String authorization,
                            @Body String body);

        /**
         * A GET with no body, so it declares no Content-Type; the boolean is written into the
         * query as true or false.
         */
        @GET("api/v2/uaf/info")
        Call<String> docHashGetInfo(@Query("clean") boolean clean,
                                    @Query("transactionId") String transactionId,
                                    @Header("authorization") String authorization);

        @GET
        Call<String> getFacets(@Url String url, @Query("transactionId") String transactionId);
		
        /**
         * The only endpoint here that takes no arguments at all, so no authorization header is
         * sent.
         */
        @GET("api/v2/sdk/info")
        Call<String> getSdkInfo();

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST("api/v2/device/binding")
        Call<String> deviceBinding(@Header("authorization") String authorization,
                @Body String body);
    }

    @Override
    public void setTimeout(int second) {
        timeout = second;
        // Rebuilds immediately so the new value reaches a new OkHttp client; calls already
        // enqueued keep the client they were created with.
        makeRetrofit();
    }

    @Override
    public void setRPServerUrl(String url) {
        serverUrl = url.endsWith("/") ? url : (url + "/");
        Logger.LOG.debug("set rp server url: " + serverUrl);
        // Must follow the assignment above, because makeRetrofit reads serverUrl.
        makeRetrofit();
        Log.d("CGServerManager", "set rp server url complete");
    }

    private void makeRetrofit() {
        // Order matters because Retrofit asks factories in the order added: for String responses
        // RawStringConverterFactory wins, and for String request bodies, which it does not handle,
        // scalars comes before Gson, which would otherwise send the text as a quoted JSON string.
        Retrofit.Builder builder = new Retrofit.Builder()
            .addConverterFactory(new RawStringConverterFactory())
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .baseUrl(serverUrl);
        Logger.LOG.debug("set timeout: " + timeout + " seconds");
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor(new HttpLogger());
        // BODY level logs headers plus full request and response bodies through HttpLogger.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // keep the bearer token out of the HTTP log
        interceptor.redactHeader("authorization");
        // A fresh OkHttpClient is built each time, using the same timeout for connecting, writing
        // and reading; the new proxy replaces the static api for all instances.
        api = builder
            .client(new OkHttpClient.Builder().connectTimeout(timeout, TimeUnit.SECONDS).writeTimeout(timeout, TimeUnit.SECONDS).readTimeout(timeout, TimeUnit.SECONDS)
                    .addInterceptor(interceptor)
                    .build())
            .build()
            .create(ApiService.class);
    }

    @Override
    public void getRegisterRequest(String authorization, String body, ServerManagerCallBack callback) {
        // Logs the body before sending; logRequest runs it through Gson first.
        logRequest("getRegisterRequest",body);
        // Callers pass the bare token; a null token still sends the literal value "Bearer null".
        api.getRegisterRequest("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        // Reached for transport errors such as timeouts or refused connections and
                        // for converter exceptions; Throwable.getMessage may be null, so the
                        // callback can receive null.
                        callback.otherFailure(t.getMessage());
                    }
                });
    }

    /**
     * Same sequence as getRegisterRequest: log, prefix the token, enqueue, then handleResponse or
     * otherFailure.
     */
    @Override
    public void postRegisterResponse(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("postRegisterResponse",body);
        api.postRegisterResponse("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }
                });

    }

    /**
     * Same sequence as the registration calls, against the authentication request endpoint.
     */
    @Override
    public void getAuthenticateRequest(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("getAuthenticateRequest",body);
        api.getAuthenticateRequest("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }
                });
    }

    /**
     * Same sequence, posting the authentication response built by the caller.
     */
    @Override
    public void postAuthenticateResponse(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("postAuthenticateResponse",body);
        api.postAuthenticateResponse("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }

                });
    }

    /**
     * Same sequence, against the deregistration endpoint.
     */
    @Override
    public void getDeRegisterRequest(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("getDeRegisterRequest",body);
        api.getDeRegisterRequest("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }

                });
    }

    /**
     * Same sequence, fetching the authentication request used before deregistering.
     */
    @Override
    public void getAuthRequestForDeRegister(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("getAuthRequestForDeRegister",body);
        api.getAuthRequestForDeRegister("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }
                });
    }

    /**
     * Same sequence, posting the authentication response for deregistration.
     */
    @Override
    public void postAuthResponseForDeRegister(String authorization, String body, ServerManagerCallBack callback) {
        logRequest("getAuthResponseForDeRegister",body);
        api.postAuthResponseForDeRegister("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }

                });
    }

    @Override
    public void sendSignedDocHash(String transactionId, String authorization, String body, ServerManagerCallBack callback) {
        logRequest("sendSignedDocHash",body);
        // transactionId goes into the query string; token and body are handled as in the other
        // POST calls.
        api.sendSignedDocHash(transactionId, "Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }
                });
    }

    /**
     * Gson encodes a String as a JSON string literal, so the logged body is quoted and escaped: a
     * body {"a":1} appears as "{\"a\":1}", and a null value logs as null.
     */
    public static void logRequest(String method, Object value) {
        String request = new Gson().toJson(value);
        Log.d("ServerManager", method + " send " + request);
    }
    
    @Override
    public void docHashGetInfo(String tid, String auth, ServerManagerCallBack callBack) {
        // clean is always sent as true; nothing goes through logRequest here because the request
        // has no body.
        api.docHashGetInfo(true, tid, "Bearer " + auth).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleResponse(response, callBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callBack.otherFailure(t.getMessage());
            }
        });
    }


    /**
     * Only status 200 counts as success; any other code, including other 2xx codes, takes the
     * error branch.
     */
    private static void handleResponse(Response response, ServerManagerCallBack callback) {
        if (response.code() == 200) {
            // With the raw converter an empty 200 body arrives as "" and still reaches
            // responseSuccess.
            String responseData = (String) response.body();
            if (responseData != null) {
                callback.responseSuccess(responseData);
            } else {
                callback.otherFailure("http code: " + response.code() + " server response is null");
            }
        } else {
            // For a 2xx code other than 200 Retrofit leaves errorBody null, so a 201 or 204 ends
            // in otherFailure with "http code: 204 error body is null" or the matching code.
            try {
                if (response.errorBody() != null) {
                    // string() reads the body to the end and closes it, so it can be read only
                    // once; a read failure lands in the catch below.
                    callback.responseError(response.errorBody().string());
                } else {
                    callback.otherFailure("http code: " + response.code() + " error body is null");
                }
            } catch (IOException e) {
                callback.otherFailure("http code: " + response.code() + " can't get error body");
            }
        }
    }

    @Override
    public void getFacets(String url, String appId, ServerManagerCallBack callBack) {
        // appId is sent as the transactionId query parameter, and no authorization header or
        // logRequest call is involved.
        api.getFacets(url, appId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleResponse(response, callBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callBack.otherFailure(t.getMessage());
            }
        });
    }

    // Hands String responses over as the raw body text.
    public  static final class RawStringConverterFactory extends Converter.Factory {
        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // Matches only the exact String type; returning null for anything else lets Retrofit
            // fall through to the scalars and Gson factories.
            if (String.class.equals(type)) {
                // Reads the whole body as text in its declared charset, UTF-8 when none is
                // declared, without the JSON parsing Gson would apply.
                return ResponseBody::string;
            }
            return null;
        }
    }

    @Override
    public void getSdkInfo(ServerManagerCallBack callBack) {
        // Sent without a token and without logRequest; the result still goes through
        // handleResponse like every other call.
        api.getSdkInfo().enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleResponse(response, callBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callBack.otherFailure(t.getMessage());
            }
        });
    }
    @Override
    public void deviceBinding(String authorization, String body, ServerManagerCallBack callback) {
        // Same log, prefix and enqueue sequence as the UAF calls, against the device binding
        // endpoint.
        logRequest("deviceBinding",body);
        api.deviceBinding("Bearer " + authorization, body)
                .enqueue(new Callback<String>() {
                    @Override
                    public void onResponse(Call<String> call, Response<String> response) {
                        handleResponse(response, callback);
                    }

                    @Override
                    public void onFailure(Call<String> call, Throwable t) {
                        callback.otherFailure(t.getMessage());
                    }
                });
    }
}
