package cymenia.dispatching.actions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.simulation.infrastructure.IInfrastructureResource;
import cymenia.simulation.infrastructure.PartialRouteResource;
import cymenia.simulation.prediction.TrainRunPredictor;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.units.Time;

/**
 * State at the micro level. This state considers only spatial-temporal touched
 * resources on the time-spatial graph.
 * 
 */
public class MicroState extends IdObject {

	private MicroState(int id, Time time) {
		this.id = id;
		this.time = time;
	}

	public static MicroState create(Time time) {
		return new MicroState(generateId(), time);
	}

	/**
	 * Registers the resources and trains of the simulation and indexes them by
	 * their position in the given arrays.
	 * 
	 * @param resources
	 * @param trains
	 */
	public static void initializeState(IInfrastructureResource[] resources, AbstractTrainSimulator[] trains) {
		MicroState.resources = resources;
		MicroState.trains = trains;
		for (int i = 0; i < resources.length; i++) {
			resourceIndexMap.put(resources[i], i);
		}
		for (int i = 0; i < trains.length; i++) {
			trainIndexMap.put(trains[i], i);
		}
	}

	/**
	 * Gets all the registered resources.
	 * 
	 * @return the registered resources
	 */
	public static IInfrastructureResource[] getResources() {
		return resources;
	}

	public Time getTime() {
		return this.time;
	}

	public void setOccupancy(TrainRunPredictor trainRunPredictor) {
		this.occupancyMap = new HashMap<>();
		for (AbstractTrainSimulator train : trains) {
			if (train.getTrain().getStatus() != 3) {
				List<PartialRouteResource> blockingTime = trainRunPredictor.getBlockingTimeStairway(train);
				if (blockingTime != null) {
					List<ResourceGrantReleaseTime> list = new ArrayList<>();
					this.occupancyMap.put(train, list);
					for (PartialRouteResource resource : blockingTime) {
						list.add(new ResourceGrantReleaseTime(resource, resource.getGrantTime(), resource.getReleaseTime()));
					}
				}
			}
		}
	}

	public HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> getOccupancy() {
		return this.occupancyMap;
	}

	/**
	 * Gets index of resource in internal array on which the resource state is
	 * stored.
	 * 
	 * @param resource
	 * @return the index of the resource
	 */
	public static int getResourceArrayIndex(IInfrastructureResource resource) {
		return resourceIndexMap.get(resource);
	}

	private static int generateId() {
		return GENERATED_ID++;
	}

	private static int GENERATED_ID = 0;
	private static final long serialVersionUID = 1L;
	private static IInfrastructureResource[] resources = null;
	private static AbstractTrainSimulator[] trains = null;
	private static HashMap<IInfrastructureResource, Integer> resourceIndexMap = new HashMap<>();
	private static HashMap<AbstractTrainSimulator, Integer> trainIndexMap = new HashMap<>();
	private Time time;
	private HashMap<AbstractTrainSimulator, List<ResourceGrantReleaseTime>> occupancyMap;

	public class ResourceGrantReleaseTime {

		ResourceGrantReleaseTime(IInfrastructureResource resource, Time grantTime, Time releaseTime) {
			this.resource = resource;
			this.grantTime = grantTime;
			this.releaseTime = releaseTime;
		}
		
		public final IInfrastructureResource getResource() {
			return resource;
		}

		public final Time getGrantTime() {
			return grantTime;
		}

		public final Time getReleaseTime() {
			return releaseTime;
		}

		private IInfrastructureResource resource;
		private Time grantTime;
		private Time releaseTime;
	}
}
