/*
 * Represents a length of time as one double count of milliseconds. It is built either from day,
 * hour, minute, second and millisecond parts or from totals, and it is split back into those parts
 * by repeated truncating division. Time uses it to turn its fields into a single millisecond value
 * for arithmetic and comparison.
 */
package cymenia.units;

import java.util.Locale;

public class Duration implements Comparable<Duration>{

	private double milliSeconds = 0d;
	
	private Duration(int day, int hour, int min , int sec, int milliSec){
		this.milliSeconds = milliSec + sec * 1000 + 
				min * 1000 * 60 + 
				hour * 1000 * 3600 + 
				day * 1000 * 3600 * 24;
	}

	public Duration(double milliSec){
		this.milliSeconds = milliSec;
	}

	public static Duration getInstance(int day, int hour, int min, int sec, int milliSec){
		return new Duration(day, hour, min, sec, milliSec);
	}
	
	public static Duration fromTotalSecond(double sec){
		return new Duration(sec * 1000);
	}

	public static Duration fromTotalMilliSecond(double milliSec){
		return new Duration(milliSec);
	}

	public static Duration add(Duration d1, Duration d2){
		return Duration.fromTotalMilliSecond(d1.getTotalMilliSecond() + d2.getTotalMilliSecond());		
	}
	
	/**
	 * Each part getter subtracts the larger parts and truncates; e.g. 90,061,001 ms gives day 1,
	 * hour 1, minute 1, second 1 and millisecond 1.
	 */
	public int getDay(){
		return (int) (milliSeconds / (1000 * 3600 * 24));
	}
	
	public int getHour(){
		return (int) ((milliSeconds - getDay() * 1000 * 3600 * 24) / (1000 * 3600));
	}
	
	public int getMinute(){
		return (int) ((milliSeconds - getDay() * 1000 * 3600 * 24 - getHour() * 1000 * 3600) / (1000d * 60));
	}

	public int getSecond(){
		return (int) ((milliSeconds - getDay() * 1000 * 3600 * 24 - getHour() * 1000 * 3600 - getMinute() * 1000 * 60 ) / (1000d));
	}

	public int getMilliSecond(){
		return (int) (milliSeconds - getDay() * 1000 * 3600 * 24 - getHour() * 1000 * 3600 - getMinute() * 1000 * 60 - getSecond() * 1000); 
	}
	
	public double getTotalMilliSecond(){
		return this.milliSeconds;
	}

	public double getTotalSecond(){
		return this.milliSeconds / 1000;
	}

	public boolean isZero() {
		if (milliSeconds == 0){
			return true;
		}
		return false;
	}
	@Override
	public int compareTo(Duration o) {
		// Orders by total milliseconds, so two durations with equal totals compare as 0 however
		// they were built.
		return Double.compare(this.getTotalMilliSecond(), o.getTotalMilliSecond());
	}
	@Override
	public String toString(){
		// Prints seconds with three decimals and US digit grouping; e.g. 1,500 ms gives Duration
		// [Seconds=1.500].
		return new StringBuilder("Duration [Seconds=").append(String.format(Locale.US,"%,.3f",milliSeconds / 1000d)).append("]").toString();
	}
}
