package cymenia.parser.railsys7.infrastructure.info;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import cymenia.infrastructure.element.dto.Port;
import cymenia.units.Coordinate;
import cymenia.units.Velocity;

/**
 * A node: a point with coordinates where element ports meet. A junction node also names a junction element
 * (turnout, crossing, single or double slip) whose ports lie at the port nodes.
 */
public class NodeInfo {

	public NodeInfo(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public Coordinate getCoordinate() {
		return coordinate;
	}

	public void setCoordinate(Coordinate coordinate) {
		this.coordinate = coordinate;
	}

	/**
	 * @return the element ports at this node
	 */
	public Collection<Port> getPorts() {
		return Collections.unmodifiableList(ports);
	}

	public void addPort(Port port) {
		ports.add(port);
	}

	/**
	 * @return turnout, crossing, singleSlip or doubleSlip; null if the node is not a junction
	 */
	public String getJunctionType() {
		return junctionType;
	}

	public String getStationId() {
		return stationId;
	}

	public Velocity getSpeed() {
		return speed;
	}

	/**
	 * @return the nodes at the junction's ports; index 0 holds port 1
	 */
	public List<String> getPortNodeIds() {
		return Collections.unmodifiableList(portNodeIds);
	}

	public void setJunction(String junctionType, String stationId, Velocity speed, List<String> portNodeIds) {
		this.junctionType = junctionType;
		this.stationId = stationId;
		this.speed = speed;
		this.portNodeIds = portNodeIds;
	}

	private String id;
	private Coordinate coordinate;
	private List<Port> ports = new ArrayList<>();
	private String junctionType;
	private String stationId;
	private Velocity speed;
	private List<String> portNodeIds = new ArrayList<>();
}
