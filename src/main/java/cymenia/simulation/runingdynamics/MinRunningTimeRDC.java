/*
 * Produces the fastest course a train can run along a path under its speed limits.
 * `getMovingSections` cuts the path's edges into sections ending at trip elements with non-zero
 * dwell. `buildCourse` builds a minimum-running-time profile for each section, ending at
 * standstill, and joins them with dwell points taken from the timetable. Disturbances set through
 * `setDisturbaces` are stored in a field for subclasses to read.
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
import cymenia.simulation.runingdynamics.sections.BehaviorSection;
import cymenia.simulation.runingdynamics.sections.CharacteristicSection;
import cymenia.simulation.runingdynamics.sections.DiscretePoint;
import cymenia.simulation.runingdynamics.sections.MovingSection;
import cymenia.timetable.dto.TripSection;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * IRunningDynamicCalculatorの最短時分モデルを実現するクラス.<br>
 * パスには制約駅が含まれる.<br>
 */
public class MinRunningTimeRDC implements IRunningDynamicCalculator {

	protected TrainDefinition trainDef;
	protected TripSection tripSection;

	/**
	 * Keyed by disturbance type, then by trip element index; stays null until `setDisturbaces` is
	 * called.
	 */
	protected Map<DisturbanceType, Map<Integer, Disturbance>> disturbanceMap;

	public MinRunningTimeRDC(TrainDefinition trainDef, TripSection tripSection) {
		this.trainDef = trainDef;
		this.tripSection = tripSection;
	}

	@Override
	public void setDisturbaces(Map<DisturbanceType, Map<Integer, Disturbance>> map) {
		disturbanceMap = map;
	}

	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex, Duration delay) {

		List<DiscretePoint> points = new ArrayList<>();
		List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);

		int currentNextOPIndex = nextOPIndex;
		// One dwell point goes between each pair of consecutive sections.
		int count = movingSections.size() - 1;

		// 初期地点のポイントを追加
		points.add(new DiscretePoint(Length.fromMeter(0), initialStatus.getVelocity(), Duration.fromTotalSecond(0)));

		Velocity vInitial = Velocity.copy(initialStatus.getVelocity());
		for (MovingSection movingSection : movingSections) {

			// 着初速を0km/hとして扱う.

			// パスの速度制限で最短時分走行
			List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(
					vInitial, Velocity.fromKilometerPerHour(0));

			for (CharacteristicSection cs : characteristicSections) {
				for (BehaviorSection bs : cs.getBehaviorSections()) {
					for (DiscretePoint point : bs.getPoints()) {
						// Zero-distance points are dropped so boundaries between sections do not
						// repeat the preceding end point.
						if (point.getDistance().getMeter() > 0.0) {
							points.add(point);
						}
					}
				}
			}

			if (count > 0) {
				// 停車時間の追加
				for (int i = currentNextOPIndex; i < tripSection.getTripElements().size(); i++) {
					// Scans forward from the current index to the first element with non-zero
					// dwell, skipping pass-through elements, and emits one standstill point
					// carrying that dwell.
					Duration dwellTime = tripSection.getTripElements().get(i).getDwellTimespan();
					if (!dwellTime.isZero()) {
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
								Duration.fromTotalMilliSecond(dwellTime.getTotalMilliSecond())));
						currentNextOPIndex = i + 1;
						count--;
						break;
					}
				}
			}

			// Sections after the first start at 0 km/h because each ends with a stop.
			vInitial = Velocity.fromKilometerPerHour(0);
		}

		return new Course(points, validPath, initialStatus);
	}

	/**
	 * Points are located with `findFirstPosition` from the train's head position. When
	 * `nextOPIndex` is past the last element, no point is tracked and the whole path becomes one
	 * section.
	 */
	protected List<MovingSection> getMovingSections(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex) {

		List<MovingSection> movingSections = new ArrayList<>();

		int currentOPIndex = nextOPIndex;
		InfrastructureObject currentOP = null;
		RelativePosition opPosition = null;
		Duration dwellTime = Duration.fromTotalSecond(0);
		if (currentOPIndex < tripSection.getTripElements().size()) {
			currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
			opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
			dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
		}

		List<LinkEdge> edges = new ArrayList<>();
		for (LinkEdge edge : validPath.getEdges()) {

			boolean isOPIncluded = false;
			if (opPosition != null) {
				isOPIncluded = isInclude(edge, opPosition);
			}

			// opPositionを含んでおり、駅の場合はここで区間をクローズ
			if (isOPIncluded && !dwellTime.isZero()) {
				// The edge is split at the stopping point: the first half closes the current
				// section and the second half opens the next one.
				edges.add(LinkEdge.create(edge.getLink(), edge.getStartPosition().getDistance(),
						opPosition.getDistance()));
				movingSections.add(MovingSection.getInstance(edges, trainDef));

				// 現edgeにおけるOPPositionより後半部分についてセット
				edges = new ArrayList<>();
				edges.add(LinkEdge.create(edge.getLink(), opPosition.getDistance(), edge.getEndPosition().getDistance()));
				// When the stopping point is the trip's last element, the sections are returned at
				// once, so edges beyond it are not included.
				if (currentOPIndex < tripSection.getTripElements().size() - 1) {
					currentOPIndex++;
					currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
					opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
					dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
				} else {
					// the trip ends at its last operational point
					return movingSections;
				}
			} else {
				edges.add(edge);
				// A pass-through point does not split the section; the search only advances to the
				// next element.
				if (isOPIncluded) {
					if (currentOPIndex < tripSection.getTripElements().size() - 1) {
						currentOPIndex++;
						currentOP = tripSection.getTripElements().get(currentOPIndex).getOperationalPoint();
						opPosition = validPath.findFirstPosition(currentOP, initialStatus.getHeadPosition());
						dwellTime = tripSection.getTripElements().get(currentOPIndex).getDwellTimespan();
					} else {
						// Past the last element, no further point is searched for and the
						// remaining edges join the final section.
						opPosition = null;
						dwellTime = Duration.fromTotalMilliSecond(0);
					}
				}
			}
		}

		// 最後の区間をセット
		movingSections.add(MovingSection.getInstance(edges, trainDef));
		// The final section holds whatever edges remain after the last split and may hold none.
		return movingSections;
	}

	/**
	 * Bounds are inclusive, so a position exactly at an edge's start or end counts as inside that
	 * edge.
	 */
	private boolean isInclude(LinkEdge edge, RelativePosition position) {
		if (position != null && edge.getLink().equals(position.getLink())
				&& edge.getStartPosition().compareTo(position) <= 0
				&& edge.getEndPosition().compareTo(position) >= 0) {
			return true;
		}
		return false;
	}
}
