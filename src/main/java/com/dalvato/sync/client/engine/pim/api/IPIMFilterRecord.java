package com.dalvato.sync.client.engine.pim.api;

/**
 * Pim item filter interface
 * 
 */
public interface IPIMFilterRecord {

	/**
	 * Tell if the item is excluded by this filter.
	 * 
	 * @return true if the item is excluded
	 */
	public abstract boolean isItemExcluded(PIMItem pimItem);

	/**
	 * Get a String description of this Filter.
	 * 
	 * @return A String description of this Filter
	 */
	public abstract String getFilterRecord();
}
