/*
 * Client request carrying the data of one client connection: the clean-start flag, client id, host
 * and port, all set once in the constructor and read back through getters. getName returns a fixed
 * label and getKey returns the client id, so requests for the same client report the same key.
 */
package client.request;

import request.ClientRequest;

public class ClientConnectedRequest implements ClientRequest {

    private final boolean cleanStart;
    private final String clientId;
    private final String host;
    private final int port;


    public ClientConnectedRequest(final boolean cleanStart, final String clientId, final String host, final int port){
        this.cleanStart = cleanStart;
        this.clientId = clientId;
        this.host = host;
        this.port = port;
    }

    @Override
    public String getName() {
        return "ClientConnectedRequest";
    }

    public boolean getCleanStart(){
        return cleanStart;
    }

    public String getClientId() {
        return clientId;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String getKey() {
        return clientId;
    }
}
