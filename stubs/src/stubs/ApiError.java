// Replaces: nothing by itself. The error of the stand-in API server (stubs/StubServer): an HTTP
// status plus the message that goes into the reply's message/msg fields.
package stubs;

/** An API failure: becomes an HTTP status with the message in the envelope. */
final class ApiError extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final int status;
    ApiError(int status, String message) { super(message); this.status = status; }
    static ApiError bad(String m) { return new ApiError(400, m); }
    static ApiError unauthorized(String m) { return new ApiError(401, m); }
    static ApiError forbidden(String m) { return new ApiError(403, m); }
    static ApiError notFound(String m) { return new ApiError(404, m); }
    static ApiError conflict(String m) { return new ApiError(409, m); }
}
