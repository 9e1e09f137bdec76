/*
 * Declares storage and lookup for networks and the stations, lines, station borders and named
 * station routes that belong to them, plus the grouping of infrastructure elements into route
 * nodes. Store methods return the stored object, and each finder takes the owning network or
 * station as its key.
 */
package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.dto.Station;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.mesoscopic.RouteNode;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.path.dto.StationPath;

public interface INetworkService {

    public Collection<Network> allNetworks();
    public Collection<Station> allStations(Network inNetwork);
    public Collection<Line> allLines(Network inNetwork);
    
    public Network storeNetwork(Network inNetwork);
    public void removeNetwork(Network inNetwork);
    
    public Station storeStation(Station inStation);
    public void removeStation(Station inStation);
    public Line storeLine(Line inLine);
    public void removeLine(Line inLine);
    
    public StationBorder storeStationBorder(StationBorder inStationBorder);
    
    public Collection<Station> findStationsByNetwork(Network inNetwork);
    public Collection<Line> findLinesByNetwork(Network inNetwork);
    
    public StationPath storeStationRoute(StationPath inStationRoute);
    public StationPath findStationRouteByName(Station inStation, String inRouteName);
    public Collection<StationPath> findStationRoutesByStation(Station inStation);
    public Collection<StationBorder> findStationBordersByStation(Station inStation);
    
    /**
     * Builds route nodes from the given elements; in NetworkService only elements inside this
     * collection can join a node, and tracks never do.
     */
    public Collection<RouteNode> createRouteNodes(Collection<InfrastructureElement> inElements);
}
