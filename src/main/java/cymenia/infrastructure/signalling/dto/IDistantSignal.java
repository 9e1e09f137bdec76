package cymenia.infrastructure.signalling.dto;

/**
 * The Interface IDistantSignal marks the signals that announce the aspect of a route's start signal. Every
 * implementation is an InfrastructureObject.
 */
public interface IDistantSignal {

}
