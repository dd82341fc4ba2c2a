// Stand-in for the maker's Wi-Fi library (not served): the outcome of a blocking request.
package welrerio.wifi.library.result;

/**
 * Code 0 means success, when data holds the reply; any other code is a failure with a message.
 * A new result has code -1 until setData or setError is called.
 */
public class Result2<T> {
    private int code = -1;
    private String message = "";
    private T data;

    public Result2() {
    }

    public Result2(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }

    /**
     * Success with the given value.
     */
    public void setData(T data) {
        this.code = 0;
        this.data = data;
    }

    /**
     * Failure with code -1.
     */
    public void setError(String message) {
        this.code = -1;
        this.message = message;
    }
}
