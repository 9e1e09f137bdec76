/*
 * Creates infrastructure objects from parsed RailSys object records and stores each result in the
 * RSLData object map under the record's id, where BlockParser later finds signals by node id.
 * parse walks distant signals, signals, operational points, track vacancy detectors and station
 * borders in that order. processObject computes positions either on a track at a given length or
 * at zero offset on the links meeting a junction port, and createObject picks the object type from
 * the record class and stores it through the matching service.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import cymenia.infrastructure.element.dto.DoubleSlip;
import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.SingleSlip;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.StationBorder;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.AbstractSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointMainSignal;
import cymenia.infrastructure.signalling.dto.OperationalPointShuntingSignal;
import cymenia.infrastructure.signalling.dto.RouteReleasingPoint;
import cymenia.parser.railsys7.infrastructure.info.IObjectInfo;
import cymenia.parser.railsys7.infrastructure.info.OperationalPointInfo;
import cymenia.parser.railsys7.infrastructure.info.SignalInfo;
import cymenia.parser.railsys7.infrastructure.info.StationBorderInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackInfo;
import cymenia.parser.railsys7.infrastructure.info.TrackVacancyDetectorInfo;
import cymenia.units.Length;

public class InfrastructureObjectParser {

	InfrastructureObjectParser(IInfrastructureServiceUtility inServiceUtility, RSLData inRSLData) {
		serviceUtility = inServiceUtility;
		rslData = inRSLData;
	}
	
	/**
	 * Each kind only reads positions and writes its own object map entry, so a later kind whose
	 * record id equals an earlier one replaces that entry.
	 */
	void parse() {
		
		for (SignalInfo distantSignalInfo: rslData.getDistantSignalMap().values()) {
			processObject(distantSignalInfo);
		}
		
		for (SignalInfo signalInfo: rslData.getSignalMap().values()) {
			processObject(signalInfo);
		}
		
		for (OperationalPointInfo opInfo: rslData.getOperationalPointMap().values()) {
			processObject(opInfo);
		}
		
		for (TrackVacancyDetectorInfo tvdInfo: rslData.getTrackVacancyDetectorMap().values()) {
			processObject(tvdInfo);
		}
		
		for (StationBorderInfo sbInfo:  rslData.getStationBorderMap().values()) {
			processObject(sbInfo);
		}
		
	}
	
	private void processObject(IObjectInfo inObjectInfo) {
		
		TrackInfo trackInfo = inObjectInfo.getTrackInfo();
		
		// Records without track info sit on a junction node: the first port whose element name
		// equals the record's reference node id is used, and if no port matches nothing is
		// created.
		if (trackInfo == null) {
			// The node map must hold an entry for the record's id, or this lookup yields null.
			Collection<Port> ports = rslData.getNodeMap().get(inObjectInfo.getId()).getPorts();
			for (Port port: ports) {
				String junctionInfoId = port.getInfrastructureElement().getName();
				if (junctionInfoId.equals(inObjectInfo.getRefNodeId())) {
					createObject(inObjectInfo, getRelateivePositions(port));
					break;
				}
			}
			
			return;
		}
		
		// A record whose track was never resolved is dropped without creating an object.
		Track track = trackInfo.getTrack();
		if (track != null) {
			// Example: a record 250 m along its track, not reversed, gets one position at 250 m on
			// the track's link from port 1 to port 2.
			createObject(inObjectInfo, getRelativePositions(track, inObjectInfo.getLength(), inObjectInfo.isReverse()));
		}
		
	}
	
	private void createObject(IObjectInfo inObjectInfo, List<RelativePosition> inPositions) {

		if (inObjectInfo instanceof SignalInfo) {
			
			SignalInfo signalInfo = (SignalInfo)inObjectInfo; 
			
			AbstractSignal signal = null;
			// Signals without a track id become plain signals typed by getSignalType; those with
			// one become operational point signals, shunting or main, stored by the signalling
			// service and then by the operational point service.
			if (signalInfo.getTrackId() == null) {
				signal = AbstractSignal.createSignal(null, inPositions, getSignalType(signalInfo));
				// The name falls back to the record id here, and to the track id in the other
				// branch.
				if (signalInfo.getName() != null) {
					signal.setName(signalInfo.getName());
				} else {
					signal.setName(signalInfo.getId());
				}
				signal = serviceUtility.getSignallingService().storeSignal(signal);
				
			} else {
				if (signalInfo.getType().equals("shunting")) {
					signal = new OperationalPointShuntingSignal(null, signalInfo.getTrackId(), inPositions);
				} else {
					signal = new OperationalPointMainSignal(null, signalInfo.getTrackId(), inPositions);
				}
				if (signalInfo.getName() != null) {
					signal.setName(signalInfo.getName());
				} else {
					signal.setName(signalInfo.getTrackId());
				}
				signal = serviceUtility.getSignallingService().storeSignal(signal);
				
				// The object returned by this second store is the one put into the object map.
				signal = serviceUtility.getOperationalPointService().storeOperationalPointSignal(signal);
			}
			// BlockParser casts entries found by node id to ISignal, so this entry is the signal
			// its routes will reference.
			rslData.getObjectMap().put(inObjectInfo.getId(), signal);
		}
		
		if (inObjectInfo instanceof OperationalPointInfo) {
			OperationalPointInfo opInfo = (OperationalPointInfo)inObjectInfo;
			
			// Any type other than timingPoint becomes a Stop.
			if (opInfo.getType().equals("timingPoint")) {
				MeasurementPoint mp = MeasurementPoint.createMeasurementPoint(null, opInfo.getTrackId(), inPositions);
				rslData.getObjectMap().put(inObjectInfo.getId(), serviceUtility.getOperationalPointService().storeMeasurementPoint(mp));
			} else {
				Stop stop = Stop.createStop(null, opInfo.getTrackId(), inPositions);
				rslData.getObjectMap().put(inObjectInfo.getId(), serviceUtility.getOperationalPointService().storeStop(stop));
			}
		}
		
		if (inObjectInfo instanceof TrackVacancyDetectorInfo) {
			RouteReleasingPoint routeReleasingPoint = RouteReleasingPoint.createRouteReleasingPoint(null, inPositions);
			
			rslData.getObjectMap().put(inObjectInfo.getId(), serviceUtility.getSignallingService().storeRouteReleasingPoint(routeReleasingPoint));
		}
		
		if (inObjectInfo instanceof StationBorderInfo) {

			StationBorder stationBorder = StationBorder.createStationBorder(null, inPositions);
			
			// The network service files the border by the station of the border's element.
			rslData.getObjectMap().put(inObjectInfo.getId(), serviceUtility.getNetworkService().storeStationBorder(stationBorder));
		}
	}

	/**
	 * Maps the record's type string to the code passed to AbstractSignal.createSignal: mainSignal,
	 * entry, exit and atcBoard give 1, distantSignal 2, shunting 4 and any other string 0.
	 */
	private int getSignalType(SignalInfo inSignalInfo) {
		if (inSignalInfo.getType().equals("mainSignal") ||
			inSignalInfo.getType().equals("entry") ||
			inSignalInfo.getType().equals("exit") ||
			inSignalInfo.getType().equals("atcBoard")) {
			return 1;
		} else if (inSignalInfo.getType().equals("shunting")) {
			return 4;
		} else if (inSignalInfo.getType().equals("distantSignal")) {
			return 2;
		} else {
			return 0;
		}
	}

	/**
	 * Returns exactly one position, on the track's link from port 1 to port 2 at the given length,
	 * reversed when the record says so.
	 */
	private List<RelativePosition> getRelativePositions(Track inTrack, Length inLength, boolean inIsReverse) {
		List<RelativePosition> positions = new ArrayList<RelativePosition>();
		
		if (!inIsReverse) {
			positions.add(RelativePosition.Create(inTrack.findLink(1, 2), inLength));
		} else {
			positions.add(RelativePosition.Create(inTrack.findLink(1, 2), inLength).getReverse());
		}
		return positions;
	}

	/**
	 * Builds positions on the links of the junction that touch the given port; only elements with
	 * three or four ports produce any, others get an empty list.
	 */
	private List<RelativePosition> getRelateivePositions(Port inPort) {
		List<RelativePosition> positions = new ArrayList<RelativePosition>();
		
		InfrastructureElement element = inPort.getInfrastructureElement();
		// Every position built here starts at offset zero of its link.
		Length length = Length.fromMeter(0);

		if (element.getPorts().size() == 3) {
			// Port 1 Position
			if (inPort.getNumber() == 1) {
				positions.add(RelativePosition.Create(element.findLink(1, 2), length).getReverse());
				positions.add(RelativePosition.Create(element.findLink(1, 3), length).getReverse());
			} else {
				positions.add(RelativePosition.Create(element.findLink(1, inPort.getNumber()), length));
			}
		}
		// On a four-port element each port gets one reversed link ending at it (3-1, 4-2, 1-3,
		// 2-4); SingleSlip and DoubleSlip add 4-1 and 1-4, and DoubleSlip alone also adds 3-2 and
		// 2-3.
		if (element.getPorts().size() == 4) {
			if (inPort.getNumber() == 1) {
				positions.add(RelativePosition.Create(element.findLink(3, 1), length).getReverse());
				if ((element instanceof SingleSlip) || (element instanceof DoubleSlip)) {
					positions.add(RelativePosition.Create(element.findLink(4, 1), length).getReverse());
				}
			}
			if (inPort.getNumber() == 2) {
				positions.add(RelativePosition.Create(element.findLink(4, 2), length).getReverse());
				if (element instanceof DoubleSlip) {
					positions.add(RelativePosition.Create(element.findLink(3, 2), length).getReverse());
				}
			}
			if (inPort.getNumber() == 3) {
				positions.add(RelativePosition.Create(element.findLink(1, 3), length).getReverse());
				if (element instanceof DoubleSlip) {
					positions.add(RelativePosition.Create(element.findLink(2, 3), length).getReverse());
				}
			}
			if (inPort.getNumber() == 4) {
				positions.add(RelativePosition.Create(element.findLink(2, 4), length).getReverse());
				if ((element instanceof SingleSlip) || (element instanceof DoubleSlip)) {
					positions.add(RelativePosition.Create(element.findLink(1, 4), length).getReverse());
				}
			}
		}
		
		return positions;
	}
	
	private IInfrastructureServiceUtility serviceUtility;
	private RSLData rslData;
}
