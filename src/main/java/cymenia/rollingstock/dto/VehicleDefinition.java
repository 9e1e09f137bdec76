/*
 * Describes a single vehicle type and forms the leaf of the unit-definition tree. It produces one
 * vehicle and lists only itself as a vehicle definition, so a TrainDefinition built from such
 * leaves gets one vehicle per leaf. It carries the physical data that other code reads:
 * dimensions, masses, top speed, resistance, tractive efforts, mass factor, and front and rear
 * coupler types.
 */
package cymenia.rollingstock.dto;

import java.util.ArrayList;
import java.util.List;

import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Percentage;
import cymenia.units.Velocity;

public class VehicleDefinition extends UnitDefinition {

	public static VehicleDefinition createVehicleDefinition(String code, String name, String description, boolean hasTractive ){
		return new VehicleDefinition(null, code, name,  description, hasTractive);
	}
	
	
	/**
	 * Creates a fresh Vehicle on each call, and the list holds exactly one element.
	 */
	@Override
	List<Vehicle> generateVehicles(){
		List<Vehicle> units= new ArrayList<>();
		Vehicle  vehicle= Vehicle.create(this);
		units.add(vehicle);
		return units;
	}

	@Override
	public List<VehicleDefinition> generateVehicleDefinitions() {
		List<VehicleDefinition> vehicleDefs = new ArrayList<>();
		vehicleDefs.add(this);
		return vehicleDefs;
	}


	@Override
	public Length getLength() {
		return this.length;
	}
	

	@Override
	public Mass getTotalMass() {
		// Empty mass plus maximal loading in tons, so 40 t empty with 12 t loading gives 52 t.
		// Loading defaults to 0 t, but emptyMass has no default and must be set before this is
		// called.
		return Mass.fromTon(this.emptyMass.getTon()+maximalLoading.getTon());
	}

	
	private VehicleDefinition(Integer id, String code) {
		this.id= id;
		this.code = code;
	}
	
	/**
	 * createVehicleDefinition passes a null id here.
	 */
	private VehicleDefinition(Integer id, String code, String name, String description, boolean hasTractive) {
		this.id= id;
		this.code = code;
		this.name = name;
		this.description= description;
		this.hasTractive = hasTractive;
	}
	
	@Override
	public Integer getId() {
		return id;
	}
	
	@Override
	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
	
	public String getDescription() {
		return description;
	}

	public boolean hasTractive() {
		return hasTractive;
	}

	
	public Mass getEmptyMass() {
		return emptyMass;
	}
	
	public void setEmptyMass(Mass emptyMass) {
		this.emptyMass = emptyMass;
	}

	public Mass getMaximalLoading() {
		return maximalLoading;
	}

	public void setMaximalLoading(Mass maximalLoading) {
		this.maximalLoading = maximalLoading;
	}

	


	public void setLength(Length length) {
		this.length = length;
	}


	public Length getWidth() {
		return width;
	}

	public void setWidth(Length width) {
		this.width = width;
	}

	public Length getHeight() {
		return height;
	}

	public void setHeight(Length height) {
		this.height = height;
	}
	

	/**
	 * @return highest speed of the vehicle
	 */
	public  Velocity getMaxVelocity() {
		// TrainDefinition takes the minimum of this value over its vehicles as the train's top
		// speed.
		return maxVelocity;
	}


	/**
	 * @param highestSpeed the highest speed to set
	 */
	public void setMaxVelocity(Velocity highestSpeed) {
		this.maxVelocity = highestSpeed;
	}
	
	/**
	 * @return the resistance coefficient
	 */
	public ResistanceCoefficient getResistanceCoefficient() {
		return resistanceCoefficient;
	}


	/**
	 * @param resistanceCoefficient the resistance coefficient to set
	 */
	public void setResistanceCoefficient(ResistanceCoefficient resistanceCoefficient) {
		this.resistanceCoefficient = resistanceCoefficient;
	}



	/**
	 * Returns the stored list itself, so callers' changes are seen here; the setter likewise keeps
	 * the list it is given.
	 */
	public List<TractiveEffort> getTractiveEfforts() {
		return tractiveEfforts;
	}

	public void setTractiveEfforts(List<TractiveEffort> tractiveEfforts) {
		this.tractiveEfforts = tractiveEfforts;
	}

	public Percentage getMassFactor() {
		return massFactor;
	}


	public void setMassFactor(Percentage massFactor) {
		this.massFactor = massFactor;
	}


	public CupplingType getCupplerFront() {
		return cupplerFront;
	}

	public void setCupplerFront(CupplingType cupplerFront) {
		this.cupplerFront = cupplerFront;
	}

	public CupplingType getCupplerRear() {
		return cupplerRear;
	}

	public void setCupplerRear(CupplingType cupplerRear) {
		this.cupplerRear = cupplerRear;
	}

	private String code=null;
	private String name=null;
	private String description=null;
	/**
	 * Set only through the constructor; there is no setter for it.
	 */
	private boolean hasTractive=false;
	private Mass emptyMass;
	/**
	 * The zero default lets getTotalMass work for vehicles that carry no load.
	 */
	private Mass maximalLoading= Mass.fromTon(0);
	private Length length;
	private Length width;
	private Length height;
	private Velocity maxVelocity;
	private ResistanceCoefficient resistanceCoefficient;
	private List<TractiveEffort> tractiveEfforts= new ArrayList<>();
	private Percentage massFactor;
	private CupplingType cupplerFront;
	private CupplingType cupplerRear;
	
	private static final long serialVersionUID = 1L;
}
