package com.mivelor.server.dto;

/**
 * JSON envelope of the studio API: {@code success}, {@code message}, {@code data}, the same shape as
 * the session-token filter's 401 body.
 */
public class ApiResponse<T> {

    /**
     * All fields are final, so a response cannot change once built.
     */
    private final boolean success;
    private final String message;
    private final T data;

    public ApiResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * The message is always the fixed text "success".
     */
    public static <T> ApiResponse<T> ok(T data) {
        return new ApiResponse<>(true, "success", data);
    }

    public static <T> ApiResponse<T> ok(T data, String message) {
        return new ApiResponse<>(true, message, data);
    }

    public static <T> ApiResponse<T> error(String message) {
        return new ApiResponse<>(false, message, null);
    }

    /** An error that still carries data, such as the conflicting record or the field errors. */
    @SuppressWarnings("unchecked")
    public static <T> ApiResponse<T> errorWithDetail(String message, Object data) {
        // The cast is unchecked because T is erased. Data of any type is accepted, and a mismatch
        // shows only where getData's result is used as T.
        return new ApiResponse<>(false, message, (T) data);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
