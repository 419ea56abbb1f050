/*
 * Reads the "time" key with getLong, which throws when the key is absent, so a response without a
 * time fails.
 */
package com.iflytek.ggread.mvp.parser.time;

import com.iflytek.lab.net.AbstractParser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server time in milliseconds.
 */
public class ServerTimeParser extends AbstractParser<Long> {

	@Override
	public Long parse(String response) throws JSONException {
		return new JSONObject(response).getLong("time");
	}
}
