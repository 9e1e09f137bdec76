package cymenia.infrastructure.service;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;

/**
 * The Class ServiceUtility holds the in-memory infrastructure services and gives the ids of the stored objects.
 */
public class ServiceUtility implements IInfrastructureServiceUtility {

	/**
	 * Instantiates a new service utility with empty services.
	 */
	public ServiceUtility() {
		networkService = new NetworkService(this);
		elementService = new InfrastructureElementService(this);
		operationalPointService = new OperationalPointService(this);
		signallingService = new SignallingService(this);
	}

	@Override
	public INetworkService getNetworkService() {
		return networkService;
	}

	@Override
	public IInfrastructureElementService getInfrastructureElementService() {
		return elementService;
	}

	@Override
	public IOperationalPointService getOperationalPointService() {
		return operationalPointService;
	}

	@Override
	public ISignallingService getSignallingService() {
		return signallingService;
	}

	/**
	 * Generates a new id
	 * 
	 * @return the id, unique among the objects of these services
	 */
	Integer generateId() {
		return ++lastId;
	}

	/**
	 * Removes the elements of a removed station, and the objects and routes on them
	 * 
	 * @param inStation the station
	 */
	void onRemove(Station inStation) {
		for (InfrastructureElement element : elementService.removeElementsByStation(inStation)) {
			operationalPointService.removeByElement(element);
			signallingService.removeByElement(element);
		}
	}

	/**
	 * Called when a line is removed; no other service keeps objects of a line
	 * 
	 * @param inLine the line
	 */
	void onRemove(Line inLine) {
	}

	private int lastId = 0;
	private NetworkService networkService;
	private InfrastructureElementService elementService;
	private OperationalPointService operationalPointService;
	private SignallingService signallingService;
}
