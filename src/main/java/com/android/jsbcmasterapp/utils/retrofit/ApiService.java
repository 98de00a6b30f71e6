/*
 * Retrofit endpoints whose address comes with each call through @Url, so one interface serves
 * every route; GET, JSON POST and multipart upload send the token as the Authorization header and
 * return the body as a String.
 */
package com.android.jsbcmasterapp.utils.retrofit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface ApiService {

    @GET
    Call<String> getCall(@Url String url, @Header("Authorization") String token);

    @POST
    Call<String> postJsonCall(@Url String url, @Body RequestBody body, @Header("Authorization") String token);

    @Multipart
    @POST
    Call<String> upload(@Url String url, @Part MultipartBody.Part file, @Header("Authorization") String token);

    /** The update download (DownloadApiRequest): read as it arrives, not buffered whole. */
    @Streaming
    @GET
    Call<ResponseBody> downloadFile(@Url String fileUrl);
}
