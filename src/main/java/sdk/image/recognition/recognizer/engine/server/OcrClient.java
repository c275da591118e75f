/*
 * Retrofit client for a single OCR endpoint: send enqueues an asynchronous POST and routes the
 * outcome to an OcrResponseCallback, which hears either onResponse or onFailure.
 */
package sdk.image.recognition.recognizer.engine.server;

import com.miterio.cgimagerecognitioncore.control.recognizer.cg.OCRContent;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Posts an OCRContent as JSON to the OCR server's URL (baseUrl, ending in "/") and hands on the
 * response body as text. An HTTP error status is a failure.
 */
public class OcrClient {
    interface Api {
        /**
         * "./" resolves to the baseUrl itself, so the request goes to the configured URL and not
         * to a sub-path.
         */
        @POST("./")
        Call<String> recognize(@Body OCRContent content);
    }

    private final Api api;

    public OcrClient(String baseUrl) {
        // The scalars converter is registered first so the String response is read as raw text;
        // the OCRContent request body, which that converter cannot handle, falls through to Gson.
        // Retrofit rejects a baseUrl that does not end in "/".
        api = new Retrofit.Builder().baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build().create(Api.class);
    }

    public void send(OCRContent content, OcrResponseCallback callback) {
        api.recognize(content).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                // isSuccessful covers codes 200 to 299; any other code becomes a failure that
                // carries the status, for example "OCR server answered HTTP 500".
                if (response.isSuccessful()) {
                    callback.onResponse(response.body());
                } else {
                    callback.onFailure(new Exception("OCR server answered HTTP " + response.code()));
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                callback.onFailure(t);
            }
        });
    }
}
