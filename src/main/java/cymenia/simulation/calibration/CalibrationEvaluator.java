/*
 * Scores simulated train delays against target delay loggers for calibration. The constructor
 * groups the trips of the given trains by train class group, then turns the target loggers into
 * per-group, per-station arrival and departure statistics. Each later run is reduced the same way
 * and compared station by station to give a cost. log() stores each run's loggers, disturbances
 * and cost under a timestamp and writes CSV lines, while calculateCostsForOperationalSimulation()
 * can also score a run without storing it.
 */
package cymenia.simulation.calibration;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import cymenia.infrastructure.dto.Station;
import cymenia.simulation.disturbances.DisturbanceDefinition;
import cymenia.simulation.logs.DelayLogger;
import cymenia.simulation.train.AbstractTrainSimulator;
import cymenia.simulation.train.TrainClassGroup;
import cymenia.timetable.dto.Trip;
import cymenia.units.Duration;
import cymenia.util.LoggerUtility;
import cymenia.util.random.DistributionDefinition;

public class CalibrationEvaluator
{
	/**
	 * Groups the trips of the given trains by train class group and builds the target attributes
	 */
	public CalibrationEvaluator(DelayLogger[] target, List<AbstractTrainSimulator> trainList)
	{
		// Field initializers run before this body, so trainClassGroupMap already exists here. It
		// must be filled before buildAttributeMap, which reads only the trips held in it.
		for (AbstractTrainSimulator train : trainList)
		{
			TrainClassGroup trainClassGroup = TrainClassGroup.getTrainClassGroup(train.getTrainDefinition().getTrainClass());
			List<Trip> tripList = trainClassGroupMap.get(trainClassGroup);
			if (tripList == null)
			{
				tripList = new ArrayList<Trip>();
				trainClassGroupMap.put(trainClassGroup, tripList);
			}
			tripList.add(train.getTripSection().getTrip());
		}
		
		// The targets are built once and kept, so every later cost is measured against the same
		// reference.
		arriveTargetAttributes = buildAttributeMap(target, 1);
		departureTargetAttributes = buildAttributeMap(target, 2);
		
		logDelays(arriveTargetAttributes, departureTargetAttributes);
	}
	
	/**
	 * The three maps are LinkedHashMaps, so entries keep the order in which runs were logged. A
	 * second call with an equal Date replaces that run's entries.
	 */
	public double log(Date time, DelayLogger[] delayLoggers, List<DisturbanceDefinition> disturbanceDefs)
	{
		delayLoggerMap.put(time, delayLoggers);
		disturbanceDefinitionMap.put(time, disturbanceDefs);
		
		double cost = calculateCostsForOperationalSimulation(delayLoggers, true);
		costMap.put(time, cost);
		
		// write cost and disturbances to the log
		logCostAndDisturbances(time, disturbanceDefs, cost);
		
		return cost;
	}
	
	public double calculateCostsForOperationalSimulation(DelayLogger[] currentDelayLoggers, boolean isLog)
	{
		// Both maps are built from the same trips as the targets, so matching group and station
		// keys can be compared directly.
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveDelayAttributes =
			buildAttributeMap(currentDelayLoggers, 1);
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureDelayAttributes =
			buildAttributeMap(currentDelayLoggers, 2);
		
		double cost = 0;
		cost += calculateCost(arriveDelayAttributes, arriveTargetAttributes);
		cost += calculateCost(departureDelayAttributes, departureTargetAttributes);
		
		if (isLog)
			logDelays(arriveDelayAttributes, departureDelayAttributes);
		
		return cost;
	}
	
	private void logCostAndDisturbances(Date time, List<DisturbanceDefinition> disturbanceDefs, double cost)
	{
		// Writes one semicolon-separated line: time;cost; and then, for each definition,
		// type;group name or empty;probability;each distribution parameter;.
		StringBuffer sb = new StringBuffer();
		sb.append(time.toString());
		sb.append(";");
		sb.append(cost);
		sb.append(";");
		for (DisturbanceDefinition def : disturbanceDefs)
		{
			sb.append(def.getType());
			sb.append(";");
			// no group: the definition is for all train classes
			sb.append(def.getTrainClassGroup() == null ? "" : def.getTrainClassGroup().getName());
			sb.append(";");
			sb.append(def.getDistributionDef().getProbability());
			sb.append(";");
			for (double para : def.getDistributionDef().getParameters())
			{
				sb.append(para);
				sb.append(";");
			}
		}
		System.out.println();
		System.out.println(sb.toString());
		System.out.println();
		LOGGER_CSV_Cost_Disturbance.info(sb.toString());
	}
	
