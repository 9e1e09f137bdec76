package cymenia.infrastructure.service;

/**
 * The Interface IInfrastructureServiceUtility gives access to the infrastructure services.
 */
public interface IInfrastructureServiceUtility {

	public INetworkService getNetworkService();

	public IInfrastructureElementService getInfrastructureElementService();

	public IOperationalPointService getOperationalPointService();

	public ISignallingService getSignallingService();
}
