package com.velrotor.reader.view.helpers;

/**
 * The class that implements this interface should be able to inform some TouchListener that the article fade buttons
 * should be hidden asap.
 */
public interface ResetListener {

	/**
	 * Tells the listener that it should start a counter to fade out the button article view.
	 */
	void reset();
	
}
