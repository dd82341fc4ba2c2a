// Stand-in for an outside utility library (not served): the outcome of a background task.
package async.core.task.result;

/**
 * Code 0 means success, when data holds the task's value; any other code is a failure.
 */
public class TaskResult<T> {
    private final int code;
    private final T data;

    public TaskResult(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
