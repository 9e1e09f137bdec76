/*
 * A concrete train made of an ordered vehicle list, built either from a TrainDefinition or from
 * given vehicles. Each vehicle's sequence number matches its list index, and both factories
 * register the train with its definition through addInstance.
 */
package cymenia.rollingstock.dto;

import java.util.Collections;
import java.util.List;

public class Train  extends SimpleTrain implements IUnit {


	public static Train createFromDefinition(String number, TrainDefinition trainDef){
		Train train = new Train(number, trainDef);
		train.vehicles = trainDef.generateVehicles();
		for(int i=0; i<train.vehicles.size(); i++){
			train.vehicles.get(i).setSequenceInTrain(i);
		}
		
		trainDef.addInstance(train);
		return train;
	}
	
	public static Train createWithVehicles(String number, List<Vehicle> vehicles, TrainDefinition trainDef){
		Train train= new Train(number, trainDef);
		// The given list is kept rather than copied, so later Reverse calls reorder the caller's
		// list as well.
		train.vehicles= vehicles;
		for(int i=0; i<train.vehicles.size(); i++){
			train.vehicles.get(i).setSequenceInTrain(i);
		}
		trainDef.addInstance(train);
		return train;
	}
	
	private Train(String number, TrainDefinition trainDef) {
		super(number, trainDef);
	}
	

	
	public boolean isReversed() {
		return isReversed;
	}

	public List<Vehicle> getVehicles(){
		return Collections.unmodifiableList(vehicles);
	}

	/**
	 * Reverses the vehicle order in place, renumbers the vehicles so the new first one is 0, and
	 * toggles isReversed; calling it twice restores both the original order and the flag.
	 */
	public void Reverse(){
		Collections.reverse(vehicles);
		for(int i=0; i<vehicles.size(); i++){
			vehicles.get(i).setSequenceInTrain(i);
		}
		this.isReversed=!this.isReversed;
	}
	
	
	/**
	 * Initialise an object {@code Train} by number and an instance of {@code TrainDefinition}
	 * @param number Symbol for a {@code Train}
	 * @param definition type definition of Train
	 * @return train 
	 */
	public static SimpleTrain create(String number, TrainDefinition definition){
		return createFromDefinition(number, definition);
	}
	
	
	private boolean isReversed=false;
	private List<Vehicle> vehicles=null;
	
	private static final long serialVersionUID = 1L;
}
