/*
 * Builds a course for a train along a path as a chain of constant-speed pieces. Each link edge is
 * driven at the lower of the link's speed limit and the train's top speed, slowed evenly by a
 * reserve rate for each stop. Where a scheduled stop falls on an edge, a stationary dwell point is
 * inserted. The constructor precomputes one reserve rate per trip element by comparing each leg's
 * timetable running time with a free-running time summed from link speed limits. buildCourse then
 * walks the path edges in order and moves on through the trip elements as each stop is passed.
 */
package cymenia.simulation.runingdynamics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.simulation.disturbances.Disturbance;
import cymenia.simulation.disturbances.DisturbanceType;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

public class SimpleRunningDynamicsCalculator implements IRunningDynamicCalculator {
	
	/**
	 * initReserveRates reads only tripSection and trainDef, so it must run after both are
	 * assigned; it does not use vMaxTrain.
	 */
	public SimpleRunningDynamicsCalculator(TrainDefinition trainDefinition, TripSection tripSection) {
		this.trainDef = trainDefinition;
		this.tripSection = tripSection;
		initReserveRates();
		this.vMaxTrain = trainDef.getMaxVelocity();
	}
	
	/**
	 * Free-running time of a leg is each edge's length divided by its link's speed limit, summed;
	 * for example, 1000 m at 20 m/s plus 600 m at 30 m/s gives 70 s. vInitial does not enter the
	 * sum, and targetVelocity is only carried into the result.
	 */
	private RunningTimeCalculationResult calcuateMinRunningTime(LinkPath path, Velocity vInitial, Velocity targetVelocity) {
		double totalSeconds=0.0;
		for (LinkEdge edge : path.getEdges()) {
			totalSeconds += edge.getLength().getMeter()/edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond();
		}
		
		return new RunningTimeCalculationResult(Duration.fromTotalMilliSecond(1000*totalSeconds),targetVelocity);
	}

