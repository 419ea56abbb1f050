/*
 * Turns an audio-chapter response into BookAudioChapter objects. parseList finds the "audioList"
 * array and passes each element, re-serialized, to parse.
 */
package com.iflytek.ggread.mvp.parser.audio;

import com.iflytek.ggread.mvp.bean.BookAudioChapter;
import com.iflytek.lab.net.AbstractParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookAudioChapterParser extends AbstractParser<BookAudioChapter> {

	/**
	 * One audio chapter: {"index", "name", "url"}.
	 */
	@Override
	public BookAudioChapter parse(String response) throws JSONException {
		JSONObject object = new JSONObject(response);
		BookAudioChapter chapter = new BookAudioChapter();
		// optInt and optString turn missing keys into 0 and empty strings instead of throwing.
		chapter.setIndex(object.optInt("index"));
		chapter.setName(object.optString("name"));
		chapter.setAudioUrl(object.optString("url"));
		return chapter;
	}

	/**
	 * The book's "audioList"; a missing list returns null.
	 */
	@Override
	public List<BookAudioChapter> parseList(String response) throws JSONException {
		JSONArray lists = new JSONObject(response).optJSONArray("audioList");
		if (lists == null) {
			return null;
		}
		// An empty array gives an empty list, which is distinct from the null returned when the
		// key is missing.
		List<BookAudioChapter> chapters = new ArrayList<BookAudioChapter>();
		for (int i = 0; i < lists.length(); i++) {
			// getJSONObject throws if an element is not an object, so one bad entry fails the
			// whole list instead of being skipped.
			chapters.add(parse(lists.getJSONObject(i).toString()));
		}
		return chapters;
	}
}
