/*
 * Builds a Retrofit proxy for the upload script on demand and shares one Gson for both the
 * converter and callers' own parsing.
 */
package com.altavo;

import com.google.gson.Gson;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The backend's upload script, reached with Retrofit at the server the login details name. The
 * answers are JSON, read with Gson.
 */
public class RestClient {
    /**
     * One Gson is shared by every Retrofit instance and by getGson, so answers parse the same way
     * everywhere.
     */
    private static final Gson gson = new Gson();

    /**
     * Both calls post to the same script; with Call<Object> Gson turns JSON objects into maps and
     * arrays into lists, leaving callers to read them.
     */
    public interface Api {
        /** The parameters alone, as a form. */
        @FormUrlEncoded
        @POST("uploadA41.php")
        Call<Object> getResponse(@FieldMap Map<String, String> params);

        /** A file (form field vImage) with the parameters as text parts. */
        @Multipart
        @POST("uploadA41.php")
        Call<Object> uploadData(@Part MultipartBody.Part file, @PartMap Map<String, RequestBody> params);
    }

    /**
     * A new Retrofit is built per call, so the server URL is read fresh each time; Retrofit
     * rejects a base URL that does not end with a slash.
     */
    public static Api getApi() {
        return new Retrofit.Builder().baseUrl(AppUtils.getServerUrl())
                .addConverterFactory(GsonConverterFactory.create(gson)).build().create(Api.class);
    }

    public static Gson getGson() {
        return gson;
    }
}
