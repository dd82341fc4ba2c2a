/*
 * Downloads and uploads scene pictures through a Retrofit service built from RetrofitFactory, and
 * wraps both requests in ApiRequest.call. A download decodes the raw response body into a Bitmap
 * and fails when the body is not an image. An upload sends the file as the request body, with the
 * md5 and format as query parameters, and maps the server's reply through ResponseUnwrapper into a
 * scene item.
 */
package com.welrerio.wifi.devicehttp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.welrerio.wifi.WebService.Models.BaseResponse;
import com.welrerio.wifi.WebService.Models.SOSceneItem;
import com.welrerio.wifi.WebService.NewHttp.ApiRequest;
import com.welrerio.wifi.WebService.NewHttp.RequestInterceptor;
import com.welrerio.wifi.WebService.NewHttp.ResponseUnwrapper;
import com.welrerio.wifi.WebService.NewHttp.RetrofitFactory;

import io.reactivex.Observable;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Scene pictures on the server. A picture is uploaded as the file's bytes under its md5 and
 * format, which the scene then carries, and is read back by the scene's id and that md5.
 */
public class ThumbnailLoader {

    public static Observable<Bitmap> downloadSceneImage(String sceneUniId, String fileMd5) {
        return ApiRequest.call(getApi().downloadSceneImage(sceneUniId, fileMd5).map(body -> {
            // The body is closed after decoding so its stream is released. A null result from
            // decodeStream becomes an IOException, which map delivers as the observable's error
            // instead of a null item.
            Bitmap bitmap = BitmapFactory.decodeStream(body.byteStream());
            body.close();
            if (bitmap == null) {
                throw new IOException("not an image");
            }
            return bitmap;
        }));
    }

    public static Observable<SOSceneItem> uploadSceneImage(String sceneUniId, File file, String fileMd5, String fileFormat) {
        // The content type comes from the format, so "png" gives image/png, and the file's bytes
        // are read when the request is written.
        RequestBody image = RequestBody.create(MediaType.parse("image/" + fileFormat), file);
        return ApiRequest.call(getApi().uploadSceneImage(sceneUniId, fileMd5, fileFormat, image)
                .map(new ResponseUnwrapper<>()));
    }

    /**
     * Built on every call, like ServerApi's service, so it follows the current base URL.
     */
    private static Endpoints getApi() {
        return RetrofitFactory.createRetrofit(new RequestInterceptor()).create(Endpoints.class);
    }

    interface Endpoints {
        @GET("downloadSceneImage/PIXIE01")
        Observable<ResponseBody> downloadSceneImage(@Query("sceneUniId") String sceneUniId,
                                                    @Query("fileMd5") String fileMd5);

        /**
         * Both endpoints carry their parameters in the query string. Only the upload has a body,
         * which holds the raw image bytes.
         */
        @POST("uploadSceneImage/PIXIE01")
        Observable<BaseResponse<SOSceneItem>> uploadSceneImage(@Query("sceneUniId") String sceneUniId,
                                                               @Query("fileMd5") String fileMd5,
                                                               @Query("fileFormat") String fileFormat,
                                                               @Body RequestBody image);
    }
}
