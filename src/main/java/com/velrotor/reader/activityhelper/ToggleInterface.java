/*
 * Callback letting a background task re-enable a screen and report success.
 */
package com.velrotor.reader.activityhelper;

public interface ToggleInterface {

	public void toggleInterfaceEnabled(boolean isEnabled);
	
	public void toggleResult(boolean result);
}
