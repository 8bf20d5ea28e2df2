/* Replacement of the app's backend (not available): written from what the app sends and parses. */
package server;

/** A group of routes; DoctorServer.ENDPOINTS lists them and each registers its routes at start. */
public interface Endpoints {
    void register(DoctorServer server);
}
