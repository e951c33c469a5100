package com.velrotor.reader.model.content;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A rectangle around a search hit on a page: top-left (x1, y1) and bottom-right (x2, y2), in the page size of
 * its {@link Word}. Read from {"x1": .., "y1": .., "x2": .., "y2": ..}.
 */
public class WordBox {
	private static final String X1 = "x1";
	private static final String Y1 = "y1";
	private static final String X2 = "x2";
	private static final String Y2 = "y2";

	private final int x1;
	private final int y1;
	private final int x2;
	private final int y2;

	public WordBox(JSONObject box) throws JSONException {
		x1 = box.getInt(X1);
		y1 = box.getInt(Y1);
		x2 = box.getInt(X2);
		y2 = box.getInt(Y2);
	}

	public int getX1() {
		return x1;
	}

	public int getY1() {
		return y1;
	}

	public int getX2() {
		return x2;
	}

	public int getY2() {
		return y2;
	}
}
