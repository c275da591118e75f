/*
 * Sends requests to a relying-party server through Retrofit and OkHttp. The constructor builds the
 * API for a base URL and stores it in a static field shared by all instances, so the most recently
 * built manager decides which server every instance calls. Each public method enqueues an
 * asynchronous call. The GET endpoints get the access token with a bearer prefix; the POST
 * endpoints first log their JSON body. Bodies arrive as raw strings and go through
 * handleServerResponse, which routes them to the callback's success, server-error or other-failure
 * method; transport failures go straight to otherFailure.
 */
package ted.android.fartrustapplication.fido;

import android.util.Log;

import com.miterio.fidouaf.util.ServerManagerCallBack;
import com.google.gson.Gson;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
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

public class RpServerManager {
    private static final String TAG = "ServerManager";
    private static final String GET_POLICY = "api/v2/uaf/policy";
    private static final String GET_TOKEN = "api/v2/uaf/token";
    private static final String GET_INFO = "api/v2/uaf/info";
    private static final String GET_DE_REG_TOKEN = "api/v2/uaf/token/device";
    /**
     * Joined directly with the token, for example "Bearer " + "abc" gives the header value "Bearer
     * abc".
     */
    private static final String AUTHORIZATION_HEADER = "Bearer ";

    /**
     * Static, so each construction replaces the API that existing instances use too.
     */
    private static RpServerApi rpServerApi;

    public RpServerManager(String rpServerUrl) {
        String url = rpServerUrl;
        // Retrofit rejects a base URL without a trailing slash; a base ending in /rp becomes /rp/,
        // so "api/v2/uaf/policy" resolves beneath rp instead of replacing it.
        if (!rpServerUrl.endsWith("/")) {
            url = rpServerUrl + "/";
        }

        // Retrofit uses the first factory that returns a converter, so String responses are read
        // as raw text here. Request bodies like GetTokenBody are handled by none of the earlier
        // factories and are serialized by Gson.
        Retrofit retrofit = new Retrofit.Builder()
                .addConverterFactory(new ToStringConverterFactory())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(url)
                .client(getOkHttpClient())
                .build();
        rpServerApi = retrofit.create(RpServerApi.class);
        Log.d(TAG, "set rp server url complete");
    }

    /**
     * Requests the policy for a transaction from the rp server.
     *
     * @param accToken access token sent as bearer authorization
     * @param callBack {@link ServerManagerCallBack}
     */
    public void getPolicy(String transactionId, String accToken, final ServerManagerCallBack callBack) {
        // The transaction id goes out as the transactionId query parameter. With Retrofit's
        // Android defaults, the callbacks run on the main thread.
        rpServerApi.getPolicy(transactionId, AUTHORIZATION_HEADER + accToken).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleServerResponse(response, callBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                // Reached for transport problems such as a timeout or no connection; HTTP error
                // codes come through onResponse instead.
                callBack.otherFailure(t.getMessage());
            }
        });
    }

    /**
     * Requests a token from the rp server.
     *
     * @param getTokenBody   request body
     * @param serverCallBack {@link ServerManagerCallBack}
     */
    public void getToken(GetTokenBody getTokenBody, final ServerManagerCallBack serverCallBack) {
        // The full request body is written to the debug log before the call is enqueued.
        logPayload("getToken", getTokenBody);
        rpServerApi.getToken(getTokenBody).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleServerResponse(response, serverCallBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                serverCallBack.otherFailure(t.getMessage());
            }
        });
    }

    /**
     * Requests a token for De-Registration from the rp server.
     *
     * @param serverCallBack {@link ServerManagerCallBack}
     */
    public void getTokenForDeReg(GetDeRegTokenBody getDeRegTokenBody, final ServerManagerCallBack serverCallBack) {
        logPayload("getToken", getDeRegTokenBody);
        rpServerApi.getTokenForDeReg(getDeRegTokenBody).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleServerResponse(response, serverCallBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                serverCallBack.otherFailure(t.getMessage());
            }
        });
    }

    /**
     * Requests info for a transaction from the rp server.
     *
     * @param accessToken    access token sent as bearer authorization
     * @param serverCallBack {@link ServerManagerCallBack}
     */
    public void getInfo(String transactionId, String accessToken, final ServerManagerCallBack serverCallBack) {
        rpServerApi.getInfo(transactionId, AUTHORIZATION_HEADER + accessToken).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                handleServerResponse(response, serverCallBack);
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                serverCallBack.otherFailure(t.getMessage());
            }
        });
    }


    /**
     * The POST methods send and accept JSON; the GET methods carry the transaction id as a query
     * and the token in the authorization header.
     */
    public interface RpServerApi {

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST(GET_TOKEN)
        Call<String> getToken(@Body GetTokenBody getTokenBody);

        @Headers({"Content-Type:Application/json", "Accept:Application/json"})
        @POST(GET_DE_REG_TOKEN)
        Call<String> getTokenForDeReg(@Body GetDeRegTokenBody getDeRegTokenBody);

        @GET(GET_POLICY)
        Call<String> getPolicy(@Query("transactionId") String transaction, @Header("authorization") String authHeader);

        @GET(GET_INFO)
        Call<String> getInfo(@Query("transactionId") String transaction, @Header("authorization") String authHeader);
    }

    /**
     * Returning null for every non-String type lets the scalars and Gson factories take those
     * types.
     */
    public static class ToStringConverterFactory extends Converter.Factory {

        @Override
        public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
            // A String response such as {"a":1} reaches the callback as that literal text, not as
            // a parsed object.
            if (String.class.equals(type)) {
                return ResponseBody::string;
            }
            return null;
        }
    }

    private OkHttpClient getOkHttpClient() {
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC keeps the authorization header and token bodies out of the log
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Connecting, writing and reading each fail after 5 seconds, and the failure arrives
        // through onFailure.
        return new OkHttpClient.Builder()
                .addInterceptor(httpLoggingInterceptor)
                .connectTimeout(5, TimeUnit.SECONDS)
                .writeTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
    }

    private void handleServerResponse(Response<String> response, ServerManagerCallBack callBack) {
        // Only status 200 counts as success. A 201 or 204 goes to the error branch, where Retrofit
        // gives no error body, so the result is "http code: 201 error body is null".
        if (response.code() == HttpURLConnection.HTTP_OK) {
            String serverResponse = response.body();
            if (serverResponse != null) {
                callBack.responseSuccess(serverResponse);
            } else {
                callBack.otherFailure("http code: " + response.code() + " server response is null");
            }

        } else {
            try {
                if (response.errorBody() != null) {
                    // The callback receives the server's own error text unchanged; reading it can
                    // throw the IOException handled below.
                    callBack.responseError(response.errorBody().string());
                } else {
                    callBack.otherFailure("http code: " + response.code() + " error body is null");
                }
            } catch (IOException ex) {
                callBack.otherFailure("http code: " + response.code() + " can't get error body");
            }
        }
    }

    private void logPayload(String message, Object payload) {
        // A new Gson is built on each call, so the logged JSON uses Gson's default settings.
        Log.d(TAG, message + " send " + new Gson().toJson(payload));
    }
}
