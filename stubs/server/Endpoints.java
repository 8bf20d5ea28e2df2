/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

/**
 * A group of routes. Every class of package server that implements this interface (and has a
 * no-argument constructor) is found at start and asked to register its routes.
 */
public interface Endpoints {
    void register(DoctorServer server);
}
