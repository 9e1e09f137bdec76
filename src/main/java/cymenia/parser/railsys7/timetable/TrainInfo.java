/*
 * Holds one parsed train: its number, its type number, an optional pattern and class, and its stop
 * entries. The entries are kept in a map by departure time and handed out as a list sorted by
 * EntryInfo's own ordering.
 */
package cymenia.parser.railsys7.timetable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.units.Duration;
import cymenia.units.Time;

public class TrainInfo {

	TrainInfo(String number, String trainTypeNumber){
		this.number= number;
		this.trainTypeNumber= trainTypeNumber;
	}
	
	/**
	 * Copies the train, building each entry with EntryInfo.createWithDepatureTimeExtension and the
	 * given extension; reading the source's entries also sorts them.
	 */
	public static TrainInfo createWithExtension(TrainInfo trainInfo, Duration extension ){
		TrainInfo newInfo= new TrainInfo(trainInfo.number, trainInfo.trainTypeNumber);
		newInfo.setPattern(trainInfo.getPattern());
		newInfo.setTrainClass(trainInfo.getTrainClass());
		for(EntryInfo oldEntry : trainInfo.getEntries()){
			newInfo.addEntry(EntryInfo.createWithDepatureTimeExtension(oldEntry, extension));
		}
		return newInfo;
	}
	
	String getPattern() {
		return pattern;
	}
	void setPattern(String pattern) {
		this.pattern = pattern;
	}
	public String getTrainClass() {
		return trainClass;
	}
	void setTrainClass(String trainClass) {
		this.trainClass = trainClass;
	}
	String getNumber(){
		return this.number;
	}
	
	String getTrainTypeNumber(){
		return this.trainTypeNumber;
	}

	/**
	 * Entries that share a departure time replace each other, so only the last one added is kept.
	 */
	void addEntry(EntryInfo entry){
		entryMap.put(entry.getDepartureTime(), entry);
	}
	
	List<EntryInfo> getEntries(){
		// The sorted list is filled from the map only while it is still empty.
		if(entries.size()==0){
			sort();
		}
		return Collections.unmodifiableList(entries);
	}
	
	private void sort(){
		entries.addAll(entryMap.values());
		Collections.sort(entries);
	} 
	
	private String number;
	private String trainTypeNumber;
	private String pattern;
	private String  trainClass;
	private List<EntryInfo> entries = new ArrayList<>();
	private Map<Time,EntryInfo> entryMap= new HashMap<>();
}
