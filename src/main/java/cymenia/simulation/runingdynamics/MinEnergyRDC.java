/*
 * Plans an energy-saving course along a path by stretching each minimum-running-time run with the
 * timetable slack. The constructor fills `reserves` once per trip element, each as scheduled
 * running time minus simulated minimum running time. `buildCourse` then cuts the path at stopping
 * points and computes a minimum-time profile for each section. Where a share of reserve and
 * running-time disturbance applies, it rebuilds that section with the extra time. Dwell points,
 * including dwell disturbances, are inserted between sections.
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
import cymenia.simulation.disturbances.DisturbanceGenerator;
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
 * ミニマムエネルギーモデルを実装するクラス.<br>
 * 最小消費エネルギーを目指す車両運動を計算する.<br>
 * 出発遅延を考慮しない.
 */
public class MinEnergyRDC extends MinRunningTimeRDC {
	/**
	 * Indexed by trip element: entry i is the slack for the leg from element i-1 to i, never
	 * negative; entry 0 is always zero.
	 */
	private Duration[] reserves;

	public MinEnergyRDC(TrainDefinition trainDef, TripSection tripSection) {
		super(trainDef, tripSection);
		// Must run after the superclass constructor, because the minimum-time runs it simulates
		// read `tripSection` and `trainDef`.
		initReserves();
	}

	@Override
	public Course buildCourse(TrainDynamics initialStatus, LinkPath validPath, int nextOPIndex,
			Duration depatureDelay) {
		// The passed delay is replaced by zero, so the delay term in
		// `calculateAddtionalRunningTime` subtracts nothing.
		depatureDelay = Duration.fromTotalSecond(0);

		List<DiscretePoint> points = new ArrayList<>();
		List<MovingSection> movingSections = getMovingSections(initialStatus, validPath, nextOPIndex);

		int currentNextOPIndex = nextOPIndex;
		// With n sections there are n-1 stops between them, so at most n-1 dwell points are
		// inserted.
		int count = movingSections.size() - 1;

		// 初期地点のポイントを追加
		points.add(new DiscretePoint(Length.fromMeter(0), initialStatus.getVelocity(), Duration.fromTotalSecond(0)));

		Velocity vInitial = Velocity.copy(initialStatus.getVelocity());
		for (MovingSection movingSection : movingSections) {
			// 着初速を0km/hとして扱う.

			// スケジュールに従うように
			List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(
					vInitial, Velocity.fromKilometerPerHour(0));

			// The minimum-time profile is kept unless a trip element remains to measure against
			// and the computed extra time is positive.
			if (currentNextOPIndex <= tripSection.getTripElements().size() - 1) {
				Duration additionalRunningTime = calculateAddtionalRunningTime(currentNextOPIndex, depatureDelay,
						movingSection.getEdges());
				if (additionalRunningTime.getTotalMilliSecond() > 0) {
					characteristicSections = movingSection.buildCharacteristicsSectionsWithReserve(vInitial,
							Velocity.fromKilometerPerHour(0), additionalRunningTime);
				}
			}

			for (CharacteristicSection cs : characteristicSections) {
				for (BehaviorSection bs : cs.getBehaviorSections()) {
					for (DiscretePoint point : bs.getPoints()) {
						// Points at distance zero are skipped so section boundaries are not
						// duplicated; the start point added earlier already covers the origin.
						if (point.getDistance().getMeter() > 0) {
							points.add(point);
						}
					}
				}
			}

			if (count > 0) {
				// 停車時間の追加
				for (int i = currentNextOPIndex; i < tripSection.getTripElements().size(); i++) {
					// Dwell comes from the disturbance generator rather than the raw timetable, so
					// dwell disturbances lengthen the stop.
					Duration dwellTime = DisturbanceGenerator.getDwellTimeWithDisturbances(i, tripSection,
							disturbanceMap);
					if (!dwellTime.isZero()) {
						points.add(new DiscretePoint(Length.fromMeter(0), Velocity.fromMeterPerSecond(0),
								dwellTime));
						currentNextOPIndex = i + 1;
						count--;
						break;
					}
				}
			}

			// Every section after the first starts from a stop.
			vInitial = Velocity.fromKilometerPerHour(0);
		}

		return new Course(points, validPath, initialStatus);
	}

