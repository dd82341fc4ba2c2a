// Stand-in for the maker's Wi-Fi library (not served): the outcome of a request, with its code.
package welrerio.wifi.library.result;

/**
 * Code 0 means success, when data holds the reply; any other code is a failure with a message.
 * A new result has code -1 until setData, setError or setResult is called.
 */
public class RequestResult<T> {
    private int code = -1;
    private String message = "";
    private T data;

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

    public void setError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Sets the code and message and keeps the data.
     */
    public void setResult(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
