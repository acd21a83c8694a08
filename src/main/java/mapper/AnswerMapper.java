package mapper;

import java.util.function.Function;

/**
 * Maps a node's answer to the result of the call that sent the request. Answers delivered
 * in-process arrive as they are to be handed on.
 */
public abstract class AnswerMapper<T> implements Function<T, T> {

    @Override
    public T apply(final T answer) {
        // Identity: the same object comes back, with no copy or conversion, and null stays null.
        return answer;
    }
}
