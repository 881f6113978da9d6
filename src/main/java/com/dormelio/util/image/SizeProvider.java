package com.dormelio.util.image;

import java.awt.Dimension;

/**
 * Provides a Dimension
 * 
 */
public interface SizeProvider {
	
	/**
	 * 
	 * @return the size
	 */
	public Dimension getSize();
}
