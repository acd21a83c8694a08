package request;

/**
 * A request about one client; requests with the same key concern the same client.
 */
public interface ClientRequest {

    String getName();

    /**
     * The key, not the name, tells which client a request concerns.
     */
    String getKey();
}
