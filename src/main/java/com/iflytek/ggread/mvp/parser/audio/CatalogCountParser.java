/*
 * Reads "audioCount" and "chapterCount" into a two-element array. getInt throws if either is
 * missing or not a number, which fails the whole response.
 */
package com.iflytek.ggread.mvp.parser.audio;

import com.iflytek.lab.net.AbstractParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A book's counts as {audio chapters, text chapters}.
 */
public class CatalogCountParser extends AbstractParser<int[]> {

	@Override
	public int[] parse(String response) throws JSONException {
		JSONObject jsonBody = new JSONObject(response);
		return new int[] {jsonBody.getInt("audioCount"), jsonBody.getInt("chapterCount")};
	}
}