	/**
	 * 追加時分を計算して返す.
	 *
	 * @param currentNextOPIndex 次の駅の停車時間の前に指定する.
	 */
	private Duration calculateAddtionalRunningTime(int currentNextOPIndex, Duration depatureDelay,
			List<LinkEdge> edges) {
		// Walks the section's edges, measuring distance up to each operational point it reaches.
		// Each reached leg gets reserve and disturbance prorated by the fraction of that leg
		// inside the section. It keeps going past pass-through points and stops at the first
		// stopping point.
		double disturbanceMS = 0;
		double reserveMS = 0;
		double delayMS = 0;

		int opIndex = currentNextOPIndex;
		InfrastructureObject op = tripSection.getTripElements().get(opIndex).getOperationalPoint();
		double meter = 0;
		double lastOPMeter = 0;
		for (LinkEdge edge : edges) {
			RelativePosition pos = op.getPosition(edge.getLink());
			// The target point is not on this link, so the whole edge length counts toward the
			// distance.
			if (pos == null) {
				meter += edge.getLength().getMeter();
				continue;
			}

			meter += pos.getDistance().getMeter() - edge.getStartPosition().getDistance().getMeter();

			// 駅間のオペポの中継は既に処理済みなので、予備時分と外乱だけ考慮する
			if (opIndex > 0) {
				double untilOPMeter = meter - lastOPMeter;
				// Example: 500 m of a 2000 m leg lies in this section, so the factor is 0.25 and a
				// 40 s reserve contributes 10 s.
				double factor = untilOPMeter / tripSection.getNextPathStartFrom(opIndex - 1).getLength().getMeter();
				reserveMS += reserves[opIndex].getTotalMilliSecond() * factor;
				// 外乱
				disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
			}
			lastOPMeter = meter;

			// Adds the rest of the edge beyond the point, so the distance keeps counting if the
			// walk continues.
			meter += edge.getEndPosition().getDistance().getMeter() - pos.getDistance().getMeter();

			opIndex++;

			// 通過駅の場合は次のOPへ進む
			if (opIndex <= tripSection.getTripElements().size() - 1) {
				// The point just reached has zero dwell, so the train passes it and the next
				// element becomes the target.
				if (tripSection.getTripElements().get(opIndex - 1).getDwellTimespan().isZero()) {
					op = tripSection.getTripElements().get(opIndex).getOperationalPoint();
					continue;
				}
			}
			break;
		}

		// Prorates the distance after the last reached point against the following leg, e.g. when
		// the section ends between points.
		if (opIndex > 0 && opIndex <= tripSection.getTripElements().size() - 1) {
			double untilOPMeter = meter - lastOPMeter;
			double factor = untilOPMeter / tripSection.getNextPathStartFrom(opIndex - 1).getLength().getMeter();
			reserveMS += reserves[opIndex].getTotalMilliSecond() * factor;
			// 外乱
			disturbanceMS += getDisturbanceMilliseconds(opIndex - 1) * factor;
		}

		// 遅延
		if (depatureDelay != null) {
			delayMS = depatureDelay.getTotalMilliSecond();
		}

		// A negative sum is clamped to zero, which leaves the minimum-time profile in place.
		if (disturbanceMS + reserveMS - delayMS > 0) {
			return Duration.fromTotalMilliSecond(disturbanceMS + reserveMS - delayMS);
		}
		return Duration.fromTotalMilliSecond(0);
	}

	/**
	 * Returns the running-time extension keyed by the leg's start index, or 0 when the map, the
	 * type entry or the index entry is absent.
	 */
	private double getDisturbanceMilliseconds(int startOPIndex) {
		if (disturbanceMap != null) {
			Map<Integer, Disturbance> disturbancesForRunningTimeExtension = disturbanceMap
					.get(DisturbanceType.RUNNINGTIME_EXTENSION);
			if (disturbancesForRunningTimeExtension != null) {
				Disturbance disturbance = disturbancesForRunningTimeExtension.get(startOPIndex);
				if (disturbance != null) {
					return disturbance.getDuration().getTotalMilliSecond();
				}
			}
		}
		return 0;
	}

