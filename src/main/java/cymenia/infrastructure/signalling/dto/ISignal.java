package cymenia.infrastructure.signalling.dto;

/**
 * The Interface ISignal marks the objects that can begin or end a route.
 */
public interface ISignal {

}
