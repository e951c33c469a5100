/*
 * Describes a zone on a page: a reference ID, a page number, a stacking position and a polygon
 * path of comma-separated, alternating x and y values, which isInside tests a point against by
 * even-odd ray casting.
 */
package com.velrotor.reader.model.content;

import java.io.Serializable;

public class Zone implements Serializable {

	private static final long serialVersionUID = 7964195854043119396L;
	public static final String Z_POSITION = "z_position";

	protected final String refID;
	protected String path;
	protected final int page;
	protected final int zPosition;
	
	public Zone(final String refID, final String path, final int page, final int zPosition) {
		this.refID = refID;
		this.path = path;
		this.page = page;
		this.zPosition = zPosition;
	}
	
	public String getRefID() {
		return refID;
	}
	
	public String getPath() {
		return path;
	}
	
	public int getPage() {
		return page;
	}
	public int getZPosition() {
		return zPosition;
	}
	
	public boolean isInside(final float x, final float y) {
		final String[] coordinatesStrings = path.split(",");
		// The extra slot holds a trailing unpaired x when the count is odd; only the first count/2
		// vertices are tested.
		final float[] coordinatesX = new float[(coordinatesStrings.length / 2) + 1];
		final float[] coordinatesY = new float[(coordinatesStrings.length / 2) + 1];
		for (int i = 0, j = 0; i < coordinatesStrings.length; i += 2, j++) {
			coordinatesX[j] = Float.parseFloat(coordinatesStrings[i]);
			if ((i + 1) < coordinatesStrings.length) {
				coordinatesY[j] = Float.parseFloat(coordinatesStrings[i + 1]);
			}
		}
		boolean result = false;
		// j starts at the last vertex so the first edge closes the polygon, and each edge that
		// spans y and crosses left of x flips the result. For the square 0,0,10,0,10,10,0,10 and
		// the point (5,5), only the left edge flips it, giving true.
		for (int i = 0, j = (coordinatesStrings.length / 2) - 1; i < (coordinatesStrings.length / 2); j = i++) {
			if (((coordinatesY[i] < y && coordinatesY[j] >= y) || (coordinatesY[j] < y && coordinatesY[i] >= y))
					&& (coordinatesX[i] + (y - coordinatesY[i]) / (coordinatesY[j] - coordinatesY[i]) * (coordinatesX[j] - coordinatesX[i]) < x)) {
				if (!result) {
					result = true;
				} else {
					result = false;
				}
			}
		}
		return result;
	}
	
}
