/*
 * Holds a point in a multi-day timetable as separate day, hour, minute, second and millisecond
 * fields. Arithmetic and ordering go through Duration: the fields become total milliseconds, those
 * totals are combined, and a result is split back into normalized parts. add and subtract leave
 * the instance unchanged and return a new object.
 */
package cymenia.units;

public class Time implements Comparable<Time>{

	/**
	 * Parts are stored as given, with no range check or normalization; only add and subtract
	 * normalize their results.
	 */
	private Time (int day, int hour, int min, int sec, int milliSec){
		this.day = day;
		this.hour = hour;
		this.minute = min;
		this.second = sec;
		this.milliSecond = milliSec;
	}
	
	public static Time getInstance (int day, int hour, int min, int sec, int milliSec){
		return new Time(day, hour, min, sec, milliSec); 
	}
	
	public static Time getInstance (int hour, int min, int sec){
		return new Time(0, hour, min, sec, 0); 
	}
	
	public static Time getInstance (Time time){
		return new Time(time.getDay(), time.getHour(), time.getMinute(), time.getSecond(), time.getMilliSecond()); 
	}
	
	public static Time MAX_VALUE = new Time(0, 0, 0, 0, Integer.MAX_VALUE);
	
	private int day;
	private int hour;
	private int minute;
	private int second ;
	private int milliSecond ;
	
	/**
	 * Example: 23:59:59.500 on day 0 plus 1,000 ms is 86,400,500 ms, which splits into day 1 at
	 * 00:00:00.500.
	 */
	public Time add(Duration duration){
		Duration now = Duration.getInstance(this.day, this.hour, this.minute, this.second, this.milliSecond);
		Duration result = Duration.fromTotalMilliSecond(now.getTotalMilliSecond() + duration.getTotalMilliSecond());
		return new Time(result.getDay(), result.getHour(), result.getMinute(), result.getSecond(),result.getMilliSecond());
	}
	
	/**
	 * A result below zero splits into negative parts because the Duration getters truncate toward
	 * zero; e.g. -1,500 ms gives second -1 and millisecond -500.
	 */
	public Time subtract(Duration duration){
		Duration now = Duration.getInstance(this.day, this.hour, this.minute, this.second, this.milliSecond);
		Duration result = Duration.fromTotalMilliSecond(now.getTotalMilliSecond() - duration.getTotalMilliSecond());
		return new Time(result.getDay(), result.getHour(), result.getMinute(), result.getSecond(),result.getMilliSecond());
	}
	
	/**
	 * Returns this minus anotherTime, so the duration is positive when this time is the later one.
	 */
	public Duration getDifference(Time anotherTime){
		Duration now = Duration.getInstance(this.day, this.hour, this.minute, this.second, this.milliSecond);
		Duration another = Duration.getInstance(anotherTime.day, anotherTime.hour, anotherTime.minute, anotherTime.second, anotherTime.milliSecond);
		return Duration.fromTotalMilliSecond(now.getTotalMilliSecond() - another.getTotalMilliSecond());
	}
	

	public int getDay() {
		return this.day;
	}

	public int getHour() {
		return this.hour;
	}

	public int getMinute() {
		return this.minute;
	}

	public int getSecond() {
		return this.second;
	}

	public int getMilliSecond() {
		return this.milliSecond;
	}
	
	@Override
	public String toString(){
		// Milliseconds are not padded, so 8:05:03 with 7 ms prints as 08:05:03.7 d:0.
		return new StringBuilder(hour < 10 ? "0" : "").append(hour).append(":")
				.append(minute < 10 ? "0" : "").append(minute).append(":")
				.append(second < 10 ? "0" : "").append(second).append(".")
				.append(milliSecond).append(" d:").append(day)
				.toString();
	}
	
	@Override
	public int compareTo(Time o) {
		// The sign of the millisecond difference gives the order.
		Duration now = Duration.getInstance(this.day, this.hour, this.minute, this.second, this.milliSecond);
		Duration other = Duration.getInstance(o.day, o.hour, o.minute, o.second, o.milliSecond);
		return (int) (now.getTotalMilliSecond() - other.getTotalMilliSecond());
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + day;
		result = prime * result + hour;
		result = prime * result + milliSecond;
		result = prime * result + minute;
		result = prime * result + second;
		return result;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		}
		if (obj == null){
			return false;
		}
		if (getClass() != obj.getClass()){
			return false;
		}
		Time other = (Time)obj;
		if (day != other.day){
			return false;
		}
		if (hour != other.hour){
			return false;
		}
		if (milliSecond != other.milliSecond){
			return false;
		}
		if (minute != other.minute){
			return false;
		}
		if (second != other.second){
			return false;
		}		
		return true;
	}
}
