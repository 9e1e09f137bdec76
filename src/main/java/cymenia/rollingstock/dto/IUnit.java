package cymenia.rollingstock.dto;

/**
 * Marker of a unit built from a {@code UnitDefinition}.
 */
public interface IUnit {

}
