package request;

/**
 * A request to the topic tree.
 */
public interface TopicTreeRequest {

    String getName();
}
