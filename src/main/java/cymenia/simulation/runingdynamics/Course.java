package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

/**
 * {@code Course} is a computed run of one train over a path: a list of
 * increments ({@link DiscretePoint}s) from the initial status at the start of
 * the path. Distances are measured from the start of the path, times from the
 * initial status's time; inside an increment, distance, time and velocity are
 * interpolated linearly.
 */
public class Course {

	/**
	 * Create a course.
	 * 
	 * @param points
	 *            increments of the run, in order
	 * @param path
	 *            path of the run, starting at the initial head position
	 * @param initialStatus
	 *            status at the start of the path
	 * @return the course
	 */
	public static Course getInstance(List<DiscretePoint> points, LinkPath path, TrainDynamics initialStatus) {
		return new Course(points, path, initialStatus);
	}

	/**
	 * Splice a course into a longer list of increments. The list is cut where
	 * the course starts (measured by distance); if the course starts later than
	 * the list reaches that point, the train stood still in between, which is
	 * added as a point of 0 m.
	 * 
	 * @param points
	 *            the list of increments
	 * @param course
	 *            the course to append
	 * @param startTime
	 *            start of the course, from the time origin of the list
	 * @param endDistance
	 *            end of the course, from the distance origin of the list
	 * @return a new list of increments
	 */
	public static List<DiscretePoint> appendPointList(List<DiscretePoint> points, Course course, Duration startTime,
			Length endDistance) {
		double startMeter = Math.max(0, endDistance.getMeter() - course.getLength().getMeter());
		List<DiscretePoint> result = new ArrayList<>();
		double meter = 0;
		double ms = 0;
		double vPrevious = 0;
		for (DiscretePoint point : points) {
			double d = point.getDistance().getMeter();
			if (meter + d <= startMeter + EPSILON) {
				result.add(point);
				meter += d;
				ms += point.getDuration().getTotalMilliSecond();
				vPrevious = point.getVelocity().getMeterPerSecond();
				continue;
			}
			double f = (startMeter - meter) / d;
			if (f > 1e-9) {
				result.add(new DiscretePoint(Length.fromMeter(f * d),
						Velocity.fromMeterPerSecond(
								vPrevious + f * (point.getVelocity().getMeterPerSecond() - vPrevious)),
						Duration.fromTotalMilliSecond(f * point.getDuration().getTotalMilliSecond())));
				ms += f * point.getDuration().getTotalMilliSecond();
			}
			break;
		}
		if (startTime.getTotalMilliSecond() - ms > 1) {
			result.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
					Duration.fromTotalMilliSecond(startTime.getTotalMilliSecond() - ms)));
		}
		result.addAll(course.getPoints());
		return result;
	}

	/**
	 * @return increments of the run, in order
	 */
	public List<DiscretePoint> getPoints() {
		return Collections.unmodifiableList(points);
	}

	/**
	 * @return path of the run
	 */
	public LinkPath getPath() {
		return path;
	}

	/**
	 * @return status at the start of the path
	 */
	public TrainDynamics getInitialStatus() {
		return initialStatus;
	}

	/**
	 * @return length of the path
	 */
	public Length getLength() {
		return Length.fromMeter(length);
	}

	/**
	 * Status when the head is at the given distance from the start.
	 * 
	 * @param distance
	 *            distance from the start of the path
	 * @param isAfterDwell
	 *            false: when the head reaches the distance; true: when it leaves
	 *            it, after any dwell there
	 * @return the status, null if the course has no points
	 */
	public TrainDynamics getDynamics(Length distance, boolean isAfterDwell) {
		if (points.isEmpty()) {
			return null;
		}
		double d = Math.min(Math.max(distance.getMeter(), 0), length);
		double meter = 0;
		double ms = 0;
		double vPrevious = initialStatus.getVelocity().getMeterPerSecond();
		for (int k = 0; k < points.size(); k++) {
			DiscretePoint point = points.get(k);
			double pointMeter = point.getDistance().getMeter();
			if (meter + pointMeter < d - EPSILON) {
				meter += pointMeter;
				ms += point.getDuration().getTotalMilliSecond();
				vPrevious = point.getVelocity().getMeterPerSecond();
				continue;
			}
			if (meter + pointMeter > d + EPSILON) {
				// inside this increment
				double f = (d - meter) / pointMeter;
				return createStatus(d, ms + f * point.getDuration().getTotalMilliSecond(),
						vPrevious + f * (point.getVelocity().getMeterPerSecond() - vPrevious));
			}
			if (!isAfterDwell && pointMeter <= 1e-9) {
				// a standstill at the start: the head is there before it
				return createStatus(d, ms, vPrevious);
			}
			// at the end of this increment
			ms += point.getDuration().getTotalMilliSecond();
			double v = point.getVelocity().getMeterPerSecond();
			while (isAfterDwell && k + 1 < points.size() && points.get(k + 1).getDistance().getMeter() <= 1e-9) {
				k++;
				ms += points.get(k).getDuration().getTotalMilliSecond();
				v = points.get(k).getVelocity().getMeterPerSecond();
			}
			return createStatus(d, ms, v);
		}
		return createStatus(length, ms, vPrevious);
	}

	/**
	 * Status at the given time. After the end of the course, the train stands
	 * at the end of the path.
	 * 
	 * @param time
	 *            the time
	 * @return the status at that time; the initial status for a time not after
	 *         it
	 */
	public TrainDynamics getDynamics(Time time) {
		double offset = time.getDifference(initialStatus.getTime()).getTotalMilliSecond();
		if (offset <= 0 || points.isEmpty()) {
			return initialStatus;
		}
		double meter = 0;
		double ms = 0;
		double vPrevious = initialStatus.getVelocity().getMeterPerSecond();
		for (DiscretePoint point : points) {
			double duration = point.getDuration().getTotalMilliSecond();
			if (ms + duration >= offset) {
				double f = duration > 0 ? (offset - ms) / duration : 1;
				return new TrainDynamics(time, getPosition(meter + f * point.getDistance().getMeter()),
						Velocity.fromMeterPerSecond(
								vPrevious + f * (point.getVelocity().getMeterPerSecond() - vPrevious)));
			}
			meter += point.getDistance().getMeter();
			ms += duration;
			vPrevious = point.getVelocity().getMeterPerSecond();
		}
		return new TrainDynamics(time, getPosition(length), Velocity.fromMeterPerSecond(vPrevious));
	}

	/**
	 * Status when the head is at the first position of the object on the path.
	 * 
	 * @param object
	 *            the object
	 * @param isAfterDwell
	 *            as in {@link #getDynamics(Length, boolean)}
	 * @return the status, null if the object is not on the path
	 */
	public TrainDynamics getDynamicsByFirstObject(InfrastructureObject object, boolean isAfterDwell) {
		Length distance = path.findFirstDistance(object);
		if (distance == null) {
			return null;
		}
		return getDynamics(distance, isAfterDwell);
	}

	/**
	 * Status at the end of the last increment that reaches the highest velocity
	 * of the course.
	 * 
	 * @return the status, null if the train does not move
	 */
	public TrainDynamics getLastStatusWithHighestVelocity() {
		double vMax = 0;
		for (DiscretePoint point : points) {
			vMax = Math.max(vMax, point.getVelocity().getMeterPerSecond());
		}
		if (vMax <= 0) {
			return null;
		}
		double meter = 0;
		double ms = 0;
		double lastMeter = 0;
		double lastMs = 0;
		for (DiscretePoint point : points) {
			meter += point.getDistance().getMeter();
			ms += point.getDuration().getTotalMilliSecond();
			if (point.getVelocity().getMeterPerSecond() >= vMax - 1e-9) {
				lastMeter = meter;
				lastMs = ms;
			}
		}
		return createStatus(Math.min(lastMeter, length), lastMs, vMax);
	}

	Course(List<DiscretePoint> points, LinkPath path, TrainDynamics initialStatus) {
		this.points = points;
		this.path = LinkPath.create(new ArrayList<>(path.getEdges()));
		this.length = path.getLength().getMeter();
		this.initialStatus = initialStatus;
	}

	private TrainDynamics createStatus(double meter, double ms, double mps) {
		return new TrainDynamics(initialStatus.getTime().add(Duration.fromTotalMilliSecond(ms)), getPosition(meter),
				Velocity.fromMeterPerSecond(mps));
	}

	/**
	 * Position on the path at the given distance from its start; at a joint of
	 * two edges, the end of the earlier one.
	 */
	private RelativePosition getPosition(double meter) {
		if (meter <= EPSILON) {
			return initialStatus.getHeadPosition();
		}
		double accumulated = 0;
		for (LinkEdge edge : path.getEdges()) {
			double edgeMeter = edge.getLength().getMeter();
			if (edgeMeter > 0 && accumulated + edgeMeter >= meter - EPSILON) {
				return RelativePosition.Create(edge.getLink(), Length.fromMeter(edge.getStartLength().getMeter()
						+ Math.min(Math.max(meter - accumulated, 0), edgeMeter)));
			}
			accumulated += edgeMeter;
		}
		return path.getEndPosition();
	}

	private static final double EPSILON = 1e-6;

	private List<DiscretePoint> points;
	private LinkPath path;
	private double length;
	private TrainDynamics initialStatus;
}