	/**
	 * ミニマム走行時分をもとに予備時分を計算する.
	 */
	private void initReserves() {
		reserves = new Duration[tripSection.getTripElements().size()];

		// Loop starts at 1 because each reserve needs a preceding departure.
		reserves[0] = Duration.fromTotalMilliSecond(0); // 0駅までのパスは存在しない
		for (int i = 1; i < tripSection.getTripElements().size(); i++) {
			Duration minRunningTime = calculationMinRunningTime(i);

			// スケジュール走行時分
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriverTime()
					.getDifference(tripSection.getTripElements().get(i - 1).getDepartureTime());

			// 予備時分 = スケジュール走行時分 - ミニマム走行時分
			Duration reserveTime = Duration.fromTotalMilliSecond(
					scheduledRunningTime.getTotalMilliSecond() - minRunningTime.getTotalMilliSecond());

			// マイナスのものしか作れない場合は、予備時分0で作る
			if (reserveTime.getTotalMilliSecond() < 0) {
				// A schedule tighter than the minimum running time gets zero reserve instead of a
				// negative one.
				reserves[i] = Duration.fromTotalMilliSecond(0);
			} else {
				reserves[i] = reserveTime;
			}
		}
	}

	/**
	 * 指定されたOPIndexから一つ前のOPまでの区間に対して、ミニマム時分での最高速走行の時分を計算する.
	 */
	private Duration calculationMinRunningTime(int i) {
		// Simulates only the leg from element i-1 to i, starting at i-1's departure time with its
		// target speed.
		LinkPath path = tripSection.getNextPathStartFrom(i - 1);

		// 前のOPでの目標速度を初速として区間を取り扱う.
		TrainDynamics initialStatus = new TrainDynamics(tripSection.getTripElements().get(i - 1).getDepartureTime(),
				path.getStartPosition(), getTargetVelocityAtStop(i - 1));

		List<MovingSection> movingSections = getMovingSections(initialStatus, path, i);

		double minMS = 0;
		// Every section uses the same start and end speeds, taken from the leg's endpoints.
		for (MovingSection movingSection : movingSections) {
			List<CharacteristicSection> characteristicSections = movingSection.buildCharacteristicsSectionsWithMinRunningTime(
					initialStatus.getVelocity(), getTargetVelocityAtStop(i));

			for (CharacteristicSection cs : characteristicSections) {
				for (BehaviorSection bs : cs.getBehaviorSections()) {
					for (DiscretePoint point : bs.getPoints()) {
						// Durations of every point in every behaviour section are summed into the
						// leg total.
						minMS += point.getDuration().getTotalMilliSecond();
					}
				}
			}
		}

		return Duration.fromTotalMilliSecond(minMS);
	}

	/**
	 * 指定されたOPIndexにおいて、停車することになっている駅では０を返し、通過駅であれば、前の駅との所要時分を考慮して求める.
	 */
	private Velocity getTargetVelocityAtStop(int i) {
		// The first element is treated as a standing start.
		if (i == 0) {
			return Velocity.fromKilometerPerHour(0);
		}

		LinkPath path = tripSection.getNextPathStartFrom(i - 1);

		// 停車することになっている場合はdwllTimespanがNoZeroになる
		if (tripSection.getTripElements().get(i).getDwellTimespan().isZero()) {
			// スケジュールに従うように
			Duration scheduledRunningTime = tripSection.getTripElements().get(i).getArriverTime()
					.getDifference(tripSection.getTripElements().get(i - 1).getDepartureTime());
			// Average scheduled speed, e.g. 3000 m in 120 s gives 25 m/s.
			Velocity targetVelocity = Velocity
					.fromMeterPerSecond(path.getLength().getMeter() / scheduledRunningTime.getTotalSecond());

			// i番目の駅まで近い区間の上限速度が、targetVelocityより小さい場合は、上限速度をセットする.
			for (int j = path.getEdges().size() - 1; j >= 0; j--) {
				// Uses the last edge with positive length before point i; the cap is the lower of
				// the link limit and train maximum, e.g. min(20, 30) = 20 m/s replaces 25 m/s.
				if (path.getEdges().get(j).getLength().getMeter() > 0) {
					Velocity maxVelocity = Velocity.fromMeterPerSecond(Math.min(
							path.getEdges().get(j).getLink().getGeometry().getMaxVelocity().getMeterPerSecond(),
							trainDef.getMaxVelocity().getMeterPerSecond()));

					if (maxVelocity.getMeterPerSecond() < targetVelocity.getMeterPerSecond()) {
						targetVelocity = maxVelocity;
					}
					break;
				}
			}

			return targetVelocity;
		} else {
			return Velocity.fromKilometerPerHour(0);
		}
	}
}
