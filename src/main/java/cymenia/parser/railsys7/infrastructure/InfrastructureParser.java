/*
 * Reads the infrastructure XML file with a StAX event reader into an RSLData, then builds the
 * model from that data in a fixed order: network, lines and stations, then tracks and junctions
 * whose ports are joined node by node, then object placement on tracks. Those steps feed
 * InfrastructureObjectParser and BlockParser, which share the same RSLData and element map, and
 * finally the station routes, whose paths PathSearchUtility finds along the listed nodes. The
 * parser keeps its state in fields (rslData, stationMap, elementMap, network), so parse must run
 * before getNetwork returns anything but null.
 */
package cymenia.parser.railsys7.infrastructure;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.atp.ATPSystem;
import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.element.geometry.dto.SimpleGeometry;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.path.dto.StationPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.parser.railsys7.infrastructure.info.BlockInfo;
import cymenia.parser.railsys7.infrastructure.info.IObjectInfo;
import cymenia.parser.railsys7.infrastructure.info.NodeInfo;
import cymenia.parser.railsys7.infrastructure.info.OperationalPointInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackVacancyDetectorInfo;
import cymenia.units.Coordinate;
import cymenia.units.Length;
import cymenia.units.Velocity;

/**
 * Reads the infrastructure file <code>dat/infrastructure.rsl</code> of an infrastructure folder and builds the
 * network: lines and stations, tracks and junctions joined port to port, signals and other objects, one route per
 * block and the station routes.
 */
public class InfrastructureParser {

	public static InfrastructureParser getInstance(Path infrastructurePath, IInfrastructureServiceUtility serviceUtility) {
		return new InfrastructureParser(infrastructurePath, serviceUtility);
	}

	private InfrastructureParser(Path infrastructurePath, IInfrastructureServiceUtility serviceUtility) {
		this.infrastructurePath = infrastructurePath;
		this.serviceUtility = serviceUtility;
	}

	/**
	 * Each call starts a fresh RSLData, while stationMap and elementMap keep the entries of any
	 * earlier call. Stations must exist before tracks, which look them up by station id, and the
	 * tracks must be built before the station routes, which read trackInfo.getTrack() and the port
	 * map.
	 */
	public void parse() {
		rslData = new RSLData();
		read(infrastructurePath.resolve("dat").resolve("infrastructure.rsl"));

		createNetwork();
		createElements();
		placeObjects();

		// the objects first: the blocks begin and end at their signals
		new InfrastructureObjectParser(serviceUtility, rslData).parse();
		new BlockParser(serviceUtility, rslData).parse(elementMap);

		createStationRoutes();
	}

