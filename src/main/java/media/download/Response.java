package media.download;

/**
 * The answer of the server to a download request.
 */
public class Response {

    public final int statusCode;
    /**
     * As the connection reports it; -1 when the length is unknown.
     */
    public final long contentLength;

    public Response(int statusCode, long contentLength) {
        this.statusCode = statusCode;
        this.contentLength = contentLength;
    }

}
