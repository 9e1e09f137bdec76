/*
 * Keeps networks, stations, lines, station borders and station routes in memory, in hash maps
 * keyed by integer ids, with stations and lines nested under their network's id and borders and
 * routes nested under their station's id. Each store method first gives an object that has no id a
 * new one from ServiceUtility.generateId, then files it under that id. Removing a network, station
 * or line reports each removed object to ServiceUtility.onRemove. createRouteNodes groups
 * connected non-track elements by a breadth-first walk over port neighbours.
 */
package cymenia.infrastructure.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.mesoscopic.RouteNode;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.StationPath;

/**
 * All maps are plain HashMaps with no locking, so concurrent callers must serialise access
 * themselves.
 */
public class NetworkService implements INetworkService {

    // ////////////////////////////////////////////////////////////////////////
    // Class NetworkService constructor
    // ////////////////////////////////////////////////////////////////////////

    NetworkService(ServiceUtility inServiceUtility) {
        // The utility supplies fresh ids and receives removal notices; these two calls are all
        // this class asks of it.
        serviceUtility = inServiceUtility;
    }


    // ////////////////////////////////////////////////////////////////////////
    // Implementation of INetworkService
    // ////////////////////////////////////////////////////////////////////////

    public Collection<Network> allNetworks() {
        // Returns a read-only live view of the network map, so networks stored or removed later
        // show up in a collection already handed out, and iterating it while storing throws
        // ConcurrentModificationException.
        return Collections.unmodifiableCollection(networkMap.values());
    }
    
    public Collection<Station> allStations(Network inNetwork) {
        Map<Integer, Station> stationMap = this.stationMap.get(inNetwork.getId());
        if (stationMap != null) {
            return Collections.unmodifiableCollection(stationMap.values());
        }
        // A network with no station map, because it was never stored or was removed, yields a
        // fresh, empty, modifiable list not linked to the service, unlike the read-only view
        // above; allLines and the find methods behave the same way.
        return new ArrayList<Station>();
    }
    
    public Collection<Line> allLines(Network inNetwork) {
        Map<Integer, Line> lineMap = this.lineMap.get(inNetwork.getId());
        if (lineMap != null) {
            return Collections.unmodifiableCollection(lineMap.values());
        }
        return new ArrayList<Line>();
    }

    public Network storeNetwork(Network inNetwork) {
        if (inNetwork.getId() == null) {
            // Only an object without an id gets a new one, so storing the same network again keeps
            // its id and just replaces the map entry.
            inNetwork.setPersistedId(serviceUtility.generateId());
        }
        networkMap.put(inNetwork.getId(), inNetwork);
        // Empty station and line maps are created only when absent, so re-storing a network, or
        // storing it after stations were already filed under its id, keeps those stations and
        // lines.
        if (!stationMap.containsKey(inNetwork.getId())) {
            stationMap.put(inNetwork.getId(), new HashMap<Integer, Station>());
        }
        if (!lineMap.containsKey(inNetwork.getId())) {
            lineMap.put(inNetwork.getId(), new HashMap<Integer, Line>());
        }
        return inNetwork;
    }
    
    public void removeNetwork(Network inNetwork) {
        networkMap.remove(inNetwork.getId());
        cascadeDelete(inNetwork);
    }
    
    /**
     * Calls onRemove for every station and every line of the network, then drops both nested maps.
     */
    private void cascadeDelete(Network inNetwork) {
        Map<Integer, Station> stationMap = this.stationMap.get(inNetwork.getId());
        if (stationMap != null) {
            for (Station station: stationMap.values()) {
                serviceUtility.onRemove(station);
            }
        }
        this.stationMap.remove(inNetwork.getId());
        Map<Integer, Line> lineMap = this.lineMap.get(inNetwork.getId());
        if (lineMap != null) {
            for (Line line: lineMap.values()) {
                serviceUtility.onRemove(line);
            }
        }
        this.lineMap.remove(inNetwork.getId());
    }
    
