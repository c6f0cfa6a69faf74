/*
 * Builds Retrofit calls against whatever UCM server RuntimeData holds at the moment of each call,
 * and shares one OkHttp client among them. The token and version requests run asynchronously and
 * hand their result to the caller's Callback. The background upload runs synchronously on the
 * caller's thread and sends the stored ACS token as its jwt query parameter.
 */
package com.melderel.ev.api;

import com.melderel.ev.RuntimeData;
import com.melderel.ev.api.model.RestAcsToken;
import com.melderel.ev.api.model.RestUcmVersion;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Calls the UCM server named by RuntimeData.getUcmServer() (host or host:port) over HTTP.
 */
public class ApiClient {

    interface UcmService {
        @GET("api/acs/token")
        Call<RestAcsToken> getAcsToken(@Query("callNumber") String callNumber);

        @GET("api/version")
        Call<RestUcmVersion> getUcmVersion();

        @PUT("api/background/{name}")
        Call<Void> uploadBackground(@Path("name") String name, @Query("jwt") String jwt, @Body RequestBody image);
    }

    /**
     * Shared by every per-call Retrofit instance, so its connection pool and threads are reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** Built for each call, so a changed UCM server takes effect at once. */
    private static UcmService service() {
        return new Retrofit.Builder()
                .baseUrl("http://" + RuntimeData.getUcmServer() + "/")
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(UcmService.class);
    }

    public static void getAcsToken(String callNumber, Callback<RestAcsToken> callback) {
        service().getAcsToken(callNumber).enqueue(callback);
    }

    public static void getUcmVersion(Callback<RestUcmVersion> callback) {
        service().getUcmVersion().enqueue(callback);
    }

    /** Uploads a JPEG background under the given name with the current ACS JWT; blocks. */
    public static Response<Void> uploadBackground(String name, byte[] jpeg) throws IOException {
        RequestBody image = RequestBody.create(MediaType.parse("image/jpeg"), jpeg);
        // execute() blocks until the response arrives; a non-2xx status still returns a Response,
        // and only a transport failure throws IOException.
        return service().uploadBackground(name, RuntimeData.getAcsJsonWebToken(), image).execute();
    }
}
