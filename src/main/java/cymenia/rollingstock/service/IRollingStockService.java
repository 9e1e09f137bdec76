package cymenia.rollingstock.service;

import java.util.Collection;
import java.util.List;

import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.rollingstock.dto.Train;
import cymenia.rollingstock.dto.TrainClass;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.UnitDefinition;
import cymenia.rollingstock.dto.Vehicle;

/**
 * Interface of the rolling stock service.
 * 
 */
public interface IRollingStockService {

	UnitDefinition storeDefinition(UnitDefinition inDef);

	UnitDefinition findDefinition(Integer id);

	TrainDefinition findTrainDefinitionByCode(String code);

	TrainClass storeTrainClass(TrainClass trainClass);

	TrainClass findTrainClass(String className);

	Collection<TrainClass> findAllTrainClasses();

	/**
	 * Store a vehicle to be persisted.
	 */
	Vehicle storeVehicle(Vehicle inVehicle);

	/**
	 * Store a train to be persisted.
	 */
	SimpleTrain storeTrain(SimpleTrain inTrain);

	/**
	 * Find a train by id.
	 * 
	 * @param id
	 */
	SimpleTrain findTrain(Integer id);

	/**
	 * Build a SimpleTrain with a train number.
	 * 
	 * @param trainDef
	 * @param number
	 */
	SimpleTrain buildSimpleTrain(TrainDefinition trainDef, String number);

	/**
	 * Build a train with a train number
	 * 
	 * @param trainDef
	 * @param number
	 */
	Train buildTrain(TrainDefinition trainDef, String number);

	/**
	 * Build an ordinary train by combining several trains.
	 * 
	 * @param trains
	 * @param number
	 * @param code
	 *            NOTE: The status of Component trains will be set as combined,
	 *            not valid anymore.
	 */
	Train combine(Train trains[], String number, String code);

	/**
	 * Split a train into two trains by a vehicle.
	 * 
	 * @param train
	 * @param num
	 *            The splited unit index.
	 * @param number1
	 * @param code1
	 * @param number2
	 * @param code2
	 * @return 
	 */
	List<Train> splitByVehicle(Train train, int num, String number1, String code1, String number2, String code2);
	
	/**
	 * Split a train into several trains by the unit definitions.
	 * 
	 * @param train
	 * 			The whole train to be split.
	 * @return 
	 * 			List of Train, the result of split.
	 */
	List<Train> splitByUnitDefinition(Train train);

}
