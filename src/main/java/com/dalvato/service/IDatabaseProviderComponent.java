package com.dalvato.service;

import java.util.List;

/**
 * Component that contributes database components to the core database provider.
 */
public interface IDatabaseProviderComponent {

	/**
	 * @return the IDatabaseComponent instances of this component, or null if none
	 */
	public List getDatabaseComponents();
}
