package cymenia.timetable.dto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.common.IdObject;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.units.Duration;
import cymenia.units.Time;

/**
 * {@code TripSection} instances belong to {@code Trip} instances and anchor the
 * scheduling data to a train. A {@link Trip} is composed of one or more
 * {@code TripSection} instances.
 */

public class TripSection extends IdObject {

	private TrainDefinition trainDefinition;

	/**
	 * Returns an instance of {@code TripSection}.
	 * 
	 * @param trainDef the train definition for this {@code TripSection}
	 * @return an instance of {@code TripSection}
	 */

	public static TripSection createTripSection(TrainDefinition trainDef) {
		return new TripSection(trainDef);
	}

	/**
	 * Instantiates a new instance of {@code TripSection}.
	 * 
	 * @param trainDef the train definition for this {@code TripSection}
	 */

	private TripSection(TrainDefinition trainDef) {
		super();
		this.id = null;
		this.trainDefinition = trainDef;
	}

	/**
	 * Returns the trainDefinition of a {@code TripSection}.
	 * 
	 * @return the trainDefinition of a {@code TripSection}
	 */

	public TrainDefinition getTrainDefinition() {
		return trainDefinition;
	}

	/**
	 * Returns the {@code Trip} of a {@code TripSection}.
	 * 
	 * @return the {@code Trip} of a {@code TripSection}
	 */

	public Trip getTrip() {
		return trip;
	}

	void setTrip(Trip trip) {
		this.trip = trip;
	}

	/**
	 * Returns the start time of a {@code TripSection}.
	 * 
	 * @return the start time of a {@code TripSection}
	 */

	public Time getStartTime() {
		return course.get(0).getArriverTime();
	}

	public RelativePosition getStartHeadPosition() {
		InfrastructureObject startObject = this.getTripElements().get(0).getOperationalPoint();
		LinkPath startPath = this.getTripElements().get(0).getPath();
		RelativePosition startHeadPosition = null;
		for (LinkEdge edge : startPath.getEdges()) {
			RelativePosition pos = startObject.getPosition(edge.getLink());
			if (pos != null) {
				startHeadPosition = pos;
				break;
			}
		}
		return startHeadPosition;
	}

	public Duration getDuration() {
		List<TripElement> points = this.getTripElements();
		return points.get(points.size() - 1).getDepartureTime().getDifference(points.get(0).getArriverTime());
	}

	private List<TripElement> course = new ArrayList<>();

	public void appendToCourse(TripElement point) {
		course.add(point);
		point.setTripSection(this);
	}

	public List<TripElement> getTripElements() {
		return Collections.unmodifiableList(course);
	}

	private Trip trip;

	public LinkPath getNextPathStartFrom(int opIndex) {
		if (opIndex >= 0 && opIndex < this.course.size() - 1) {
			List<LinkEdge> edges = new ArrayList<>();

			InfrastructureObject startObj = this.course.get(opIndex).getOperationalPoint();
			InfrastructureObject endObj = this.course.get(opIndex + 1).getOperationalPoint();

			for (LinkEdge edge : this.course.get(opIndex).getPath().getEdges()) {
				if (edges.size() > 0)
					edges.add(edge);
				else {
					if (edge.getLink().getInfrastructureElement().equals(startObj.getElement())) {
						RelativePosition pos = startObj.getPosition(edge.getLink());
						if (pos == null){
							pos = startObj.getPosition(edge.getLink().getReverse()).getReverse();
						}
						edges.add(LinkEdge.createFromStart(edge.getLink(), pos.getDistance()));
					}
				}
			}

			for (LinkEdge edge : this.course.get(opIndex + 1).getPath().getEdges()) {
				if (edge.getLink().getInfrastructureElement().equals(endObj.getElement())) {
					RelativePosition pos = endObj.getPosition(edge.getLink());
					if (pos == null){
						pos = endObj.getPosition(edge.getLink().getReverse()).getReverse();
					}
					edges.add(LinkEdge.createToEnd(edge.getLink(), pos.getDistance()));
					return LinkPath.create(edges);
				} else {
					edges.add(edge);
				}
			}

		}else throw new IllegalArgumentException("Invalid index of trip");
		return null;
	}

	private static final long serialVersionUID = 1L;
}
