/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

/** One API path. The value returned becomes the envelope's content (a String as a JSON string). */
public interface Route {
    Object handle(Req r) throws ApiError;
}
