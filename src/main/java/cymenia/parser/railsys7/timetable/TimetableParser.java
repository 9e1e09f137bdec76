/*
 * Turns the trains read by TimetableReader into trips over an infrastructure network and stores
 * the valid ones. parse() first caches the network's stations by name and, for each station, its
 * operational points by track id. Each train then becomes one trip with one section whose elements
 * follow station routes linked by searched connecting paths. Trips whose conversion fails or whose
 * paths do not join up are dropped. A distribution set before parse() shifts each train by a
 * random extension.
 */
package cymenia.parser.railsys7.timetable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.path.dto.IEdge;
import cymenia.infrastructure.path.dto.LinkEdge;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.StationPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.rollingstock.dto.TrainDefinition;
import cymenia.rollingstock.service.IRollingStockServiceUtility;
import cymenia.timetable.dto.Trip;
import cymenia.timetable.dto.TripElement;
import cymenia.timetable.dto.TripSection;
import cymenia.timetable.service.ITimetableServiceUtility;
import cymenia.units.Length;
import cymenia.util.random.DistributionDefinition;

public class TimetableParser {
	public static TimetableParser getInstance(Path timetablePath, ITimetableServiceUtility timetableServiceUtility, IInfrastructureServiceUtility serviceUtility, IRollingStockServiceUtility rollingStockServiceUtility, Network network){
		return new TimetableParser(timetablePath, timetableServiceUtility, serviceUtility, rollingStockServiceUtility, network);
	}
	
	private TimetableParser(Path timetablePath, ITimetableServiceUtility timetableServiceUtility, IInfrastructureServiceUtility infraServiceUtility, IRollingStockServiceUtility rollingStockServiceUtility, Network network) {
		this.timetablePath = timetablePath;
		this.timetableServiceUtility = timetableServiceUtility;
		this.infraServiceUtility = infraServiceUtility;
		this.rollingStockServiceUtility = rollingStockServiceUtility;
		this.network = network;
		this.stationMap = new HashMap<>();
		this.objectMap = new HashMap<>();
	}

	public void parse(){		
		Collection<Station> stations = infraServiceUtility.getNetworkService().findStationsByNetwork(network);

		for (Station station : stations){
			stationMap.put(station.getName(), station);
			objectMap.put(station.getName(), buildObjectMap(station));
		}
		
		TimetableReader reader = TimetableReader.getInstance(timetablePath);
		reader.read(infraServiceUtility, network);

		for (TrainInfo trainInfo : reader.getTrainInfo().values()){
			Trip trip = null;
			// One value is drawn per train, and only the extended copy is converted.
			if (extensionDist != null){
				TrainInfo trainInfoExt = TrainInfo.createWithExtension(trainInfo, extensionDist.getNextRandom());
				trip = convertToTrip(trainInfoExt);
			}
			else{
				trip = convertToTrip(trainInfo);
			}

			
			// Trips that failed to convert (null) and trips with broken paths are skipped without
			// any message.
			if (isValid(trip)){
				timetableServiceUtility.getTimetableService().storeTrip(trip);
			}
		}
	}
	
	public void setExtensionDistribution(DistributionDefinition dist){
		this.extensionDist = dist;
	}
	
	private boolean isValid(Trip trip){
		if (trip == null){
			return false;
		}
		else{
			if (trip.getTripSections().size() == 0){
				return false;
			}
			
			for (TripSection section : trip.getTripSections()){
				if (!isValid(section)){
					return false;
				}
			}
		}
		return true;
	}
	
	private boolean isValid(TripSection section){
		List<TripElement> course = section.getTripElements();
		RelativePosition lastReferencePointEndPosition = null;
		for (TripElement element : course){
			LinkPath path = element.getPath();
			// The first element has no predecessor, so its start and its inner edges are not
			// checked here. Each later path must start exactly where the previous path ended.
			if (lastReferencePointEndPosition != null){
				if (!lastReferencePointEndPosition.equals(path.getStartPosition())){
					return false;
				}

				RelativePosition lastEdgeEndPosition = null;
				for (IEdge edge : path.getEdges()){
					if (lastEdgeEndPosition != null){
						// Consecutive edges join when the end equals the next start, either
						// directly or reversed.
						if (!lastEdgeEndPosition.equals(edge.getStartPosition()) && !lastEdgeEndPosition.getReverse().equals(edge.getStartPosition())){
							// accepted only if the previous edge ends at its link's end and the next edge starts at the neighbouring link's start
							if (lastEdgeEndPosition.getLink().getEndPort().getNeighbour().equals(edge.getStartPosition().getLink().getStartPort()) && 
									lastEdgeEndPosition.getDistance().equals(lastEdgeEndPosition.getLink().getGeometry().getLength()) && 
									edge.getStartPosition().getDistance().equals(Length.fromMeter(0.0))){
									
							}
							else{
								return false;
							}
						}
					}

					lastEdgeEndPosition = edge.getEndPosition();
				}
			}
			lastReferencePointEndPosition = path.getEndPosition();
		}
		
		return true;
	}

