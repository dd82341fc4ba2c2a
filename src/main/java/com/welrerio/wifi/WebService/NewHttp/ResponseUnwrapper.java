/*
 * Unwraps a server envelope inside an RxJava map step. A failure becomes a RequestErrorException
 * with a localized message, and a missing payload fails too. A non-empty token in the envelope is
 * stored in app settings before the payload is returned. createError picks the error text by code,
 * consulting two switches in turn.
 */
package com.welrerio.wifi.WebService.NewHttp;

import android.text.TextUtils;

import com.PIX01.blev2.R;
import com.welrerio.wifi.Common.App;
import com.welrerio.wifi.Common.AppSettings;
import com.welrerio.wifi.WebService.Models.BaseResponse;

import io.reactivex.functions.Function;

public class ResponseUnwrapper<T> implements Function<BaseResponse<T>, T> {
    @Override
    public T apply(BaseResponse<T> response) {
        // Checked first, so a failed response throws even when it carries data or a token, and
        // that token is not saved.
        if (!response.isSuccess()) {
            throw createError(response.code, response);
        }
        // A successful envelope with no payload fails with code -99 and the text Null, since
        // RxJava 2 does not allow a map step to emit null.
        if (response.data==null){
            throw new RequestErrorException(-99,"Null");
        }
        // The token is stored only after both checks pass, so every unwrapped call can renew the
        // stored token.
        if (!TextUtils.isEmpty(response.token)){
            AppSettings.getInstance().setToken(response.token);
        }
        return response.data;
    }

    /**
     * Application codes are matched first. A code not listed there falls through the empty default
     * to the second switch, which handles 400, 401 and the fallback. 40007 and 40009 share one
     * message, and 40006 uses a literal instead of a resource string.
     */
    private RequestErrorException createError(int i,BaseResponse baseResponse) {
        switch (i) {
            case 10031:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_BAD_USER));
            case 10032:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_USER_EXIST));
            case 10033:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_BAD_PASSWORD));
            case 10034:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_NOT_NATION));
            case 30001:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_UPDATE_APP));
            case 30002:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_MID_ILLEGAL));
            case 30003:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_NOT_UPDATE));
            case 30004:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_RECORD_NOT_EXIST));
            case 30005:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_USER_NOT_MATCH));
            case 40001:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_DEVICE_OFFLINE));
            case 40002:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_DEVICE_NOTRESPONES));
            case 40003:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_NO_MAC_ADDRESS));
            case 40004:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_SERVER_EXCEPTION));
            case 40005:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_NOT_PERMISSION));
            case 40006:
                return new RequestErrorException(i,"ERROR_CODE_ID_EXIST");
            case 40007:
            case 40009:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_SCENE_NOT_FOUND));
            case 40008:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_SAVE_FILE_ERROR));
            case 40010:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_ACCOUNT_ERROR));
            case 40011:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_SAME_PASSWORD));
            case 40012:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_CHECK_CODE_ERROR));
            case 40013:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_NOT_PICTURE));
            case 40019:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_GOOGLE_NOT_SUPPORT));
            default:
        }
        switch (i) {
            case 400:
                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_BAD_REQUEST));
            case 401:
                // Building a 401 error also clears the stored token as a side effect.
                AppSettings.getInstance().setToken("");

                return new RequestErrorException(i,App.getInstance().getString(R.string.ERROR_CODE_BAD_UNAUTHORIZED));
            default:
                // Any other code carries the server's msg, or the unknown-error resource when msg
                // is null; an empty msg is passed through as is.
                return new RequestErrorException(i,baseResponse.msg==null?App.getInstance().getString(R.string.ERROR_CODE_UNKNOWN_ERROR):baseResponse.msg);
        }
    }
}
