/*
 * Tracks where one train is over time. It holds the latest TrainDynamics, the path segment covered
 * by the train body behind its head, and a time-sorted history of that segment's coordinates. It
 * also holds the course currently being driven within the movement authority and all course points
 * joined into one list. Courses come from the running-dynamics calculator picked for the train and
 * trip section. Dynamics must be set by initialize or updateLocation before updateCourse runs,
 * because updateCourse reads the dynamics time.
 */
package cymenia.simulation.train;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import cymenia.infrastructure.atp.dto.MovementAuthority;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.path.dto.IEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.SimpleTrain;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.Course;
import cymenia.simulation.runingdynamics.IRunningDynamicCalculator;
import cymenia.simulation.runingdynamics.TrainDynamics;
import cymenia.simulation.runingdynamics.Utilities;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Coordinate;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Time;
import cymenia.units.Velocity;

public class TrainLocator{
	

TrainLocator(TripSection tripSection, SimpleTrain train) {
	this.train=train;
	this.tripSection=tripSection;
	this.calculator=Utilities.getCalculator(train.getDefinition(),tripSection);
}
	public SimpleTrain getTrain() {
		return this.train;
	}
	
	public LinkPath geteTrainLocation() {
		return this.location;
	}

	public void setDisturbances(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		this.calculator.setDisturbaces(map);
		
	}

	TrainDynamics  getDynamics() {
		return dynamics;
	}
	
	/**
	 * The occupied segment is the train length measured back from the head along the given path.
	 * Its coordinates are stored under the dynamics time and replace any snapshot already stored
	 * at that time.
	 */
	void updateLocation(TrainDynamics trainDynamics, LinkPath path) {
		this.dynamics=trainDynamics;
		this.location=path.getBackwardPartialPath(trainDynamics.getHeadPosition(), this.train.getDefinition().getLength());
		List<Coordinate> coordinates = getCoordinates();
		this.coordinateMap.put(trainDynamics.getTime(), coordinates);
		
	}
	
	/**
	 * The first call places the train at the trip start. After that, dynamics only moves forward,
	 * read from the current course, which must already be set; a time equal to or earlier than the
	 * stored one leaves it unchanged.
	 */
	void updateTrainDynamicsByTime(Time time) {
		if (this.dynamics == null) {
			initialize(time);
		}else if(this.dynamics.getTime().compareTo(time) < 0) {
			this.dynamics=this.currentCourseInMA.getDynamics(time);
		}
	}

	final  Course getCurrentCourseInMA() {
		return this.currentCourseInMA;
	}
	
	List<DiscretePoint> getWholeCoursePoints(){
		return this.wholeCoursePoints;
	}
	
	/**
	 * The first call fixes the reference head distance. Each course's points are then appended
	 * with the time elapsed since trip start and the route length beyond that reference.
	 */
	void updateCourse(Course course, Length initialHeadDistance,Length totalRoutesLength) {
		this.currentCourseInMA = course;
		if (wholeCoursePoints == null) {

			this.initailHeadDistance = initialHeadDistance;
			this.wholeCoursePoints=new ArrayList<DiscretePoint>();
		}
		this.wholeCoursePoints = Course.appendPointList(this.wholeCoursePoints, course, 
				getDynamics().getTime().getDifference(this.tripSection.getStartTime()),
				Length.fromMeter(totalRoutesLength.getMeter() - this.initailHeadDistance.getMeter()));
	}
	
	
	/**
	 * Returns false and leaves dynamics null when the trip has no start head position, so the next
	 * updateTrainDynamicsByTime tries again. Otherwise the train stands still at that position,
	 * covering its own length behind it.
	 */
	boolean  initialize(Time time) {
		LinkPath startPath= this.tripSection.getTripElements().get(0).getPath();
		RelativePosition startHeadPosition=this.tripSection.getStartHeadPosition();
		if(startHeadPosition == null) {
			return false;
		}
		this.dynamics=new TrainDynamics(time, startHeadPosition, Velocity.fromKilometerPerHour(0));
		this.location=startPath.getBackwardPartialPath(
				startHeadPosition, 
				this.train.getDefinition().getLength()
				);
		return true;

	}
	
	
	/**
	 * The MA path is narrowed with getPartialPath at the initial head position before the
	 * calculator builds the course.
	 */
	public Course calculateCourse(TrainDynamics initial, MovementAuthority ma, int nextOPIndex, Duration departureDelay) {
		return this.calculator.buildCourse(initial, ma.getPartialPath(initial.getHeadPosition()), nextOPIndex, departureDelay);
	}
	
	/**
	 * Scans snapshots in ascending time and keeps the last one not after the given time; with
	 * snapshots at 10, 20 and 30 s, a query at 25 s returns the 20 s one. Returns null when every
	 * snapshot is later or none exist.
	 */
	public List<Coordinate> getLastCoordinates(Time time){
		List<Coordinate> coordinates=null;
		for(Map.Entry<Time, List<Coordinate>> entry : this.coordinateMap.entrySet()) {
			if(entry.getKey().compareTo(time) > 0) {
				break;
			}
			coordinates=entry.getValue();
		}
		return coordinates;
	}
	
	/**
	 * Concatenates each edge's coordinates in path order.
	 */
	private List<Coordinate> getCoordinates() {
		List<Coordinate> coordinates = new ArrayList<Coordinate>();
		for (IEdge edge :  this.location.getEdges()) {
			List<Coordinate> edgeCoordinates = edge.getCoordinates();
			coordinates.addAll(edgeCoordinates);
		}
		return coordinates;
	}
	
	private SimpleTrain train;
	
	private TripSection tripSection;
	
	private LinkPath location;
	
	private TrainDynamics dynamics;
	
	private Length initailHeadDistance=null;
	
	private List<DiscretePoint> wholeCoursePoints=null;
	
	private Course currentCourseInMA;
	
	/**
	 * Kept sorted by time, which lets getLastCoordinates stop scanning at the first later entry.
	 */
	private ConcurrentSkipListMap<Time, List<Coordinate>> coordinateMap = new ConcurrentSkipListMap<Time, List<Coordinate>>();
	
	private IRunningDynamicCalculator calculator;
	
	
}
