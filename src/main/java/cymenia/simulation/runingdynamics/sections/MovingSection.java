package cymenia.simulation.runingdynamics.sections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffort;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.dto.VehicleDefinition;
import cymenia.units.Duration;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * {@code MovingSection} is a stretch of edges at whose end the train must run
 * at a given final velocity, for example stand at the next stop.
 * <p>
 * The run is calculated on a grid of steps of at most {@value #STEP_METER} m:
 * <ul>
 * <li>The speed limit of an edge is the lower of the link's and the train's
 * maximum velocity; the limit of a grid point is the lower limit of its two
 * neighbouring steps (the head's position counts). Links without a maximum
 * velocity only limit by the train's.</li>
 * <li>A braking curve with the train's braking deceleration is calculated
 * backward from the final velocity, so that the train brakes in time before a
 * lower limit and before the end.</li>
 * <li>Forward, step by step (explicit integration): the train accelerates with
 * the acceleration at the velocity of the step's start, held constant over the
 * step: the lower of the train's maximum acceleration and (tractive effort -
 * running resistance) / mass. It does not exceed the limit, and brakes on the
 * braking curve. Tractive effort: the sum of the curves of the powered
 * vehicles, linear between the given points (km/h, kN). Running resistance:
 * c1 + c2 v + c3 v^2 per mille of the train's weight, with v in km/h. There is
 * no gradient.</li>
 * <li>Inside a step, the square of the velocity is piecewise linear in the
 * distance (constant acceleration, cruising, constant braking), so the
 * step's duration is exact for this model: 2 ds / (v1 + v2) on each linear
 * piece.</li>
 * </ul>
 */
public class MovingSection {

	/**
	 * Create a moving section.
	 * 
	 * @param edges
	 *            edges of the section, in order
	 * @param trainDefinition
	 *            definition of the train
	 * @return the moving section
	 */
	public static MovingSection getInstance(List<LinkEdge> edges, TrainDefinition trainDefinition) {
		return new MovingSection(edges, trainDefinition);
	}

	/**
	 * @return edges of the section, in order
	 */
	public List<LinkEdge> getEdges() {
		return Collections.unmodifiableList(edges);
	}

	/**
	 * Calculate the fastest run.
	 * 
	 * @param vInitial
	 *            velocity at the start
	 * @param vFinal
	 *            velocity at the end
	 * @return the characteristic sections of the run; empty if the section has
	 *         no length
	 */
	public List<CharacteristicSection> buildCharacteristicsSectionsWithMinRunningTime(Velocity vInitial,
			Velocity vFinal) {
		return buildCharacteristicSections(vInitial.getMeterPerSecond(), vFinal.getMeterPerSecond(),
				Double.POSITIVE_INFINITY);
	}

	/**
	 * Calculate a run that takes the minimum running time plus the given
	 * additional running time, by lowering the highest velocity (a lower
	 * velocity needs less energy). The cruising velocity is searched by
	 * bisection down to {@value #MIN_CRUISING_VELOCITY} m/s; the run arrives no
	 * later than aimed at.
	 * 
	 * @param vInitial
	 *            velocity at the start
	 * @param vFinal
	 *            velocity at the end
	 * @param additionalRunningTime
	 *            running time to add to the minimum running time
	 * @return the characteristic sections of the run; empty if the section has
	 *         no length
	 */
	public List<CharacteristicSection> buildCharacteristicsSectionsWithReserve(Velocity vInitial, Velocity vFinal,
			Duration additionalRunningTime) {
		double v0 = vInitial.getMeterPerSecond();
		double v1 = vFinal.getMeterPerSecond();
		List<CharacteristicSection> fastest = buildCharacteristicSections(v0, v1, Double.POSITIVE_INFINITY);
		if (additionalRunningTime.getTotalMilliSecond() <= 0) {
			return fastest;
		}
		double targetSeconds = getSeconds(fastest) + additionalRunningTime.getTotalSecond();
		double low = MIN_CRUISING_VELOCITY;
		double high = 0;
		for (double[] section : getLimitSections(Double.POSITIVE_INFINITY)) {
			high = Math.max(high, section[1]);
		}
		for (int i = 0; i < 40 && high - low >= 0.01; i++) {
			double cap = (low + high) / 2;
			if (getSeconds(buildCharacteristicSections(v0, v1, cap)) > targetSeconds) {
				low = cap;
			} else {
				high = cap;
			}
		}
		return buildCharacteristicSections(v0, v1, high);
	}

	/**
	 * Stretches of constant speed limit: {length in m, limit in m/s}.
	 */
	private List<double[]> getLimitSections(double cap) {
		List<double[]> sections = new ArrayList<>();
		for (LinkEdge edge : edges) {
			double length = edge.getLength().getMeter();
			if (length <= 0) {
				continue;
			}
			double limit = edge.getLink().getGeometry().getMaxVelocity().getMeterPerSecond();
			if (limit <= 0) {
				limit = vTrain;
			}
			limit = Math.min(Math.min(limit, vTrain), cap);
			if (!sections.isEmpty() && sections.get(sections.size() - 1)[1] == limit) {
				sections.get(sections.size() - 1)[0] += length;
			} else {
				sections.add(new double[] { length, limit });
			}
		}
		return sections;
	}

	private List<CharacteristicSection> buildCharacteristicSections(double vInitial, double vFinal, double cap) {
		List<double[]> sections = getLimitSections(cap);
		List<CharacteristicSection> result = new ArrayList<>();
		if (sections.isEmpty()) {
			return result;
		}

		// the grid: step lengths, their limits and characteristic sections
		List<double[]> steps = new ArrayList<>(); // {length, limit, section index}
		for (int i = 0; i < sections.size(); i++) {
			int count = Math.max(1, (int) Math.ceil(sections.get(i)[0] / STEP_METER - 1e-9));
			for (int k = 0; k < count; k++) {
				steps.add(new double[] { sections.get(i)[0] / count, sections.get(i)[1], i });
			}
			result.add(new CharacteristicSection());
		}
		int n = steps.size();

		// braking curve backward from the end: the highest velocity at each grid point
		double[] vBrake = new double[n + 1];
		vBrake[n] = Math.min(vFinal, steps.get(n - 1)[1]);
		for (int j = n - 1; j >= 0; j--) {
			double limit = j > 0 ? Math.min(steps.get(j - 1)[1], steps.get(j)[1]) : steps.get(j)[1];
			vBrake[j] = Math.min(limit, Math.sqrt(vBrake[j + 1] * vBrake[j + 1] + 2 * braking * steps.get(j)[0]));
		}

		// forward, step by step
		double v = vInitial;
		for (int j = 0; j < n; j++) {
			double ds = steps.get(j)[0];
			double limit = steps.get(j)[1];
			double endCap = vBrake[j + 1];
			double a = getAcceleration(v);
			double v2;
			int kind;
			if (v < Math.min(limit, Math.sqrt(endCap * endCap + 2 * braking * ds)) && a > 0) {
				kind = ACCELERATE;
				v2 = Math.min(Math.sqrt(v * v + 2 * a * ds), endCap);
			} else if (v <= limit) {
				kind = HOLD;
				v2 = v < endCap ? v : Math.max(endCap, Math.sqrt(Math.max(0, v * v - 2 * braking * ds)));
			} else {
				kind = OVERSPEED;
				v2 = Math.max(endCap, Math.sqrt(Math.max(0, v * v - 2 * braking * ds)));
			}
			double seconds = getStepSeconds(ds, v, v2, a, limit, kind);

			BehaviorSection.Behavior behavior = v2 > v + 1e-9 ? BehaviorSection.Behavior.ACCELERATION
					: (v2 < v - 1e-9 ? BehaviorSection.Behavior.BRAKING : BehaviorSection.Behavior.CRUISING);
			result.get((int) steps.get(j)[2]).addPoint(behavior, new DiscretePoint(Length.fromMeter(ds),
					Velocity.fromMeterPerSecond(v2), Duration.fromTotalSecond(seconds)));
			v = v2;
		}
		return result;
	}

	/**
	 * Duration of a step in s. The square of the velocity over the distance s in
	 * the step is min(F(s), v2^2 + 2 b (ds - s)), the lower of the driving
	 * curve F and the braking curve to the end velocity v2, where F is
	 * min(v^2 + 2 a s, limit^2) when accelerating, v^2 when holding the
	 * velocity, and max(v^2 - 2 b s, limit^2) when braking down to the limit.
	 * All are lines in s or their minimum and maximum, so the step is cut at
	 * their crossings, and each piece takes 2 ds / (v1 + v2).
	 */
	private double getStepSeconds(double ds, double v, double v2, double a, double limit, int kind) {
		double[][] lines = { { v * v, 2 * a }, { limit * limit, 0 }, { v * v, 0 }, { v * v, -2 * braking },
				{ v2 * v2 + 2 * braking * ds, -2 * braking } };
		List<Double> cuts = new ArrayList<>();
		cuts.add(0.0);
		cuts.add(ds);
		for (int i = 0; i < lines.length; i++) {
			for (int k = i + 1; k < lines.length; k++) {
				if (lines[i][1] != lines[k][1]) {
					double s = (lines[k][0] - lines[i][0]) / (lines[i][1] - lines[k][1]);
					if (s > 0 && s < ds) {
						cuts.add(s);
					}
				}
			}
		}
		Collections.sort(cuts);

		double seconds = 0;
		for (int i = 0; i + 1 < cuts.size(); i++) {
			double u1 = Math.sqrt(getVelocitySquare(cuts.get(i), ds, v, v2, a, limit, kind));
			double u2 = Math.sqrt(getVelocitySquare(cuts.get(i + 1), ds, v, v2, a, limit, kind));
			if (u1 + u2 > 0) {
				seconds += 2 * (cuts.get(i + 1) - cuts.get(i)) / (u1 + u2);
			}
		}
		return seconds;
	}

	private double getVelocitySquare(double s, double ds, double v, double v2, double a, double limit, int kind) {
		double drive;
		if (kind == ACCELERATE) {
			drive = Math.min(v * v + 2 * a * s, limit * limit);
		} else if (kind == HOLD) {
			drive = v * v;
		} else {
			drive = Math.max(v * v - 2 * braking * s, limit * limit);
		}
		return Math.max(0, Math.min(drive, v2 * v2 + 2 * braking * (ds - s)));
	}

	/**
	 * Acceleration in m/s^2 at the velocity v in m/s.
	 */
	private double getAcceleration(double v) {
		if (tractiveEfforts.isEmpty()) {
			return Double.isInfinite(maxAcceleration) ? DEFAULT_ACCELERATION : maxAcceleration;
		}
		double kmh = v * 3.6;
		double force = 0;
		for (List<TractiveEffort> curve : tractiveEfforts) {
			force += 1000 * getTractiveForce(curve, kmh);
		}
		double resistance = 0;
		if (resistanceCoefficient != null) {
			resistance = (resistanceCoefficient.getC1() + resistanceCoefficient.getC2() * kmh
					+ resistanceCoefficient.getC3() * kmh * kmh) / 1000 * mass * GRAVITY;
		}
		double a = Math.min(maxAcceleration, (force - resistance) / mass);
		if (a <= 0 && v <= 0) {
			a = Math.min(maxAcceleration, MIN_STARTING_ACCELERATION);
		}
		return a;
	}

	/**
	 * Tractive effort of a curve in kN at the velocity in km/h: linear inside a
	 * piece, the first piece's start force below it, the last piece's end force
	 * above it.
	 */
	private static double getTractiveForce(List<TractiveEffort> curve, double kmh) {
		for (TractiveEffort piece : curve) {
			double startV = piece.getStartV().getKilometerPerHour();
			double endV = piece.getEndV().getKilometerPerHour();
			if (kmh <= endV) {
				double f = endV > startV ? Math.max(0, (kmh - startV) / (endV - startV)) : 1;
				return piece.getStartF().getKilonewton()
						+ f * (piece.getEndF().getKilonewton() - piece.getStartF().getKilonewton());
			}
		}
		return curve.get(curve.size() - 1).getEndF().getKilonewton();
	}

	private static double getSeconds(List<CharacteristicSection> sections) {
		double seconds = 0;
		for (CharacteristicSection section : sections) {
			for (BehaviorSection behaviorSection : section.getBehaviorSections()) {
				for (DiscretePoint point : behaviorSection.getPoints()) {
					seconds += point.getDuration().getTotalSecond();
				}
			}
		}
		return seconds;
	}

	private MovingSection(List<LinkEdge> edges, TrainDefinition trainDefinition) {
		this.edges = new ArrayList<>(edges);
		this.vTrain = trainDefinition.getMaxVelocity().getMeterPerSecond();
		this.mass = trainDefinition.getTotalMass().getKilogram();
		if (trainDefinition.getMaxAcceleration() != null
				&& trainDefinition.getMaxAcceleration().getMeterPerSquareSecond() > 0) {
			this.maxAcceleration = trainDefinition.getMaxAcceleration().getMeterPerSquareSecond();
		}
		if (trainDefinition.getMaxDeacceleration() != null
				&& trainDefinition.getMaxDeacceleration().getMeterPerSquareSecond() != 0) {
			this.braking = Math.abs(trainDefinition.getMaxDeacceleration().getMeterPerSquareSecond());
		}
		for (VehicleDefinition vehicle : trainDefinition.generateVehicleDefinitions()) {
			if (vehicle.hasTractive() && vehicle.getTractiveEfforts() != null
					&& !vehicle.getTractiveEfforts().isEmpty()) {
				tractiveEfforts.add(vehicle.getTractiveEfforts());
			}
			if (resistanceCoefficient == null) {
				resistanceCoefficient = vehicle.getResistanceCoefficient();
			}
		}
	}

	/** Length of a step at most, in m. */
	private static final double STEP_METER = 10.0;
	/** Gravitational acceleration in m/s^2. */
	private static final double GRAVITY = 9.81;
	/** Braking deceleration of a train without one, in m/s^2. */
	private static final double DEFAULT_BRAKING = 0.5;
	/** Acceleration of a train without tractive effort and maximum acceleration, in m/s^2. */
	private static final double DEFAULT_ACCELERATION = 0.5;
	/** Acceleration at standstill of a train whose resistance is above its tractive effort, in m/s^2. */
	private static final double MIN_STARTING_ACCELERATION = 0.1;
	/** Lowest cruising velocity of a run with reserve, in m/s. */
	private static final double MIN_CRUISING_VELOCITY = 1.0;

	private static final int ACCELERATE = 0;
	private static final int HOLD = 1;
	private static final int OVERSPEED = 2;

	private List<LinkEdge> edges;
	private double vTrain;
	private double mass;
	private double maxAcceleration = Double.POSITIVE_INFINITY;
	private double braking = DEFAULT_BRAKING;
	private List<List<TractiveEffort>> tractiveEfforts = new ArrayList<>();
	private ResistanceCoefficient resistanceCoefficient;
}
