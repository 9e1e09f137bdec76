/*
 * Loads train timetables from per-line XML files into one map of TrainInfo keyed by train number.
 * read gets the network's lines from the network service and parses each line's file with a StAX
 * event reader. A train start element opens a TrainInfo or reopens an existing one, entry elements
 * add EntryInfo objects to it, and the train end element stores it in the map. All read calls
 * share this map, so a train found in several line files gathers the entries of all of them.
 */
package cymenia.parser.railsys7.timetable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import cymenia.infrastructure.dto.Line;
import cymenia.infrastructure.dto.Network;
import cymenia.infrastructure.service.IInfrastructureServiceUtility;
import cymenia.units.Duration;
import cymenia.units.Time;

public class TimetableReader {

	private Path timetablePath;
	
	public static TimetableReader getInstance(Path timetablePath){
		return new TimetableReader(timetablePath);
	}
	
	private TimetableReader(Path timetablePath){
		this.timetablePath = timetablePath;
	}
	
	public void read(IInfrastructureServiceUtility infraServiceUtil, Network network){
		for(Line line : infraServiceUtil.getNetworkService().findLinesByNetwork(network)){
			// For a line named "L1" this resolves to <timetablePath>/dat/L1.rst.
			String rstFileName= timetablePath.resolve("dat").resolve(line.getName() + ".rst").toString() ; 
			readTimetableForLine(rstFileName);
		}
	}
	
	/**
	 * Read-only view of the shared map, so trains added by later read calls show through it.
	 */
	public Map<String,TrainInfo> getTrainInfo(){
		return Collections.unmodifiableMap(trainInfoMap);
	}
	
	
	private void readTimetableForLine(String rstFileName){
		try {
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// do not resolve external entities from timetable files
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			File file = new File(rstFileName);
			// A line with no timetable file is skipped without error.
			if(!file.exists()){
				return;
			}
			try (InputStream in = new FileInputStream(file)) {
				XMLEventReader eventReader = inputFactory
						.createXMLEventReader(in);
				// The train currently being filled, and null between train elements. Entry
				// elements outside a train, or inside a train that lacks required attributes, are
				// dropped.
				TrainInfo trainInfo=null;
				while (eventReader.hasNext()) {
					XMLEvent event = eventReader.nextEvent();
					if (event.isStartElement()) {
						StartElement startElement = event.asStartElement();
						String localPart = startElement.getName()
								.getLocalPart();
						if(localPart.equals("train")){
							trainInfo = processTrain(startElement);
						}
						if(localPart.equals("entry")){
							EntryInfo entryInfo= processEntry(startElement);
							if(trainInfo!=null && entryInfo!=null){
								trainInfo.addEntry(entryInfo);
							}
						}
					}
					if(event.isEndElement()){
						if(event.asEndElement().getName().getLocalPart().equals("train")){
							if(trainInfo!=null){
								// Stored only on the closing tag, under the same number
								// processTrain built, so a reopened train is put back under its
								// existing key.
								trainInfoMap.put(trainInfo.getNumber(),trainInfo);
								trainInfo=null;
							}
						}
					}
				}
			}
		} catch (IOException e) {
			// Read failures are only printed and the remaining lines are still read, whereas
			// malformed XML stops with an IllegalArgumentException.
			e.printStackTrace();
		} catch (XMLStreamException e) {
			throw new IllegalArgumentException("Cannot read the timetable file " + rstFileName, e);
		}
	}
	
	/**
	 * Returns null unless both number and typeNumber are present. A numbervar is appended after an
	 * underscore, so number "1234" with numbervar "2" gives "1234_2". If that number is already
	 * mapped, the existing object is returned unchanged and keeps the pattern and class from its
	 * first occurrence.
	 */
	private TrainInfo processTrain(StartElement element){
		TrainInfo trainInfo=null;
		Attribute numberAttr= element.getAttributeByName(new QName("number"));
		Attribute numberVarAttr= element.getAttributeByName(new QName("numbervar"));
		Attribute patternAttr= element.getAttributeByName(new QName("pattern"));
		Attribute classAttr= element.getAttributeByName(new QName("class"));
		Attribute typeNumberAttr= element.getAttributeByName(new QName("typeNumber"));
		if(numberAttr!=null && typeNumberAttr!= null){
			String trainNumber= numberVarAttr==null ? numberAttr.getValue() : numberAttr.getValue()+"_"+numberVarAttr.getValue();
			trainInfo= trainInfoMap.get(trainNumber);
			if(trainInfo==null){
				trainInfo= new TrainInfo(trainNumber, typeNumberAttr.getValue());
				if(patternAttr!=null){
					trainInfo.setPattern(patternAttr.getValue());
				}
				if(classAttr!=null){
					trainInfo.setTrainClass(classAttr.getValue());
				}
			}
		}
		return trainInfo;
		
	}
	
	/**
	 * Returns null unless stationID, trackID, bstfahrweg, type and departure are all present.
	 * stopTime and minStopTime are used only when both are given, and they are read as whole
	 * seconds; a non-integer value throws NumberFormatException.
	 */
	private EntryInfo processEntry(StartElement element){
		EntryInfo entryInfo=null;
		Attribute stationIDAttr= element.getAttributeByName(new QName("stationID"));
		Attribute trackIDAttr=element.getAttributeByName(new QName("trackID"));
		Attribute bstfahrwegAttr = element.getAttributeByName(new QName("bstfahrweg"));
		Attribute typeAttr= element.getAttributeByName(new QName("type"));
		Attribute lineIDAttr= element.getAttributeByName(new QName("lineID"));
		Attribute stopTimeAttr= element.getAttributeByName(new QName("stopTime"));
		Attribute minStopTimeAttr= element.getAttributeByName(new QName("minStopTime"));
		Attribute departureTimeAttr= element.getAttributeByName(new QName("departure"));
		if(stationIDAttr!=null && trackIDAttr!=null && bstfahrwegAttr!=null
				&& typeAttr!= null  && departureTimeAttr!=null ){
			if(stopTimeAttr!=null && minStopTimeAttr!=null){
				entryInfo= EntryInfo.cretate(stationIDAttr.getValue(), trackIDAttr.getValue(), bstfahrwegAttr.getValue(),
						typeAttr.getValue(), parseTime(departureTimeAttr.getValue()), 
						Duration.fromTotalSecond(Integer.parseInt(stopTimeAttr.getValue())), 
						Duration.fromTotalSecond(Integer.parseInt(minStopTimeAttr.getValue())));
			} else{
				entryInfo= EntryInfo.cretate(stationIDAttr.getValue(), trackIDAttr.getValue(), bstfahrwegAttr.getValue(),
						typeAttr.getValue(), parseTime(departureTimeAttr.getValue()));
			}
			if(lineIDAttr!=null){
				entryInfo.setLineId(lineIDAttr.getValue());
			}
		}
		return entryInfo;
	}
	


	/**
	 * Expects "h:m:s" with at least three colon-separated integers. Hours of 24 or more roll over
	 * into days, so "25:10:00" becomes day 1, 01:10:00 and "49:00:00" becomes day 2, 01:00:00.
	 */
	private Time parseTime(String timeStr){
		String[] timeComponents = timeStr.split(":");
		int day=0;
		int hour= Integer.parseInt(timeComponents[0]);
		int minute= Integer.parseInt(timeComponents[1]);
		int second= Integer.parseInt(timeComponents[2]);
		if(hour>=24){
			day= hour/24;
			hour-=(day*24);
		}
		return Time.getInstance(day, hour, minute, second,0);
	}
	
	private Map<String ,TrainInfo> trainInfoMap= new HashMap<>();
	
	
}
