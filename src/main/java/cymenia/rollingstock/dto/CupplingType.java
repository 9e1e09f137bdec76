package cymenia.rollingstock.dto;

/**
 * Type of the coupler at an end of a vehicle. The rolling stock import does
 * not read couplers, so no type is defined yet.
 */
public enum CupplingType {

}