    public Station storeStation(Station inStation) {
        if (inStation.getId() == null) {
            inStation.setPersistedId(serviceUtility.generateId());
        }
        // The station is filed under its network's id even when that network was never stored, and
        // a later storeNetwork for that id keeps this map; getNetwork() must not be null.
        Integer networkId = inStation.getNetwork().getId();
        Map<Integer, Station> stationMap = this.stationMap.get(networkId);
        if (stationMap == null) {
            stationMap = new HashMap<Integer, Station>();
            this.stationMap.put(networkId, stationMap);
        }
        stationMap.put(inStation.getId(), inStation);
        return inStation;
    }
    
    public void removeStation(Station inStation) {
        Map<Integer, Station> stationMap = this.stationMap.get(inStation.getNetwork().getId());
        if (stationMap != null) {
            stationMap.remove(inStation.getId());
        }
        // onRemove runs even when the station was not in any map, so removing an unknown station
        // still notifies the utility.
        serviceUtility.onRemove(inStation);
    }

    public Line storeLine(Line inLine) {
        if (inLine.getId() == null) {
            inLine.setPersistedId(serviceUtility.generateId());
        }
        // Same filing scheme as storeStation: lines are keyed by their own id inside a per-network
        // map created on demand.
        Integer networkId = inLine.getNetwork().getId();
        Map<Integer, Line> lineMap = this.lineMap.get(networkId);
        if (lineMap == null) {
            lineMap = new HashMap<Integer, Line>();
            this.lineMap.put(networkId, lineMap);
        }
        lineMap.put(inLine.getId(), inLine);
        return inLine;
    }
    
    public void removeLine(Line inLine) {
        Map<Integer, Line> lineMap = this.lineMap.get(inLine.getNetwork().getId());
        if (lineMap != null) {
            lineMap.remove(inLine.getId());
        }
        serviceUtility.onRemove(inLine);
    }
    
    public Collection<Station> findStationsByNetwork(Network inNetwork) {
        Map<Integer, Station> stationMap = this.stationMap.get(inNetwork.getId());
        if (stationMap != null) {
            return Collections.unmodifiableCollection(stationMap.values());
        }
        // findStationsByNetwork returns exactly what allStations returns, since both read the same
        // nested map.
        return new ArrayList<Station>();
    }

    public Collection<Line> findLinesByNetwork(Network inNetwork) {
        Map<Integer, Line> lineMap = this.lineMap.get(inNetwork.getId());
        if (lineMap != null) {
            return Collections.unmodifiableCollection(lineMap.values());
        }
        return new ArrayList<Line>();
    }

    public StationBorder storeStationBorder(StationBorder inStationBorder) {
        if (inStationBorder.getId() == null) {
            inStationBorder.setPersistedId(serviceUtility.generateId());
        }
        // The owning station comes from the border's element, so that element and its station must
        // be set; borders are then keyed by their own id within that station's map.
        Station station = inStationBorder.getElement().getStation();
        Map<Integer, StationBorder> stationBorderMap = this.stationBorderMap.get(station.getId());
        if (stationBorderMap == null) {
            stationBorderMap = new HashMap<Integer, StationBorder>();
            this.stationBorderMap.put(station.getId(), stationBorderMap);
        }
        stationBorderMap.put(inStationBorder.getId(), inStationBorder);
        return inStationBorder;
    }

    public StationPath storeStationRoute(StationPath inStationRoute) {
        if (inStationRoute.getId() == null) {
            inStationRoute.setPersistedId(serviceUtility.generateId());
        }
        Integer stationId = inStationRoute.getStation().getId();
        Map<String, StationPath> stationRouteMap = this.stationRouteMap.get(stationId);
        if (stationRouteMap == null) {
            stationRouteMap = new HashMap<String, StationPath>();
            this.stationRouteMap.put(stationId, stationRouteMap);
        }
        // Routes are keyed by name, not id, within a station: storing a second route with the same
        // name replaces the first, and findStationRouteByName then returns the newer one.
        stationRouteMap.put(inStationRoute.getName(), inStationRoute);
        return inStationRoute;
    }