	/**
	 * Writes one CSV line with a block per group: name_arrive;mean seconds;probability;count; and
	 * then the same fields for departure. A group with no departure totals gets three empty
	 * fields. Group order follows HashMap iteration and is not fixed.
	 */
	private void logDelays(Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveDelayAttributes,
						   Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureDelayAttributes)
	{
		Map<TrainClassGroup, StatisticAttribute> totalArriveDelays = getTotalStatisticAttributes(arriveDelayAttributes);
		Map<TrainClassGroup, StatisticAttribute> totalDepartureDelays = getTotalStatisticAttributes(departureDelayAttributes);
		
		StringBuffer sb = new StringBuffer();
		for (TrainClassGroup group : totalArriveDelays.keySet())
		{
			StatisticAttribute arrive = totalArriveDelays.get(group);
			StatisticAttribute departure = totalDepartureDelays.get(group);
			
			sb.append(group.getName()); sb.append("_arrive;"); sb.append(arrive.getMean().getTotalSecond()); sb.append(";");
			sb.append(arrive.getProbability()); sb.append(";"); sb.append(arrive.getCount()); sb.append(";");
			sb.append(group.getName()); sb.append("_departure;"); 
			if (departure != null)
			{
				sb.append(departure.getMean().getTotalSecond()); sb.append(";");
				sb.append(departure.getProbability()); sb.append(";"); sb.append(departure.getCount()); sb.append(";");
			}
			else
				sb.append(";;;");		
		}
		LOGGER_CSV_Delay.info(sb.toString());
	}
	
	public double getCost(Date time)
	{
		// A time never passed to log() gives null here, and unboxing it throws
		// NullPointerException.
		return costMap.get(time).doubleValue();
	}
	
	
	// Building Attributes ================================================================================================
	
	/**
	 * 
	 * @param delayLoggers
	 * @param delayType: 1 for arrival; 2 for departure
	 * @return
	 */
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> buildAttributeMap(DelayLogger[] delayLoggers, int delayType)
	{
		// Statistics from every logger are pooled. For example, two simulation runs with three
		// trips of one group calling at a station add six delays to that station's attribute. A
		// group's station map is created even if none of its trips has logged delays.
		Map<TrainClassGroup, Map<Station, StatisticAttribute>> map = new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
		for (DelayLogger logger : delayLoggers)
		{
			// Null loggers are skipped, so a partly filled array is accepted.
			if (logger != null)
			{
				for (Map.Entry<TrainClassGroup, List<Trip>> entry : trainClassGroupMap.entrySet())
				{
					Map<Station, StatisticAttribute> mapForTrainClassGroup = map.get(entry.getKey());
					if (mapForTrainClassGroup == null)
					{
						mapForTrainClassGroup = new HashMap<Station, StatisticAttribute>();
						map.put(entry.getKey(), mapForTrainClassGroup);
					}
					
					for (Trip trip : entry.getValue())
					{
						// A trip with no recorded delays of this type returns null and adds
						// nothing.
						Duration[] durations = logger.getDelays(trip.getNumber(), delayType);
						if (durations != null)
						{
							for (int i = 0; i < durations.length; i++)
							{
								// Delay i is taken to belong to trip element i of the first trip
								// section, so the delay array and the element list must line up by
								// index.
								Station station = trip.getTripSections().get(0).getTripElements().get(i)
												 	  .getOperationalPoint().getElement().getStation();
								StatisticAttribute attribute = mapForTrainClassGroup.get(station);
								if (attribute == null)
								{
									// The first delay at a station creates the attribute; later
									// delays are added to it.
									attribute = new StatisticAttribute(durations[i]);
									mapForTrainClassGroup.put(station, attribute);
								}
								else {
									attribute.addDelay(durations[i]);
								}
							}
						}
					}
				}
			}
		}
		return map;
	}
	
