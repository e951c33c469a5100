/*
 * Builds one word from a JSON object. The text comes from the "word" string, and each entry of the
 * "boxes" array becomes a WordBox, in array order. The page width and height are kept alongside
 * the boxes.
 */
package com.velrotor.reader.model.content;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Word {
	private static final String TAG = Word.class.toString();
	
	private static final String BOXES = "boxes";
	private static final String WORD = "word";
    
	private final List<WordBox> boxes;
	private final String word;

    private final int pageWidth;
    private final int pageHeight;

    /**
     * Throws JSONException if "word" or "boxes" is missing or of the wrong type, or if any entry
     * in the box array is not an object.
     */
    public Word(JSONObject wordJson, int pageWidth, int pageHeight) throws JSONException {
		boxes = new ArrayList<WordBox>();
		word = wordJson.getString(WORD);
		JSONArray boxArray = wordJson.getJSONArray(BOXES);
		for (int i = 0; i < boxArray.length(); i++) {
			boxes.add(new WordBox(boxArray.getJSONObject(i)));
		}
        this.pageHeight = pageHeight;
        this.pageWidth = pageWidth;
	}


	@Override
	public String toString() {
		return "Word{" +
				"boxes=" + boxes +
				", word='" + word + '\'' +
                ", pageWidth=" + pageWidth +
                ", pageHeight=" + pageHeight +
                '}';
	}

	public List<WordBox> getBoxes() {
		return boxes;
	}

    public int getPageHeight() {
        return pageHeight;
    }

    public int getPageWidth() {
        return pageWidth;
    }

    public String getWord() {
		return word;
	}

}
