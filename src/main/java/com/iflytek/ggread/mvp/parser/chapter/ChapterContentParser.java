/*
 * Builds a Chapter from a chapter-content response for DownloadChapterPresenter.
 */
package com.iflytek.ggread.mvp.parser.chapter;

import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.lab.net.AbstractParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One chapter with its content: {"contentId", "chapterIndex", "chapterName", "content"}.
 */
public class ChapterContentParser extends AbstractParser<Chapter> {

	@Override
	public Chapter parse(String response) throws JSONException {
		JSONObject jsonBody = new JSONObject(response);
		Chapter chapter = new Chapter();
		chapter.setBookId(jsonBody.optString("contentId"));
		// chapterIndex and content are read with get methods, so a response missing either throws.
		// The id and name fall back to empty strings.
		chapter.setChapterIndex(jsonBody.getInt("chapterIndex"));
		chapter.setChapterName(jsonBody.optString("chapterName"));
		chapter.setChapterContent(jsonBody.getString("content"));
		return chapter;
	}
}
