package cymenia.rollingstock.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.Train;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.UnitDefinitionReversePair;
import cymenia.rollingstock.dto.Vehicle;

/**
 * The implementation of IRollingStockService interface.
 * 
 */
public class RollingStockService implements IRollingStockService {

	RollingStockService(ServiceUtility serviceUtility) {
		this.serviceUtility = serviceUtility;
	}

	/**
	 * Store a UnitDefinition.
	 */
	public UnitDefinition storeDefinition(UnitDefinition inDef) {
		if (inDef.getId() == null) {
			inDef.setPersistedId(serviceUtility.generateId());
		}
		definitionMap.put(inDef.getId(), inDef);
		if (inDef instanceof TrainDefinition) {
			trainDefinitionMap.put(inDef.getCode(), (TrainDefinition) inDef);
		}
		return inDef;
	}

	/**
	 * Find a UnitDefinition by id.
	 */
	public UnitDefinition findDefinition(Integer id) {
		return definitionMap.get(id);
	}

	/**
	 * Find a TrainDefinition by its code.
	 */
	public TrainDefinition findTrainDefinitionByCode(String code) {
		return trainDefinitionMap.get(code);
	}

	/**
	 * Store a TrainClass.
	 */
	public TrainClass storeTrainClass(TrainClass trainClass) {
		if (trainClassMap.containsKey(trainClass.getClassName())) {
			return trainClassMap.get(trainClass.getClassName());
		}
		if (trainClass.getId() == null) {
			trainClass.setPersistedId(serviceUtility.generateId());
		}
		trainClassMap.put(trainClass.getClassName(), trainClass);
		return trainClass;
	}

	/**
	 * Find all the TrainClasses.
	 */
	public Collection<TrainClass> findAllTrainClasses() {
		return trainClassMap.values();
	}

	/**
	 * Find a TrainClass by its className.
	 */
	public TrainClass findTrainClass(String className) {
		return trainClassMap.get(className);
	}

	/**
	 * Build a SimpleTrain by TrainDefinition and a train number.
	 */
	public SimpleTrain buildSimpleTrain(TrainDefinition trainDef,
			String number) {
		SimpleTrain train = SimpleTrain.create(number, trainDef);
		return storeTrain(train);
	}

	/**
	 * Build a train by TrainDefinition and a train number.
	 */
	public Train buildTrain(TrainDefinition trainDef, String number) {
		Train train = Train.createFromDefinition(number, trainDef);
		for (Vehicle vehicle : train.getVehicles()) {
			storeVehicle(vehicle);
		}
		return (Train) storeTrain(train);
	}

	/**
	 * Combine several trains into a whole one.
	 */
	public Train combine(Train[] trains, String number, String code) {
		if (trains.length < 2) {
			return null;
		}
		TrainDefinition trainDef = combineTrainDefinition(trains, code);
		List<Vehicle> vehicles = new ArrayList<Vehicle>();
		for (Train t : trains) {
			vehicles.addAll(t.getVehicles());
			t.setStatus(3);
		}
		Train train = Train.createWithVehicles(number, vehicles, trainDef);
		return (Train) storeTrain(train);
	}

	/**
	 * Build TrainDefinition for combined trains by TrainDefinition of trains.
	 * 
	 * @param trains
	 *            Train Objects to be combined.
	 * @param code
	 *            Code of the combined TrainDefinition.
	 */
	private TrainDefinition combineTrainDefinition(Train[] trains, String code) {
		StringBuffer sb = new StringBuffer(trains[0].getDefinition().getCode());
		for (int i = 1; i < trains.length; i++) {
			sb.append("+");
			sb.append(trains[i].getDefinition().getCode());
		}
		// Set the trainClass of new TrainDefinition same as component trains,
		// suppose all component trains have the same TrainClass.
		TrainDefinition trainDef = TrainDefinition.createTrainDefinition(code,
				sb.toString(), trains[0].getDefinition().getTrainClass());
		for (Train t : trains) {
			trainDef.addUnitDefintion(t.getDefinition(), t.isReversed());
		}
		return (TrainDefinition) storeDefinition(trainDef);
	}

