package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.parser.railsys7.infrastructure.info.BlockInfo;
import cymenia.parser.railsys7.infrastructure.info.NodeInfo;
import cymenia.parser.railsys7.infrastructure.info.OperationalPointInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackVacancyDetectorInfo;

/**
 * The content of an infrastructure file, and what the parsers build from it. Objects and nodes are keyed by node
 * id. The getters return the live collections: the parsers fill them.
 */
public class RSLData {

	RSLData() {
	}

	public String getNetworkName() {
		return networkName;
	}

	public void setNetworkName(String networkName) {
		this.networkName = networkName;
	}

	public List<String> getLineIds() {
		return lineIds;
	}

	public List<String> getStationIds() {
		return stationIds;
	}

	public Map<String, NodeInfo> getNodeMap() {
		return nodeMap;
	}

	public Map<String, TrackInfo> getTrackMap() {
		return trackMap;
	}

	public Map<String, SignalInfo> getSignalMap() {
		return signalMap;
	}

	public Map<String, SignalInfo> getDistantSignalMap() {
		return distantSignalMap;
	}

	public Map<String, OperationalPointInfo> getOperationalPointMap() {
		return operationalPointMap;
	}

	public Map<String, TrackVacancyDetectorInfo> getTrackVacancyDetectorMap() {
		return trackVacancyDetectorMap;
	}

	public Map<String, StationBorderInfo> getStationBorderMap() {
		return stationBorderMap;
	}

	public List<BlockInfo> getBlockList() {
		return blockList;
	}

	/**
	 * @return station id to station route name to the route's nodes
	 */
	public Map<String, Map<String, List<String>>> getStationRouteMap() {
		return stationRouteMap;
	}

	/**
	 * @return every port of every element to the node at that port
	 */
	public Map<Port, String> getPortMap() {
		return portMap;
	}

	/**
	 * @return node id to the object created on that node
	 */
	public Map<String, InfrastructureObject> getObjectMap() {
		return objectMap;
	}

	private String networkName;
	private List<String> lineIds = new ArrayList<>();
	private List<String> stationIds = new ArrayList<>();
	private Map<String, NodeInfo> nodeMap = new LinkedHashMap<>();
	private Map<String, TrackInfo> trackMap = new LinkedHashMap<>();
	private Map<String, SignalInfo> signalMap = new LinkedHashMap<>();
	private Map<String, SignalInfo> distantSignalMap = new LinkedHashMap<>();
	private Map<String, OperationalPointInfo> operationalPointMap = new LinkedHashMap<>();
	private Map<String, TrackVacancyDetectorInfo> trackVacancyDetectorMap = new LinkedHashMap<>();
	private Map<String, StationBorderInfo> stationBorderMap = new LinkedHashMap<>();
	private List<BlockInfo> blockList = new ArrayList<>();
	private Map<String, Map<String, List<String>>> stationRouteMap = new LinkedHashMap<>();
	private Map<Port, String> portMap = new HashMap<>();
	private Map<String, InfrastructureObject> objectMap = new HashMap<>();
}
