/*
 * Named train category whose id is left null at creation; the name is its only data and is what
 * toString shows.
 */
package cymenia.rollingstock.dto;

import cymenia.common.IdObject;

public class TrainClass extends IdObject {

	public static TrainClass create(String name){
		return new TrainClass(name);
	}
	
	
	private TrainClass(String name){
		this.id= null;
		this.name= name;
	}
	
	
	public String getClassName() {
		return name;
	}


	@Override
	public String toString() {
		return "TrainClass [name=" + name + "]";
	}


	private String name;
	
	private static final long serialVersionUID = 1L;
}