	private Trip convertToTrip(TrainInfo trainInfo){
		Trip trip = Trip.createTrip(trainInfo.getNumber(), trainInfo.getPattern());
		
		TripSection section = buildTripSection(trainInfo);
		
		if (section != null){
			trip.addTripSection(section);
		}
		else{
			return null;
		}

		return trip;
	}
	
	private TripSection buildTripSection(TrainInfo trainInfo){
		// With no train definition for the type code, the whole trip is dropped.
		TrainDefinition trainDef = rollingStockServiceUtility.getRollingStockService().findTrainDefinitionByCode(trainInfo.getTrainTypeNumber());
		
		if (trainDef == null){
			return null;
		}
		
		TripSection section = TripSection.createTripSection(trainDef);
		
		LinkPath lastPath = null;
		
		for (EntryInfo entry : trainInfo.getEntries()){
			String stationId = entry.getStationId();
			String stationRouteId = entry.getStationRouteId();
			
			StationPath stationRoute = infraServiceUtility.getNetworkService().findStationRouteByName(stationMap.get(stationId), stationRouteId);
			if (stationRoute == null){
				return null;
			}
			LinkPath stationRoutePath = stationRoute.getPath();
			
			LinkPath path = null;
			if (lastPath != null){
				// For later stops the path runs from the previous end to this route's start, then
				// the route is appended, so every element's path ends at its route's end.
				path = findPath(lastPath.getEndPosition(), stationRoutePath.getStartPosition());
				if (path == null){
					return null;
				}
				path.append(stationRoutePath);
			}
			else{
				path = stationRoutePath;
			}
			
			// The stop is found by station name, then by track id, in the maps built at the start
			// of parse().
			TripElement element = TripElement.create(objectMap.get(entry.getStationId()).get(entry.getTrackId()), 
													 entry.getDepartureTime(), 
													 entry.getStoppingTimespan(),
													 path);
			
			section.appendToCourse(element);
			lastPath = path;
		}
		
		return section;
	}
	
	/**
	 * Follows the first link starting at each reached port until the element of the end position is reached.
	 * Returns null if the chain of links ends, or comes back to a port it reached, before that.
	 */
	private LinkPath findPath(RelativePosition startPos, RelativePosition endPos){
		List<LinkEdge> edges = new ArrayList<>();
		
		if (!startPos.getLink().equals(endPos.getLink())){
			edges.add(LinkEdge.createFromStart(startPos.getLink(), startPos.getDistance()));

			// Example: start on link A, whose end port's neighbour lies in element E1. If E1 is
			// not the end element, the first link L1 leaving that port is added, and the walk
			// moves to L1's end neighbour; once that lies in the end element, the closing edge is
			// added.
			Port currentPort = startPos.getLink().getEndPort().getNeighbour();
			Set<Port> reachedPorts = new HashSet<>();
			
			// add returns false for a port already reached, so a closed chain ends the loop and
			// yields null instead of looping forever.
			while (currentPort != null && reachedPorts.add(currentPort)){
				if (currentPort.getInfrastructureElement().equals(endPos.getInfrastructureElement())){
					edges.add(LinkEdge.createToEnd(endPos.getLink(), endPos.getDistance()));
					return LinkPath.create(edges);
				}

				// Only the first link leaving the port is taken, so other branches of an element
				// are never tried.
				Link link = currentPort.getInfrastructureElement().getLinksStartFrom(currentPort).get(0);
				
				edges.add(LinkEdge.create(link));
				currentPort = link.getEndPort().getNeighbour();
			}
			
			return null;
		}
		else{
			// Start and end share a link, so one edge between the two distances is enough.
			edges.add(LinkEdge.create(startPos.getLink(), startPos.getDistance(), endPos.getDistance()));
		}
		
		return LinkPath.create(edges);
	}

	private Map<String, IOperationalPoint> buildObjectMap(Station station){
		Map<String, IOperationalPoint> map = new HashMap<>();
		
		for (InfrastructureElement element : infraServiceUtility.getInfrastructureElementService().findElementsByStation(station)){
			for (IOperationalPoint point : infraServiceUtility.getOperationalPointService().findOperationalPointsByElement(element)){
				// If two points in a station share a track id, the later one overwrites the
				// earlier.
				map.put(point.getTrackId(), point);
			}
		}
		
		return map;
	}
	
	private Path timetablePath;
	
	private ITimetableServiceUtility timetableServiceUtility;
	private IInfrastructureServiceUtility infraServiceUtility;
	private IRollingStockServiceUtility rollingStockServiceUtility;
	private Network network;
	private Map<String, Station> stationMap;
	/**
	 * Maps station name to track id to operational point.
	 */
	private Map<String, Map<String, IOperationalPoint>> objectMap;
	/**
	 * While null, train times stay unchanged.
	 */
	private DistributionDefinition extensionDist = null;
}
