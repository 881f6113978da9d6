package com.dormelio.util;

/**
 * Registers the version information of a component.
 */
public interface ComponentRegistrar
{
	/**
	 * Register a component using the passed object.
	 * 
	 * @param obj instance of a ResourceBundle, class, package, or service holding the component's resources
	 */
	void registerComponent(Object obj);
}
