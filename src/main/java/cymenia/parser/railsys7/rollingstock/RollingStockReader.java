/*
 * Reads rolling stock text files from the subfolders "lok" (locomotives) and "zug" (train
 * definitions) of one root folder. read() parses locomotives first, because each train
 * definition's "Tfz" lines look locomotives up by id in the map that pass fills. Both maps are
 * keyed by the file name up to its first dot, so a later file with the same id replaces an earlier
 * one. An IOException in one file is printed and the loop goes on with the next file.
 */
package cymenia.parser.railsys7.rollingstock;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cymenia.atp.ATPSystem;
import cymenia.rollingstock.dto.ResistanceCoefficient;
import cymenia.rollingstock.dto.TractiveEffort;
import cymenia.units.Acceleration;
import cymenia.units.Force;
import cymenia.units.Length;
import cymenia.units.Mass;
import cymenia.units.Velocity;

public class RollingStockReader {
	public static RollingStockReader getInstance(Path rollingStockPath){
		return new RollingStockReader(rollingStockPath);
	}
	
	private RollingStockReader(Path rollingStockPath) {
		this.rollingStockPath = rollingStockPath;
	}

	public void read(){
		// This order is needed: if train definitions were read first, every "Tfz" lookup would
		// miss and every train would lack its locomotives.
		readLocomotives();
		
		readTrainDefinitions();
	}

