/*
 * Turns each block read from RailSys data into a signalling Route. For every block the first and
 * last node ids name its start and end signals, which are looked up in the RSLData object map, so
 * InfrastructureObjectParser must already have filled it. getSignalPosition works out where and in
 * which direction each signal stands, either directly on its track or by stepping from a junction
 * link to the adjoining track or junction link that leads toward the block's inner nodes. When
 * both positions and a path between them are found, the route is built and handed to the
 * signalling service.
 */
package cymenia.parser.railsys7.infrastructure;

import java.util.List;
import java.util.Map;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.element.dto.Link;
import cymenia.infrastructure.element.dto.Port;
import cymenia.infrastructure.element.dto.RelativePosition;
import cymenia.infrastructure.element.dto.Track;
import cymenia.infrastructure.object.dto.InfrastructureObject;
import cymenia.infrastructure.path.dto.LinkPath;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.infrastructure.signalling.dto.IDistantSignal;
import cymenia.infrastructure.signalling.dto.ISignal;
import cymenia.infrastructure.signalling.dto.MainSignal;
import cymenia.infrastructure.signalling.dto.Route;
import cymenia.parser.railsys7.infrastructure.info.BlockInfo;
import cymenia.units.Length;

public class BlockParser {
	public BlockParser(IInfrastructureServiceUtility inServiceUtility, RSLData inRSLData) {
		rslData = inRSLData;
		serviceUtility = inServiceUtility;
	}
	
	public void parse(Map<String, InfrastructureElement> inElementMap) {

		// One path searcher serves all blocks and is given the parsed data and the element map
		// passed in.
		PathSearchUtility pathSearchUtility = new PathSearchUtility(rslData, inElementMap);
		
		for (BlockInfo blockInfo: rslData.getBlockList()) {
			
			// Both calls may mark a main signal with setPrellbock as a side effect, so this
			// happens even for blocks whose path later turns out to be missing.
			RelativePosition startPos = getSignalPosition(blockInfo.getNodes(), true);
			RelativePosition endPos = getSignalPosition(blockInfo.getNodes(), false);
			
			// A block is skipped, with no route stored, when either signal position cannot be
			// resolved.
			if (startPos != null && endPos != null) {

				LinkPath path = pathSearchUtility.parsePath(startPos, endPos, blockInfo.getNodes());

				// parsePath can return null, and such a block is skipped as well.
				if (path != null) {
					
					// The casts assume the first and last node ids map to signal objects; an entry
					// of another type raises ClassCastException.
					ISignal startSignal = (ISignal) rslData.getObjectMap().get(blockInfo.getNodes().get(0));
					ISignal endSignal = (ISignal) rslData.getObjectMap().get(blockInfo.getNodes().get((blockInfo.getNodes().size() - 1)));
					IDistantSignal distantSignal = null;
					
					// The distant signal is optional; a block without a pre-signal id gets a route
					// with a null distant signal.
					if (blockInfo.getPreSignal() != null) {
						distantSignal = (IDistantSignal) rslData.getObjectMap().get(blockInfo.getPreSignal());
					}

					Route route = Route.create(startSignal, endSignal, path, distantSignal, blockInfo.getATPSystem());
					serviceUtility.getSignallingService().storeRoute(route);

				}
			
			} else {

				startPos = getSignalPosition(blockInfo.getNodes(), true);
				endPos = getSignalPosition(blockInfo.getNodes(), false);

			}
		}
		
	}
	
