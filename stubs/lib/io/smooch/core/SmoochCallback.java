/* Stand-in for the Smooch chat SDK (not served; a chat service): called members only. */
package io.smooch.core;

public interface SmoochCallback {
    void run(Response response);

    class Response {
    }
}