	private void readLocomotives(){		
		File locomotivePath = rollingStockPath.resolve("lok").toFile();
		
		// listFiles returns null when the folder is missing or is not a directory; then no
		// locomotives are loaded.
		File[] fileEntries = locomotivePath.listFiles();
		if (fileEntries == null) {
			System.err.println("Cannot read the locomotive folder " + locomotivePath);
			return;
		}
		for (final File fileEntry : fileEntries) {
	        try(
	        	InputStream in = new FileInputStream(fileEntry);
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
	        	
				// The id is the name before its first dot, e.g. "BR101.txt" gives "BR101"; a name
				// without a dot makes substring throw, and the IOException handler does not catch
				// that.
				String id = fileEntry.getName().substring(0, fileEntry.getName().indexOf("."));
				String line = null;
				Length locoLength = null;
				Velocity vMax = null;
				List<ATPSystem> atps = new ArrayList<>(); 
				Mass mass = null;
				ResistanceCoefficient coefficient = null;
				List<TractiveEffort> tractiveEfforts = new ArrayList<>();
				
				while ((line = reader.readLine()) != null) {
					String[] infoArray = line.split("\\s+");

					// The number follows the 13-character heading, so "Loklaenge [m]   19.1" gives
					// 19.1 m; a later matching line overwrites the value.
					if (line.startsWith("Loklaenge [m]")){
						locoLength = Length.fromMeter(Double.parseDouble(line.substring(13).trim()));
					}
					
					if (line.startsWith("Vmax [km/h]")){
						vMax = Velocity.fromKilometerPerHour(Double.parseDouble(line.substring(11).trim()));
					}
					
					// A protection line counts only when its last whitespace-separated token is
					// exactly "ja"; each matching line appends its system, so a repeated line adds
					// it twice.
					if (line.startsWith("? Ausr\u9ef6tung mit linienf\u9c0emiger Zugbeeinflussung:") && infoArray[infoArray.length - 1].equals("ja")){
						atps.add(ATPSystem.LZB);
					}
					
					if (line.startsWith("? Ausr\u9ef6tung mit punktf\u9c0emiger Zugbeeinflussung:") && infoArray[infoArray.length - 1].equals("ja")){
						atps.add(ATPSystem.PZB);
					}
					
					if (line.startsWith("Lokmasse [t]")){
						mass = Mass.fromTon(Double.parseDouble(line.substring(12).trim()));
					}
				
					// Tokens 2 to 4 become the three coefficients; only the last "LW" line in a
					// file is kept.
					if (line.startsWith("LW")){
						coefficient = new ResistanceCoefficient(Double.parseDouble(infoArray[2]), 
																Double.parseDouble(infoArray[3]),
																Double.parseDouble(infoArray[4]));
					}
					
					// Tokens 2 and 4 are speeds in km/h and tokens 3 and 5 are forces in kN, so
					// "ST 1 0 300 60 250" gives speeds 0 and 60 and forces 300 and 250. Each "ST"
					// line appends one entry in file order.
					if (line.startsWith("ST")){
						tractiveEfforts.add(new TractiveEffort(Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[2])),
															   Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[4])),
															   Force.fromKilonewton(Double.parseDouble(infoArray[3])),
															   Force.fromKilonewton(Double.parseDouble(infoArray[5]))));
					}
				}
				// A file is kept only if both length and top speed were found; mass and the
				// resistance coefficient may still be null, and the tractive effort list may be
				// empty.
				if (locoLength != null && vMax != null){
					LocomotiveInfo info = new LocomotiveInfo(id, locoLength, vMax, atps, mass);
					info.setResistanceCoefficient(coefficient);
					info.setTractiveEfforts(tractiveEfforts);
					
					locomotiveMap.put(id, info);
				}
			} 
	        catch (IOException x) {
	            System.err.println(x);
	        }
	    }
	}
	
	private void readTrainDefinitions(){		
		File trainDefPath = rollingStockPath.resolve("zug").toFile();

		File[] fileEntries = trainDefPath.listFiles();
		if (fileEntries == null) {
			System.err.println("Cannot read the train definition folder " + trainDefPath);
			return;
		}
		for (final File fileEntry : fileEntries) {
	        try(
	        	InputStream in = new FileInputStream(fileEntry);
			    BufferedReader reader = new BufferedReader(new InputStreamReader(in))){
	        		        	
	        	TrainDefinitionInfo trainDefInfo = new TrainDefinitionInfo(fileEntry.getName().substring(0, fileEntry.getName().indexOf(".")));
	        	String line = null;
	        	// Kept across lines because each "Wg" wagon takes the speed from the latest "Vmax"
	        	// line read so far; wagons listed before that line get null.
	        	Velocity vMax = null;
	        	Acceleration acceleration = null;
	        	Acceleration braking = null;

	        	while ((line = reader.readLine()) != null) {
	        		String[] infoArray = line.split("\\s+");

	        		if (infoArray != null && infoArray[0].equals("Vmax")){
	        			vMax = Velocity.fromKilometerPerHour(Double.parseDouble(infoArray[2]));
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("Bremsen")){
	        			// The positive value from the file is stored negated, e.g. 0.8 becomes
	        			// -0.8 m/s².
	        			braking = Acceleration.fromMeterPerSquareSecond(-1.0 * Double.parseDouble(infoArray[2]));
	        			trainDefInfo.setBraking(braking);
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("Klasse")){
	        			trainDefInfo.setTrainClass(infoArray[1]);
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("MaximaleBeschleunigung")){
	        			acceleration = Acceleration.fromMeterPerSquareSecond(Double.parseDouble(infoArray[1]));
	        			trainDefInfo.setAcceleration(acceleration);
	        		}

	        		if (infoArray != null && infoArray[0].equals("Tfz")){
	        			// An id missing from locomotiveMap is skipped without notice, so the train
	        			// has fewer vehicles than the file lists.
	        			LocomotiveInfo locomotiveInfo = locomotiveMap.get(infoArray[1]);
	        			if (locomotiveInfo != null){
	        				trainDefInfo.addRollingStock(locomotiveInfo);		        				
	        			}
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("Wg")){
	        			Length wagonLength = Length.fromMeter(Double.parseDouble(infoArray[2]));
	        			Mass mass = Mass.fromTon(Double.parseDouble(infoArray[3]));
	        			
	        			// wagons with a length of 0.01 m are not added
	        			if (!wagonLength.equals(Length.fromMeter(0.01))){		        				
	        				trainDefInfo.addRollingStock(new VehicleInfo(wagonLength, vMax, mass));		        				
	        			}
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("LZB")){
	        			// Any value other than exactly "F" sets the flag.
	        			boolean isETCS2 = !infoArray[1].equals("F");
	        			
	        			trainDefInfo.setETCS2(isETCS2);
	        		}
	        		
	        		if (infoArray != null && infoArray[0].equals("MovingBlock")){
	        			// Any value other than exactly "aus" sets the flag.
	        			boolean isETCS3 = !infoArray[1].equals("aus");
	        			
	        			trainDefInfo.setETCS3(isETCS3);
	        		}
	        	}
				
				// Stored even when no line matched, so every readable file yields a definition.
				trainDefMap.put(trainDefInfo.getId(), trainDefInfo);
			} 
	        catch (IOException x) {
	            System.err.println(x);
	        }
	    }
	}
	
	public Collection<LocomotiveInfo> getLocomotives(){
		// The view follows the live map and rejects changes made through it.
		return Collections.unmodifiableCollection(locomotiveMap.values());
	}
	
	public Collection<TrainDefinitionInfo> getTrainDefinitions(){
		return Collections.unmodifiableCollection(trainDefMap.values());
	}
	
	private Path rollingStockPath;
	private Map<String, LocomotiveInfo> locomotiveMap = new HashMap<>();
	private Map<String, TrainDefinitionInfo> trainDefMap = new HashMap<>();
	
}
