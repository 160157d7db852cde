// Product DTO: outcome of a service call, with its message, payload and a "may continue" flag.
package kd.swc.hsas.common.utils;

public class BaseResult<T> {

    private boolean success;
    private boolean isContinue;
    private String message;
    private T data;

    public static <T> BaseResult<T> ok(T data) {
        BaseResult<T> result = new BaseResult<>();
        result.success = true;
        result.data = data;
        return result;
    }

    public static <T> BaseResult<T> fail(String message) {
        BaseResult<T> result = new BaseResult<>();
        result.message = message;
        return result;
    }

    /** A failure the user may go on from (shown as a tip rather than an error). */
    public static <T> BaseResult<T> failContinue(String message) {
        BaseResult<T> result = fail(message);
        result.isContinue = true;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isContinue() {
        return isContinue;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
