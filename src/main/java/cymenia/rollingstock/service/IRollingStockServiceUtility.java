package cymenia.rollingstock.service;

/**
 * Access to the rolling stock services.
 * 
 */
public interface IRollingStockServiceUtility {

	IRollingStockService getRollingStockService();

}
