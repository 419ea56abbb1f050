package com.iflytek.ggread.mvp.presenter;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.mvp.parser.time.ServerTimeParser;
import com.iflytek.ggread.mvp.view.ITimeView;
import com.iflytek.ggread.net.RequestManager;

/**
 * Asks the server for its time; TimePresenter$1 stores the gap to the device's clock.
 */
public class TimePresenter {

	ITimeView iTimeView;

	public TimePresenter(ITimeView iTimeView) {
		this.iTimeView = iTimeView;
	}

	public void getServerTime() {
		RequestManager.newInstance().get().url(VersionInfo.getServerAddress() + "serverTime")
				.parser(ServerTimeParser.class)
				.enqueue(new TimePresenter$1(this));
	}
}