	private double calculateCost(Map<TrainClassGroup, Map<Station, StatisticAttribute>> map,
								Map<TrainClassGroup, Map<Station, StatisticAttribute>> targetMap)
	{
		double cost = 0;
		double count = 0;
		for (TrainClassGroup trainClassGroup : map.keySet())
		{
			for (Station station : map.get(trainClassGroup).keySet())
			{
				StatisticAttribute attribute = map.get(trainClassGroup).get(station);
				// Groups are taken from the simulated map, so the target map must contain every
				// such group.
				StatisticAttribute refAttribute = targetMap.get(trainClassGroup).get(station);
				// a station without target delays has nothing to compare with
				if (refAttribute == null)
					continue;
				// Each compared station adds two terms: the squared difference in delay
				// probability, and the squared mean difference in seconds capped at
				// maxDisturbanceInSecond/2 and divided by that cap. If the cap were 300 s, a 60 s
				// gap would add 0.04 and a 900 s gap 1.0.
				cost += Math.pow((attribute.getProbability()-refAttribute.getProbability()), 2);
				double differenceInSecond = Math.abs(attribute.getMean().getTotalSecond() - refAttribute.getMean().getTotalSecond() );
				if (differenceInSecond > (DistributionDefinition.maxDisturbanceInSecond/2.0))
					differenceInSecond = DistributionDefinition.maxDisturbanceInSecond/2.0;
				cost += Math.pow((differenceInSecond/(DistributionDefinition.maxDisturbanceInSecond/2.0)), 2);
				count++;
			}
		}
		// The sum is halved and averaged over the compared stations. When probabilities lie in
		// 0..1, each station adds at most 2, so the result stays within 0..1.
		return 0.5 * cost / count;
	}
	
	private Map<TrainClassGroup, StatisticAttribute> getTotalStatisticAttributes(
											Map<TrainClassGroup, Map<Station, StatisticAttribute>> delayAttributes)
	{
		Map<TrainClassGroup, StatisticAttribute> result = new HashMap<TrainClassGroup, StatisticAttribute>();
		for (Map.Entry<TrainClassGroup, Map<Station, StatisticAttribute>> entry : delayAttributes.entrySet())
		{
			int count = 0;
			double delayCount = 0;
			double delayInSeconds = 0;
			
			for (StatisticAttribute attribute : entry.getValue().values())
			{
				count += attribute.getCount();
				// Each station's values are weighted by its count. For example, counts 4 and 6,
				// probabilities 0.5 and 0.0, and means 60 s and 0 s give count 10, delayCount 2
				// and 240 seconds. delayCount is truncated to int when it is passed on.
				delayCount += attribute.getProbability() * attribute.getCount();
				delayInSeconds += attribute.getMean().getTotalSecond() * attribute.getCount();
			}
			
			result.put(entry.getKey(), new StatisticAttribute(Duration.fromTotalSecond(delayInSeconds),
																(int) delayCount,
																count));
		}
		return result;
	}
	
	/**
	 * Attributes
	 */
	private Map<Date, DelayLogger[]> delayLoggerMap = new LinkedHashMap<Date, DelayLogger[]>();
	/**
	 * Disturbance definitions used for each logged run, keyed by the same time as delayLoggerMap.
	 */
	private Map<Date, List<DisturbanceDefinition>> disturbanceDefinitionMap = new LinkedHashMap<Date, List<DisturbanceDefinition>>();
	private Map<Date, Double> costMap = new LinkedHashMap<Date, Double>();

	/**
	 * Trips per train class group. It is filled only by the constructor and decides which trips
	 * every attribute map covers.
	 */
	private Map<TrainClassGroup, List<Trip>> trainClassGroupMap = new HashMap<TrainClassGroup, List<Trip>>();
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> arriveTargetAttributes
				= new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
	private Map<TrainClassGroup, Map<Station, StatisticAttribute>> departureTargetAttributes
				= new HashMap<TrainClassGroup, Map<Station, StatisticAttribute>>();
	
	// Logger ===========================================================================================
	private static final Logger LOGGER_CSV_Delay = LoggerUtility.getLogger("Calibration_CSV_Delay", true);
	private static final Logger LOGGER_CSV_Cost_Disturbance = LoggerUtility.getLogger("Calibration_CSV_Cost_Disturbance", true);

}