	/**
	 * Null until parse has run.
	 */
	public Network getNetwork() {
		return network;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Reading
	// ////////////////////////////////////////////////////////////////////////

	private void read(Path inFile) {
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// do not resolve external entities from infrastructure files
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		// Only start elements are read, and each is handled by its name alone, so the nesting of
		// the file does not matter; end elements and text are skipped. The stream is closed by
		// try-with-resources, also when reading fails.
		try (InputStream in = Files.newInputStream(inFile)) {
			XMLEventReader eventReader = inputFactory.createXMLEventReader(in);
			while (eventReader.hasNext()) {
				XMLEvent event = eventReader.nextEvent();
				if (event.isStartElement()) {
					readElement(event.asStartElement());
				}
			}
		} catch (IOException | XMLStreamException e) {
			// Only I/O and XML errors are wrapped; a malformed number from parseDouble or an
			// unknown ATP name from valueOf is thrown as it is.
			throw new IllegalArgumentException("Cannot read the infrastructure file " + inFile, e);
		}
	}

	private void readElement(StartElement inElement) {
		String localPart = inElement.getName().getLocalPart();
		// Read for every element, and null where the element has no such attribute.
		String nodeId = getAttribute(inElement, "nodeID");
		String refNodeId = getAttribute(inElement, "refNodeID");

		switch (localPart) {
		case "network":
			rslData.setNetworkName(getAttribute(inElement, "name"));
			break;
		case "line":
			rslData.getLineIds().add(getAttribute(inElement, "lineID"));
			break;
		case "station":
			rslData.getStationIds().add(getAttribute(inElement, "stationID"));
			break;
		case "node":
			// getNode creates the NodeInfo on first use, so a node element may come before or
			// after the junctions and objects that name it.
			getNode(getAttribute(inElement, "id")).setCoordinate(Coordinate.create(
					Double.parseDouble(getAttribute(inElement, "x")), Double.parseDouble(getAttribute(inElement, "y"))));
			break;
		case "track":
			String trackId = getAttribute(inElement, "id");
			// Tracks are keyed by id, so a later track with the same id replaces the earlier one.
			rslData.getTrackMap().put(trackId, new TrackInfo(trackId, getAttribute(inElement, "stationID"),
					getAttribute(inElement, "startNodeID"), getAttribute(inElement, "endNodeID"),
					Length.fromMeter(Double.parseDouble(getAttribute(inElement, "length"))),
					Velocity.fromKilometerPerHour(Double.parseDouble(getAttribute(inElement, "speed")))));
			break;
		case "turnout":
		case "crossing":
		case "singleSlip":
		case "doubleSlip":
			// A turnout has three port nodes; the other three junction kinds get a fourth. A
			// missing port attribute leaves a null entry in the list.
			List<String> portNodeIds = Arrays.asList(getAttribute(inElement, "port1NodeID"),
					getAttribute(inElement, "port2NodeID"), getAttribute(inElement, "port3NodeID"));
			if (!localPart.equals("turnout")) {
				portNodeIds = Arrays.asList(portNodeIds.get(0), portNodeIds.get(1), portNodeIds.get(2),
						getAttribute(inElement, "port4NodeID"));
			}
			// The junction is stored on the node named by nodeID, not by id.
			getNode(nodeId).setJunction(localPart, getAttribute(inElement, "stationID"),
					Velocity.fromKilometerPerHour(Double.parseDouble(getAttribute(inElement, "speed"))), portNodeIds);
			break;
		case "signal":
			SignalInfo signalInfo = new SignalInfo(nodeId, refNodeId, getAttribute(inElement, "type"),
					getAttribute(inElement, "name"), getAttribute(inElement, "trackID"));
			// Both maps are keyed by node id, so a second signal on the same node replaces the
			// first.
			if (signalInfo.getType().equals("distantSignal")) {
				rslData.getDistantSignalMap().put(nodeId, signalInfo);
			} else {
				rslData.getSignalMap().put(nodeId, signalInfo);
			}
			break;
		case "operationalPoint":
			rslData.getOperationalPointMap().put(nodeId, new OperationalPointInfo(nodeId, refNodeId,
					getAttribute(inElement, "type"), getAttribute(inElement, "trackID")));
			break;
		case "trackVacancyDetector":
			rslData.getTrackVacancyDetectorMap().put(nodeId, new TrackVacancyDetectorInfo(nodeId, refNodeId));
			break;
		case "stationBorder":
			rslData.getStationBorderMap().put(nodeId, new StationBorderInfo(nodeId, refNodeId));
			break;
		case "block":
			rslData.getBlockList().add(new BlockInfo(getNodeIds(inElement), getAttribute(inElement, "preSignalNodeID"),
					ATPSystem.valueOf(getAttribute(inElement, "atp"))));
			break;
		case "stationRoute":
			// LinkedHashMap keeps stations and their routes in file order; a repeated route name
			// within one station replaces the earlier node list.
			rslData.getStationRouteMap().computeIfAbsent(getAttribute(inElement, "stationID"), k -> new LinkedHashMap<>())
					.put(getAttribute(inElement, "name"), getNodeIds(inElement));
			break;
		default:
			break;
		}
	}

	private NodeInfo getNode(String inNodeId) {
		return rslData.getNodeMap().computeIfAbsent(inNodeId, NodeInfo::new);
	}

	private static List<String> getNodeIds(StartElement inElement) {
		// Trims and splits on runs of whitespace: " A  B C " gives [A, B, C]. A missing nodeIDs
		// attribute throws a NullPointerException here.
		return Arrays.asList(getAttribute(inElement, "nodeIDs").trim().split("\\s+"));
	}

	private static String getAttribute(StartElement inElement, String inName) {
		Attribute attribute = inElement.getAttributeByName(new QName(inName));
		// Looks up the attribute without a namespace, so a namespaced attribute of the same local
		// name is not found.
		return attribute == null ? null : attribute.getValue();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Building
	// ////////////////////////////////////////////////////////////////////////

	private void createNetwork() {
		// The stored network and stations returned by the service are kept, so lines and stations
		// refer to the network as stored.
		network = serviceUtility.getNetworkService().storeNetwork(Network.create(rslData.getNetworkName()));
		for (String lineId : rslData.getLineIds()) {
			serviceUtility.getNetworkService().storeLine(Line.create(lineId, network));
		}
		for (String stationId : rslData.getStationIds()) {
			stationMap.put(stationId, serviceUtility.getNetworkService().storeStation(Station.create(stationId, network)));
		}
	}

	private void createElements() {
		for (TrackInfo trackInfo : rslData.getTrackMap().values()) {
			// An unknown station id gives a null station here, since stationMap.get returns null.
			Track track = InfrastructureElement.createTrack(null, trackInfo.getId(), null,
					stationMap.get(trackInfo.getStationId()));
			setGeometry(track, trackInfo.getLength(), trackInfo.getSpeed());
			// A node that was never declared has a NodeInfo from getNode but no coordinate, so the
			// track gets a null coordinate at that end.
			track.setCoordinateAtLink12(Arrays.asList(getNode(trackInfo.getStartNodeId()).getCoordinate(),
					getNode(trackInfo.getEndNodeId()).getCoordinate()));
			// By the rule of storeElement, port 1 of the track lies at the start node and port 2
			// at the end node.
			storeElement(track, Arrays.asList(trackInfo.getStartNodeId(), trackInfo.getEndNodeId()));
			trackInfo.setTrack(track);
		}

		// Junctions are built after all tracks, so each node lists its track ports before its
		// junction ports.
		for (NodeInfo nodeInfo : rslData.getNodeMap().values()) {
			if (nodeInfo.getJunctionType() != null) {
				InfrastructureElement junction = createJunction(nodeInfo);
				// junction links have no length: objects at a junction port sit at the junction's node
				setGeometry(junction, Length.fromMeter(0), nodeInfo.getSpeed());
				junction.setCentreCoordinate(nodeInfo.getCoordinate());
				// Every port number of the junction must be within its port node list: three
				// entries for a turnout, four for the others.
				storeElement(junction, nodeInfo.getPortNodeIds());
			}
		}

		// the two ports at a node are joined; a node with one port is an open end
		for (NodeInfo nodeInfo : rslData.getNodeMap().values()) {
			// Nodes with three or more ports are left unjoined, like open ends with one port.
			if (nodeInfo.getPorts().size() == 2) {
				Iterator<Port> ports = nodeInfo.getPorts().iterator();
				ports.next().setNeighbour(ports.next());
			}
		}
	}

	/**
	 * Any junction type other than the three named ones becomes a turnout; readElement only sets
	 * the four known types.
	 */
	private InfrastructureElement createJunction(NodeInfo inNodeInfo) {
		Station station = stationMap.get(inNodeInfo.getStationId());
		switch (inNodeInfo.getJunctionType()) {
		case "crossing":
			return InfrastructureElement.createCrossing(null, inNodeInfo.getId(), null, station);
		case "singleSlip":
			return InfrastructureElement.createSingleSlip(null, inNodeInfo.getId(), null, station);
		case "doubleSlip":
			return InfrastructureElement.createDoubleSlip(null, inNodeInfo.getId(), null, station);
		default:
			return InfrastructureElement.createTurnout(null, inNodeInfo.getId(), null, station);
		}
	}

	/**
	 * Every link gets the same geometry: a 500 m track has 500 m on its link from port 1 to 2 and
	 * on its link from 2 to 1.
	 */
	private void setGeometry(InfrastructureElement inElement, Length inLength, Velocity inSpeed) {
		for (Link link : inElement.getLinks()) {
			link.setGeometry(SimpleGeometry.create(inLength, inSpeed));
		}
	}

	/**
	 * Stores the element and puts its ports at their nodes; port i lies at node i - 1 of the list.
	 */
	private void storeElement(InfrastructureElement inElement, List<String> inPortNodeIds) {
		serviceUtility.getInfrastructureElementService().storeElement(inElement);
		elementMap.put(inElement.getName(), inElement);

		for (Port port : inElement.getPorts()) {
			// Port numbers start at 1, so port 3 of a turnout lies at index 2 of the node list.
			String nodeId = inPortNodeIds.get(port.getNumber() - 1);
			port.setCoordinate(getNode(nodeId).getCoordinate());
			// The port map lets PathSearchUtility check which listed node each link ends at.
			rslData.getPortMap().put(port, nodeId);
			getNode(nodeId).addPort(port);
		}
	}

	/**
	 * Places every object on the track between its node and its reference node. An object whose reference node is a
	 * junction keeps no track: the object parser places it at the junction's port.
	 */
	private void placeObjects() {
		placeObjects(rslData.getDistantSignalMap().values());
		placeObjects(rslData.getSignalMap().values());
		placeObjects(rslData.getOperationalPointMap().values());
		placeObjects(rslData.getTrackVacancyDetectorMap().values());
		placeObjects(rslData.getStationBorderMap().values());
	}

	private void placeObjects(Iterable<? extends IObjectInfo> inObjectInfos) {
		// An object on B with reference A, on track T from A to B of 500 m, gets T at 500 m, not
		// reversed; on A with reference B it gets T at 0 m, reversed. Every track is scanned for
		// every object.
		for (IObjectInfo objectInfo : inObjectInfos) {
			for (TrackInfo trackInfo : rslData.getTrackMap().values()) {
				if (trackInfo.getEndNodeId().equals(objectInfo.getId())
						&& trackInfo.getStartNodeId().equals(objectInfo.getRefNodeId())) {
					objectInfo.setPlacement(trackInfo, trackInfo.getLength(), false);
				} else if (trackInfo.getStartNodeId().equals(objectInfo.getId())
						&& trackInfo.getEndNodeId().equals(objectInfo.getRefNodeId())) {
					objectInfo.setPlacement(trackInfo, Length.fromMeter(0), true);
				}
			}

			NodeInfo refNode = rslData.getNodeMap().get(objectInfo.getRefNodeId());
			// Only a warning is printed; parsing goes on, and the object keeps no track.
			if (objectInfo.getTrackInfo() == null && (refNode == null || !refNode.getPortNodeIds().contains(objectInfo.getId()))) {
				System.err.println("The object at node " + objectInfo.getId() + " lies neither on a track to node "
						+ objectInfo.getRefNodeId() + " nor at a port of a junction " + objectInfo.getRefNodeId() + ".");
			}
		}
	}

	private void createStationRoutes() {
		// Built here because it needs the port map filled by storeElement.
		PathSearchUtility pathSearchUtility = new PathSearchUtility(rslData, elementMap);

		for (Map.Entry<String, Map<String, List<String>>> stationEntry : rslData.getStationRouteMap().entrySet()) {
			Station station = stationMap.get(stationEntry.getKey());

			for (Map.Entry<String, List<String>> routeEntry : stationEntry.getValue().entrySet()) {
				List<String> nodeIds = routeEntry.getValue();
				// Each route needs at least two nodes, and its first and last node pairs must be
				// joined by tracks; otherwise the link is null and the route cannot be built.
				Link firstLink = findTrackLink(nodeIds.get(0), nodeIds.get(1));
				Link lastLink = findTrackLink(nodeIds.get(nodeIds.size() - 2), nodeIds.get(nodeIds.size() - 1));

				// The path runs from the start of the first track link to the full length of the
				// last one.
				LinkPath path = pathSearchUtility.parsePath(RelativePosition.Create(firstLink, Length.fromMeter(0)),
						RelativePosition.Create(lastLink, lastLink.getGeometry().getLength()), nodeIds);
				// A route whose nodes cannot be followed is reported and skipped, and the others
				// are still stored.
				if (path == null) {
					System.err.println("The station route " + routeEntry.getKey() + " of station " + stationEntry.getKey()
							+ " does not follow its nodes.");
					continue;
				}
				serviceUtility.getNetworkService().storeStationRoute(StationPath.create(routeEntry.getKey(), station, path));
			}
		}
	}

	/**
	 * @return the link of the track between the two nodes, in the direction from the first to the second
	 */
	private Link findTrackLink(String inFromNodeId, String inToNodeId) {
		// The first matching track wins; the link runs from port 1 to 2 when the track starts at
		// the from node, else from 2 to 1. Null if no track joins the nodes.
		for (TrackInfo trackInfo : rslData.getTrackMap().values()) {
			if (trackInfo.getStartNodeId().equals(inFromNodeId) && trackInfo.getEndNodeId().equals(inToNodeId)) {
				return trackInfo.getTrack().findLink(1, 2);
			}
			if (trackInfo.getStartNodeId().equals(inToNodeId) && trackInfo.getEndNodeId().equals(inFromNodeId)) {
				return trackInfo.getTrack().findLink(2, 1);
			}
		}
		return null;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////////////
	private Path infrastructurePath;
	private IInfrastructureServiceUtility serviceUtility;
	private RSLData rslData;
	private Network network;
	/**
	 * Station id to the station returned by the network service.
	 */
	private Map<String, Station> stationMap = new HashMap<>();
	/**
	 * Element name to element, filled by storeElement and passed to BlockParser and
	 * PathSearchUtility.
	 */
	private Map<String, InfrastructureElement> elementMap = new HashMap<>();
}
