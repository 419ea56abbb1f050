/*
 * Parses a JSON catalog response into a Catalog with one Chapter per entry of "chapterList". Each
 * entry's "chapterSort" becomes its chapter index, and the top-level "bookId" is shared by every
 * chapter. Returns null when the array is missing.
 */
package com.iflytek.ggread.mvp.parser.migu;

import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.lab.net.AbstractParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MiGuCatalogParser extends AbstractParser<Catalog> {

	@Override
	public Catalog parse(String response) throws JSONException {
		
		JSONObject jsonBody = new JSONObject(response);
		// A missing or non-array "chapterList" gives null here and ends in the null return.
		JSONArray lists = jsonBody.optJSONArray("chapterList");
		if (lists != null) {
			String bookId = jsonBody.optString("bookId");
			Catalog cata = new Catalog();
			List<Chapter> chs = new ArrayList<Chapter>();
			for (int i = 0; i < lists.length(); i++) {
				JSONObject object = lists.optJSONObject(i);
				Chapter ch = new Chapter();
				// The sort value fills the index, so {"chapterSort":5} gives chapter index 5; a
				// missing value gives 0.
				ch.setChapterIndex(object.optInt("chapterSort"));
				ch.setChapterName(object.optString("chapterName"));
				ch.setBookId(bookId);
				chs.add(ch);
			}
			cata.setChapters(chs);
			return cata;
		}

		return null;
	}

}
