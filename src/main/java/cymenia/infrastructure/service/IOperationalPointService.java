package cymenia.infrastructure.service;

import java.util.Collection;

import cymenia.infrastructure.element.dto.InfrastructureElement;
import cymenia.infrastructure.object.dto.IOperationalPoint;
import cymenia.infrastructure.object.dto.MeasurementPoint;
import cymenia.infrastructure.object.dto.Stop;
import cymenia.infrastructure.signalling.dto.AbstractSignal;

/**
 * The Interface IOperationalPointService stores the operational points: stops, measurement points and signals
 * that are operational points.
 */
public interface IOperationalPointService {

	public Stop storeStop(Stop inStop);
	public MeasurementPoint storeMeasurementPoint(MeasurementPoint inMeasurementPoint);
	public AbstractSignal storeOperationalPointSignal(AbstractSignal inSignal);

	public Collection<IOperationalPoint> findOperationalPointsByElement(InfrastructureElement inElement);
}
