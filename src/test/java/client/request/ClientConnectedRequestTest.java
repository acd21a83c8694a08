/*
 * Checks that a client-connected request answers its client id as its key.
 */
package client.request;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ClientConnectedRequestTest {

    @Test
    void keyIsTheClientId() {
        assertEquals("client-7", new ClientConnectedRequest(true, "client-7", "localhost", 1883).getKey());
    }
}