    public StationPath findStationRouteByName(Station inStation, String inRouteName) {
        Map<String, StationPath> stationRouteMap = this.stationRouteMap.get(inStation.getId());
        if (stationRouteMap != null) {
            return stationRouteMap.get(inRouteName);
        }
        // Null also comes from the inner get above when the name is unknown, so callers must check
        // for null either way.
        return null;
    }

    public Collection<StationPath> findStationRoutesByStation(Station inStation) {
        Map<String, StationPath> stationRouteMap = this.stationRouteMap.get(inStation.getId());
        if (stationRouteMap != null) {
            return Collections.unmodifiableCollection(stationRouteMap.values());
        }
        return new ArrayList<StationPath>();
    }

    public Collection<StationBorder> findStationBordersByStation(Station inStation) {
        Map<Integer, StationBorder> stationBorderMap = this.stationBorderMap.get(inStation.getId());
        if (stationBorderMap != null) {
            return Collections.unmodifiableCollection(stationBorderMap.values());
        }
        return new ArrayList<StationBorder>();
    }

    public Collection<RouteNode> createRouteNodes(Collection<InfrastructureElement> inElements) {
        // a route node is a group of junctions joined port to port, without a track in between
        List<RouteNode> routeNodes = new ArrayList<RouteNode>();
        // visited stops an element from landing in two nodes or being queued twice in one walk;
        // add returns false for elements already seen.
        Set<InfrastructureElement> visited = new HashSet<InfrastructureElement>();
        for (InfrastructureElement element: inElements) {
            // Tracks never seed or join a node, and an element already absorbed into an earlier
            // node does not start a new one.
            if (element instanceof Track || !visited.add(element)) {
                continue;
            }
            List<InfrastructureElement> junctions = new ArrayList<InfrastructureElement>();
            junctions.add(element);
            // junctions doubles as a breadth-first queue: the index walks it while new neighbours
            // are appended, so the loop ends once no new junction turns up. Example: switches A
            // and B share a port connection and C reaches A only through a track; starting at A
            // gives node [A, B], then C starts its own node [C].
            for (int i = 0; i < junctions.size(); i++) {
                for (Port port: junctions.get(i).getPorts()) {
                    if (port.getNeighbour() != null) {
                        InfrastructureElement next = port.getNeighbour().getInfrastructureElement();
                        // Neighbours outside inElements are ignored even if they are junctions, so
                        // the input bounds each node; contains on a List is a linear scan per
                        // neighbour.
                        if (!(next instanceof Track) && inElements.contains(next) && visited.add(next)) {
                            junctions.add(next);
                        }
                    }
                }
            }
            RouteNode routeNode = new RouteNode(junctions);
            // Each node gets a new id from the utility; nodes come back in the order their first
            // element appears in inElements.
            routeNode.setPersistedId(serviceUtility.generateId());
            routeNodes.add(routeNode);
        }
        return routeNodes;
    }


    // ////////////////////////////////////////////////////////////////////////
    // Properties
    // ////////////////////////////////////////////////////////////////////////

    private ServiceUtility serviceUtility;
    /**
     * Networks by id; the only source for allNetworks.
     */
    private Map<Integer, Network> networkMap = new HashMap<Integer, Network>();
    /**
     * Network id to (station id to station); an inner map exists for every stored network and for
     * any network id a station was filed under.
     */
    private Map<Integer, Map<Integer, Station>> stationMap = new HashMap<Integer, Map<Integer, Station>>();
    private Map<Integer, Map<Integer, Line>> lineMap = new HashMap<Integer, Map<Integer, Line>>();
    /**
     * Station id to (route name to route), so route names are unique per station.
     */
    private Map<Integer, Map<String, StationPath>> stationRouteMap = new HashMap<Integer, Map<String, StationPath>>();
    /**
     * Station id to (border id to border); in this class only storeStationBorder adds to it.
     */
    private Map<Integer, Map<Integer, StationBorder>> stationBorderMap = new HashMap<Integer, Map<Integer, StationBorder>>();


}
