/*
 * Holds one train definition: an id fixed at construction, a class, an ordered list of vehicles,
 * acceleration, braking and two signalling flags. Code in this package fills it through setters
 * while it reads a file.
 */
package cymenia.parser.railsys7.rollingstock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.units.Acceleration;

public class TrainDefinitionInfo {

	TrainDefinitionInfo(String id){
		this.id = id;
	}
	
	public String getId(){
		return id;
	}
	
	public String getTrainClass(){
		return trainClass;
	}
	
	public void setTrainClass(String trainClass){
		this.trainClass = trainClass;
	}
	
	public List<IRollingStockInfo> getRollingStocks(){
		// The returned list is a read-only view in insertion order, so later additions still show
		// through it.
		return Collections.unmodifiableList(rollingStocks);
	}
	
	public void addRollingStock(IRollingStockInfo info){
		rollingStocks.add(info);
	}

	public Acceleration getAcceleration(){
		return acceleration;
	}

	public void setAcceleration(Acceleration acceleration){
		this.acceleration = acceleration;
	}
	
	public Acceleration getBraking(){
		return braking;
	}
	
	/**
	 * Stored as given; RollingStockReader passes a negative value.
	 */
	public void setBraking(Acceleration deacceleration){
		this.braking = deacceleration;
	}
	
	public boolean isETCS2() {
		return isETCS2;
	}

	public void setETCS2(boolean isETCS2) {
		this.isETCS2 = isETCS2;
	}

	public boolean isETCS3() {
		return isETCS3;
	}

	public void setETCS3(boolean isETCS3) {
		this.isETCS3 = isETCS3;
	}

	private String id;
	private String trainClass;
	private List<IRollingStockInfo> rollingStocks = new ArrayList<>();
	private Acceleration acceleration;
	private Acceleration braking;
	/**
	 * Both flags stay false unless their setter is called.
	 */
	private boolean isETCS2;
	private boolean isETCS3;
}