	/**
	 * Output starts with a point at distance zero, the current velocity and time zero.
	 * currentOPIndex is the next trip element still to be reached, and every edge is slowed by
	 * that element's reserve rate, which is the rate of the leg that ends there.
	 */
	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay) {
		List<DiscretePoint> points=new ArrayList<DiscretePoint>();
		int currentOPIndex=nextOPIndex;
		InfrastructureObject currentOP=tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
		RelativePosition opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
		double reserveRate=reserveRates[currentOPIndex];
		//AddDiscretePoint
		points.add(new DiscretePoint(Length.fromMeter(0), initialStatus.getVelocity(), Duration.fromTotalSecond(0)));
		for (LinkEdge edge: validPath.getEdges()) {
			// Edge speed is capped by both the link limit and the train's top speed.
			double vMaxMpS=Math.min(edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), vMaxTrain.getMeterPerSecond());
			
			boolean isOPIncluded= isInclude(edge,opPosition);
			Duration dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan(); 
			
			
			// Edges of zero length or with a zero speed limit get no moving point, which keeps
			// setMovingPoint from dividing by zero. A zero-length edge can still carry a stop's
			// dwell.
			if(edge.getLength().getMeter() !=0 && vMaxMpS !=0) {
					// Edge에 중간에 OP 가 있고 정차시간이 있는경우
					if(isOPIncluded && !dwellTime.isZero()) { 
						//OP 까지 구간
						double meter=opPosition.getDistance().getMeter()-edge.getStartPosition().getDistance().getMeter();
						// The edge is split at the stop. For example, an 800 m edge starting at
						// 1000 m with the stop at 1300 m gives 300 m, then the dwell, then the
						// remaining 500 m.
						setMovingPoint(points, vMaxMpS, meter, reserveRate);
					
						//정차구간 
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0), 
								Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));
						//나머지 구간 
						meter=edge.getEndPosition().getDistance().getMeter()-opPosition.getDistance().getMeter();
						setMovingPoint(points, vMaxMpS, meter, reserveRate);
					
					}
					// 일반 Edge인 경우
					else {
						// A stop with zero dwell time also lands here, so the train passes through
						// it with no stationary point.
						setMovingPoint(points, vMaxMpS, edge.getLength().getMeter(), reserveRate);
					}
			}
			else if(edge.getLength().getMeter() ==0 && isOPIncluded && !dwellTime.isZero()) {
				points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0), 
						Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));
			}
			
			// Once the current stop has been met on an edge, move on to the next trip element. The
			// last element is never passed, so the reserveRates index stays in range and later
			// edges keep being checked against the final stop.
			if (isOPIncluded && currentOPIndex < reserveRates.length-1) {
				currentOPIndex++;
				reserveRate=reserveRates[currentOPIndex];
				currentOP=tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
				opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
				dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
			}
		}
		return new Course(points, validPath, initialStatus);
	}
	
	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		//in this implement ignore disturbances
	}


	/**
	 * Stretches the free-running time by (1 + reserveRate) and lowers the speed by the same
	 * factor, so distance divided by speed still equals the duration. For example, 500 m at 25 m/s
	 * with rate 0.25 gives 25 s at 20 m/s. Zero-length pieces, as when a stop sits exactly on an
	 * edge boundary, add no point.
	 */
	private void setMovingPoint (List<DiscretePoint> points, double vMaxMpS, double meter, double reserveRate) {
		if (meter==0) {return;}
		double seconds=meter/vMaxMpS;
		seconds=seconds*(1+ reserveRate);
		points.add(new DiscretePoint(Length.fromMeter(meter), Velocity.fromMeterPerSecond(vMaxMpS/(1+reserveRate)), Duration.fromTotalSecond(seconds)));
	}

	/**
	 * Both ends are inclusive, so a stop exactly at an edge's start or end counts as inside that
	 * edge; a null position never matches.
	 */
	private boolean isInclude(LinkEdge edge, RelativePosition position) {
		if (position!=null&&
				edge.getLink().equals(position.getLink())&&
				edge.getStartPosition().compareTo(position)<=0 &&
				edge.getEndPosition().compareTo(position)>=0) {
			return true;
		}else {
			return false;
		}
	}
	
	private Velocity vMaxTrain;
	private TrainDefinition trainDef;
	private TripSection tripSection;
	/**
	 * Indexed by trip element. Entry i is the fractional slack of the leg that arrives at element
	 * i, and entry 0 is always 0.
	 */
	protected double[] reserveRates;
	
	

	public TrainDefinition getTrainDefinition() {
		return this.trainDef;
	}
	
	/**
	 * Slack per leg is (scheduled arrival at i minus departure from i-1, minus free-running time)
	 * divided by free-running time; for example, 120 s scheduled against 100 s free gives 0.2. A
	 * timetable tighter than free running yields 0 rather than a negative rate.
	 */
	private void initReserveRates() {
		reserveRates=new double[tripSection.getTripElements().size()];
		reserveRates[0]=0;
		for (int i=1;i<tripSection.getTripElements().size();i++) {
			LinkPath path=tripSection.getNextPathStartFrom(i-1);
			Duration scheduledRunningTime=tripSection.getTripElements().get(i).getArriverTime()
					.getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());
			Duration minRunningTime=calcuateMinRunningTime(path, getTargetVelocityAtStop(i-1), getTargetVelocityAtStop(i)).getRunningTime();
			Duration reserveTime=Duration.fromTotalMilliSecond(scheduledRunningTime.getTotalMilliSecond()-minRunningTime.getTotalMilliSecond());
			if(reserveTime.getTotalMilliSecond() < 0) {
				reserveRates[i]=0;
			}
			else {
				reserveRates[i]=reserveTime.getTotalMilliSecond()/minRunningTime.getTotalMilliSecond();
			}
		}
	}

	/**
	 * Speed expected on reaching stop i is zero at the first element and wherever a dwell is
	 * scheduled. For a pass-through stop it is the leg's average scheduled speed, for example 3000
	 * m in 150 s gives 20 m/s. That speed is capped by the lower of the train's top speed and the
	 * limit of the leg's last link.
	 */
	private Velocity getTargetVelocityAtStop(int i) {
		if (i==0) {
			return Velocity.fromKilometerPerHour(0.0);
		}
		LinkPath path=tripSection.getNextPathStartFrom(i-1);
		if (tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			
			Duration scheduledRunningTime=tripSection.getTripElements().get(i).getArriverTime()
					.getDifference(tripSection.getTripElements().get(i-1).getDepartureTime());
			Velocity targetVelocity = Velocity.fromMeterPerSecond(path.getLength().getMeter()/scheduledRunningTime.getSecond());
			
			Velocity maxVelocity=Velocity.fromMeterPerSecond(
					Math.min(
							path.getEdges().get(path.getEdges().size()-1).getLink().getGeometry().getMaxVelocity().getMeterPerSecond(), 
							this.trainDef.getMaxVelocity().getMeterPerSecond()
							)
					);
			if (maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
				targetVelocity=maxVelocity;
			}
			return targetVelocity;
		}else {
			return Velocity.fromKilometerPerHour(0.0);
		}
		
	}
	
	
}