	/**
	 * Split a train into two trains.
	 */
	public List<Train> splitByVehicle(Train train, int num, String number1,
			String code1, String number2, String code2) {

		List<Train> trainList = new ArrayList<Train>();
		int originalSize = train.getVehicles().size();

		// Check whether this train can be split.
		if ((num <= 0) || (num >= originalSize)) {
			return null;
		}

		// Split vehicles.
		List<Vehicle> vehicles1 = new ArrayList<Vehicle>();
		List<Vehicle> vehicles2 = new ArrayList<Vehicle>();
		vehicles1.addAll(train.getVehicles().subList(0, num));
		vehicles2.addAll(train.getVehicles().subList(num,
				train.getVehicles().size()));

		// Build the the two splited trains.
		Train train1 = buildSplitedTrain(train, vehicles1, num, number1, code1);
		trainList.add(train1);
		Train train2 = buildSplitedTrain(train, vehicles2, num, number2, code2);
		trainList.add(train2);

		// Set the original train to be invalid after the split.
		train.setStatus(3);
		return Collections.unmodifiableList(trainList);

	}
	
	/**
	 * Split a train into several trains according to its TrainDefinition.
	 */
	public List<Train> splitByUnitDefinition(Train train){
		List<Train> trainList = new ArrayList<Train>();
		int start = 0;
		int end = 0;
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> defPair : 
				train.getDefinition().getUnitDefinitions()){
			if(!(defPair.getDefinition() instanceof TrainDefinition)){
				return null;
			}
			TrainDefinition trainDef = (TrainDefinition) defPair.getDefinition();
			List<Vehicle> vehicles = new ArrayList<Vehicle>();
			end = start + trainDef.getVehicleCount();
			vehicles.addAll(train.getVehicles().subList(start, end));
			if(defPair.isReversed()){
				Collections.reverse(vehicles);
			}
			Train splitedTrain = Train.createWithVehicles("_TODO", vehicles, 
					trainDef);
			if(defPair.isReversed()){
				splitedTrain.Reverse();
			}
			storeTrain(splitedTrain);
			trainList.add(splitedTrain);
			start = end;
		}
		return Collections.unmodifiableList(trainList);
	}

	/**
	 * Build a train by list of vehicles splited. Generate the new
	 * TrainDefinition by the vehicleDefs.
	 * 
	 * @param inTrain
	 *            Original whole train to be splited.
	 * @param vehicles
	 *            List of vehicles splited.
	 * @param num
	 *            Index of the split vehicle, used in the description.
	 * @param number
	 * @param code
	 */
	private Train buildSplitedTrain(SimpleTrain inTrain,
			List<Vehicle> vehicles, int num, String number, String code) {

		StringBuffer sb = new StringBuffer(inTrain.getDefinition()
				.getDescription());
		sb.append("Futher be splited at vehicle ");
		sb.append(num);
		sb.append(".");
		String description = sb.toString();

		TrainDefinition trainDef = TrainDefinition.createTrainDefinition(code,
				description, inTrain.getDefinition().getTrainClass());
		for (Vehicle vehicle : vehicles) {
			trainDef.addUnitDefintion(vehicle.getDefinition(), false);
		}
		storeDefinition(trainDef);

		Train splitedTrain = Train.createWithVehicles(number, vehicles,
				trainDef);
		return (Train) storeTrain(splitedTrain);
	}

	/**
	 * Store a vehicle.
	 */
	public Vehicle storeVehicle(Vehicle inVehicle) {
		if (inVehicle.getId() == null) {
			inVehicle.setPersistedId(serviceUtility.generateId());
		}
		vehicleMap.put(inVehicle.getId(), inVehicle);
		return inVehicle;
	}

	/**
	 * Store a train.
	 */
	public SimpleTrain storeTrain(SimpleTrain inTrain) {
		if (inTrain.getId() == null) {
			inTrain.setPersistedId(serviceUtility.generateId());
		}
		trainMap.put(inTrain.getId(), inTrain);
		return inTrain;
	}

	/**
	 * Find a train
	 */
	public SimpleTrain findTrain(Integer id) {
		return trainMap.get(id);
	}

	private ServiceUtility serviceUtility;

	private Map<Integer, UnitDefinition> definitionMap = new HashMap<Integer, UnitDefinition>();
	private Map<Integer, Vehicle> vehicleMap = new HashMap<Integer, Vehicle>();
	private Map<Integer, SimpleTrain> trainMap = new HashMap<Integer, SimpleTrain>();

	private Map<String, TrainDefinition> trainDefinitionMap = new HashMap<String, TrainDefinition>();
	private Map<String, TrainClass> trainClassMap = new HashMap<String, TrainClass>();
}