	/**
	 * Needs a non-empty node list whose end ids exist in the object map; only the signal's first
	 * position is used.
	 */
	private RelativePosition getSignalPosition(List<String> inNodeIds, boolean isStart) {
		InfrastructureObject signal = isStart ? rslData.getObjectMap().get(inNodeIds.get(0)) : 
                                                rslData.getObjectMap().get(inNodeIds.get(inNodeIds.size() - 1));
		// A signal on a track is oriented by its reference node alone; a signal on a junction
		// needs its link's port nodes to find the adjoining element.
		if (signal.getElement() instanceof Track) {
			RelativePosition position = signal.getPositions().get(0);
			return getSignalPositionForTrack(signal, position, inNodeIds, isStart);
		} else {
			RelativePosition position = signal.getPositions().get(0);
			String startPortNodeId = rslData.getPortMap().get(position.getLink().getStartPort());
			String endPortNodeId = rslData.getPortMap().get(position.getLink().getEndPort());
			
			// If either end of the signal's link has no node id in the port map, the signal cannot
			// be placed and null is returned, so parse skips the block.
			if (startPortNodeId != null && endPortNodeId != null) {
				if (isStart) {
					// For the start signal, when the link's end port belongs to the signal's own
					// node, the search crosses the connection to the neighbouring element;
					// otherwise it continues from the link's start port on the same element.
					if (endPortNodeId.equals(inNodeIds.get(0))) {
						Port neighbourPort = position.getLink().getEndPort().getNeighbour();
						
						if (neighbourPort.getInfrastructureElement() instanceof Track) {
							// On a neighbouring track the start position is offset zero on the
							// first link leaving that port, then oriented by the track rule.
							Link link = neighbourPort.getInfrastructureElement().getLinksStartFrom(neighbourPort).get(0);
							return getSignalPositionForTrack(signal, RelativePosition.Create(link, Length.fromMeter(0)), inNodeIds, true);
						}
						
						return getSignalPositionForJunction(neighbourPort, inNodeIds, true);
					} else {
						return getSignalPositionForJunction(position.getLink().getStartPort(), inNodeIds, true);
					}
				} else {
					// Mirror of the start case: the end signal crosses back over the link's start
					// port, and on a track it sits at the full length of the first link ending at
					// that port.
					if (startPortNodeId.equals(inNodeIds.get(inNodeIds.size() - 1))) {
						Port neighbourPort = position.getLink().getStartPort().getNeighbour();
						
						if (neighbourPort.getInfrastructureElement() instanceof Track) {
							Link link = neighbourPort.getInfrastructureElement().getLinksEndTo(neighbourPort).get(0);
							return getSignalPositionForTrack(signal, RelativePosition.Create(link, link.getGeometry().getLength()), inNodeIds, false);
						}
						
						return getSignalPositionForJunction(neighbourPort, inNodeIds, false);
					} else {
						return getSignalPositionForJunction(position.getLink().getEndPort(), inNodeIds, false);
					}
				}
			} else {
				startPortNodeId = rslData.getPortMap().get(position.getLink().getStartPort());
				endPortNodeId = rslData.getPortMap().get(position.getLink().getEndPort());

				return null;
			}
		}
	}

	/**
	 * The signal's reference node decides direction and needs a SignalInfo under the signal's id.
	 * For a start signal with nodes [S, X, ...], a reference to X returns the position reversed
	 * and marks a MainSignal; any other reference keeps it. For an end signal with nodes [..., Y,
	 * E], a reference to Y keeps it and anything else reverses and marks it.
	 */
	private RelativePosition getSignalPositionForTrack(InfrastructureObject inSignal, RelativePosition position, List<String> inNodeIds, boolean isStart) {
		if (isStart) {
			if (rslData.getSignalMap().get(inNodeIds.get(0)).getRefNodeId().equals(inNodeIds.get(1))) {
				// Signal is Reverse --> Prellbock
				if (inSignal instanceof MainSignal) {
					((MainSignal) inSignal).setPrellbock();
				}
				return position.getReverse();
			} else {
				return position;
			}
		} else {
			if (rslData.getSignalMap().get(inNodeIds.get(inNodeIds.size() - 1)).getRefNodeId().equals(inNodeIds.get(inNodeIds.size() - 2))) {
				return position;
			} else {
				if (inSignal instanceof MainSignal) {
					((MainSignal) inSignal).setPrellbock();
				}
				return position.getReverse();
			}
		}
	}
	
	/**
	 * Picks, among the element's links touching the port, the one whose far port belongs to the
	 * third id for the start or the third from last for the end, so at least three node ids are
	 * needed; start positions sit at offset zero, end positions at the link's full length.
	 */
	private RelativePosition getSignalPositionForJunction(Port inPort, List<String> inNodeIds, boolean isStart) {
		if (isStart) {
			for (Link link: inPort.getInfrastructureElement().getLinksStartFrom(inPort)) {
				String endPortNodeId = rslData.getPortMap().get(link.getEndPort());
				RelativePosition position = RelativePosition.Create(link, Length.fromMeter(0));
				if (inNodeIds.get(2).equals(endPortNodeId)) {
					return position;
				}
			}
		} else {
			for (Link link: inPort.getInfrastructureElement().getLinksEndTo(inPort)) {
				String startPortNodeId = rslData.getPortMap().get(link.getStartPort());
				RelativePosition position = RelativePosition.Create(link, link.getGeometry().getLength());
				if (inNodeIds.get(inNodeIds.size() - 3).equals(startPortNodeId)) {
					return position;
				}
			}
		}
		
		// No link reached the expected node, so the signal stays unplaced and the block is
		// skipped.
		return null;
	}
	
	// ////////////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////////////
	private RSLData rslData; 
	private IInfrastructureServiceUtility serviceUtility;
}
