package cymenia.units;

import java.util.Locale;

public class Coordinate {

	private double x = 0d;
	private double y = 0d;

	private Coordinate(double x, double y){
		this.x = x;
		this.y = y;
	}

	public static Coordinate create(double x, double y){
		return new Coordinate(x, y);
	}

	/**
	 * @return the Euclidean distance between the two coordinates, in coordinate units
	 */
	public static double getDistance(Coordinate a, Coordinate b){
		return Math.hypot(b.x - a.x, b.y - a.y);
	}

	/**
	 * @return the point at the given fraction of the way from <code>from</code> to <code>to</code>
	 */
	public static Coordinate getCoordinateByPercentage(Coordinate from, Coordinate to, Percentage percentage){
		double p = percentage.getDouble();
		return new Coordinate(from.x + p * (to.x - from.x), from.y + p * (to.y - from.y));
	}

	public double getX(){
		return this.x;
	}

	public double getY(){
		return this.y;
	}

	@Override
	public String toString(){
		return new StringBuilder("Coordinate [x=").append(String.format(Locale.US,"%.3f",x)).append(", y=").append(String.format(Locale.US,"%.3f",y)).append("]").toString();
	}
}
