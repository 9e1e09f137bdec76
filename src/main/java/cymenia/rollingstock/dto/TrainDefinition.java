/*
 * Describes a train as an ordered list of unit definitions, each paired with a flag that says
 * whether that unit runs reversed. Vehicles, vehicle definitions, length, mass and top speed are
 * all derived by walking this list, so nested unit definitions expand recursively. Acceleration,
 * braking, class and supported ATP systems are stored directly. The list can be changed only while
 * the definition has no instances.
 */
package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import cymenia.atp.ATPSystem;
import cymenia.units.Acceleration;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public class TrainDefinition extends UnitDefinition {


	public static TrainDefinition createTrainDefinition( String code, String description, TrainClass trainClass){
		TrainDefinition trainDef= new TrainDefinition(null, code, description);
		trainDef.trainClass=trainClass;
		return trainDef;
	}
	
	@Override
	List<Vehicle> generateVehicles(){
		List<Vehicle> vehicles= new ArrayList<>();
		// Each unit's vehicles are appended, and then only that unit's slice is reversed if it is
		// flagged: unit A giving a1,a2 and reversed unit B giving b1,b2 yield a1,a2,b2,b1.
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> pair: unitDefs){
			int start = vehicles.size();
			vehicles.addAll(pair.getDefinition().generateVehicles());
			if(pair.isReversed()){
				Collections.reverse(vehicles.subList(start, vehicles.size()));
			}
		}
		return vehicles;
	}
	
	@Override
	public List<VehicleDefinition> generateVehicleDefinitions(){
		List<VehicleDefinition> vehicleDefs= new ArrayList<>();
		// Uses the same ordering rules as generateVehicles, applied to definitions instead of new
		// vehicles.
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> pair: unitDefs){
			int start = vehicleDefs.size();
			vehicleDefs.addAll(pair.getDefinition().generateVehicleDefinitions());
			if(pair.isReversed()){
				Collections.reverse(vehicleDefs.subList(start, vehicleDefs.size()));
			}
		}
		return vehicleDefs;
	}
	

	public TrainClass getTrainClass() {
		return trainClass;
	}


	/**
	 * Total length of all unit definitions.
	 */
	@Override
	public Length getLength() {
		// A plain sum of unit lengths in metres with no gap between units; an empty list gives 0
		// m.
		double meter=0;
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> pair: unitDefs){
			meter+=pair.getDefinition().getLength().getMeter();
		}
		return Length.fromMeter(meter);
	}

	@Override
	public Mass getTotalMass() {
		// Sums each unit's total mass in kilograms; for a vehicle that is its empty mass plus its
		// maximal loading.
		double kg=0;
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> pair: unitDefs){
			kg+=pair.getDefinition().getTotalMass().getKilogram();
		}
		return Mass.fromKilogram(kg);
	}
	

	
	public void addATPSystem(ATPSystem atp){
		this.suporrtedATP.add(atp);
	}
	
	public boolean isSupport(ATPSystem atp){
		return this.suporrtedATP.contains(atp);
	}
	
	
	public  Velocity getMaxVelocity(){
		// The train's top speed is the lowest maximum velocity among all its vehicle definitions;
		// with no units, the starting value Double.MAX_VALUE is returned.
		double max= Double.MAX_VALUE;
		for(UnitDefinitionReversePair<UnitDefinition, Boolean> pair: unitDefs){
			for(VehicleDefinition vehicleDef : pair.getDefinition().generateVehicleDefinitions()){
				max=Math.min(vehicleDef.getMaxVelocity().getMeterPerSecond(), max);
			}
		}
		return Velocity.fromMeterPerSecond(max);
	}

	
	/**
	 * @return the maxAcceleration
	 */
	public Acceleration getMaxAcceleration() {
		return maxAcceleration;
	}


	/**
	 * @param maxAcceleration the maxAcceleration to set
	 */
	public void setMaxAcceleration(Acceleration maxAcceleration) {
		this.maxAcceleration = maxAcceleration;
	}


	/**
	 * @return the maximal braking deceleration
	 */
	public Acceleration getMaxDeacceleration() {
		return maxBraking;
	}


	/**
	 * @param masBraking the maximal braking deceleration to set
	 */
	public void setMaxBraking(Acceleration masBraking) {
		this.maxBraking = masBraking;
	}


	private TrainDefinition(Integer id, String code) {
		this.id= id;
		this.code = code;
	}
	
	private TrainDefinition(Integer id, String code, String description) {
		this.id= id;
		this.code = code;
		this.description = description;
	}
	
	public String getDescription() {
		return description;
	}
	
	
	public List<UnitDefinitionReversePair<UnitDefinition,Boolean>> getUnitDefinitions(){
		return Collections.unmodifiableList(unitDefs);
	}
	
	public boolean addUnitDefintion(UnitDefinition unitDef){
		return this.addUnitDefintion(unitDef, false);
	}
	
	public boolean addUnitDefintion(UnitDefinition unitDef, boolean isReversed){
		// Once instances is non-empty the list is frozen, and false is returned without adding
		// anything.
		if(instances.isEmpty()){
			unitDefs.add(new UnitDefinitionReversePair<UnitDefinition, Boolean>(unitDef, isReversed));
			return true;
		} else{
			return false;
		}
	}
	
	public boolean removeUnitDefinition(UnitDefinition unitDef){
		if(instances.isEmpty()){
			// Removes every pair that holds an equal definition, and returns true even if none
			// matched.
			this.unitDefs.removeIf(pair -> Objects.equals(pair.getDefinition(), unitDef));
			return true;
		} else{
			return false;
		}
	}
	
	public  int getVehicleCount(){
		// Builds a new vehicle list just to count it, so each call creates vehicle objects.
		return this.generateVehicles().size();
	}

	private String description=null;
	private List<UnitDefinitionReversePair<UnitDefinition,Boolean>> unitDefs= new ArrayList<>();
	private Acceleration maxAcceleration;
	private Acceleration maxBraking;
	private TrainClass trainClass;
	private Set<ATPSystem> suporrtedATP= new HashSet<>();
	
	private static final long serialVersionUID = 1L;
}
