/*
 * Parses a JSON catalog response into a Catalog with one Chapter per entry of the "lists" array.
 * Each chapter takes its index and name from its entry and its book id from the top-level
 * "contentId". Returns null when "lists" is missing.
 */
package com.iflytek.ggread.mvp.parser.gugu;

import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.lab.net.AbstractParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GuGuCatalogParser extends AbstractParser<Catalog> {

	@Override
	public Catalog parse(String response) throws JSONException {
		
		JSONObject jsonBody = new JSONObject(response);
		// optJSONArray yields null when "lists" is absent or not an array, which skips to the null
		// return below.
		JSONArray lists = jsonBody.optJSONArray("lists");
		if (lists != null) {
			String contentId = jsonBody.optString("contentId");
			Catalog cata = new Catalog();
			List<Chapter> chs = new ArrayList<Chapter>();
			for (int i = 0; i < lists.length(); i++) {
				JSONObject object = lists.optJSONObject(i);
				Chapter ch = new Chapter();
				// optInt gives 0 for a missing field, so {"chapterIndex":3,"chapterName":"A"}
				// becomes chapter 3 named "A".
				ch.setChapterIndex(object.optInt("chapterIndex"));
				ch.setChapterName(object.optString("chapterName"));
				ch.setBookId(contentId);
				chs.add(ch);
			}
			cata.setChapters(chs);
			return cata;
		}

		return null;
	}
}
