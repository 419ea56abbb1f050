package com.iflytek.ggread.mvp.presenter;

import com.iflytek.business.common.serverinterface.VersionInfo;
import com.iflytek.ggread.GuGuApp;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.ggread.config.PreferenceUtils;
import com.iflytek.ggread.mvp.parser.time.ServerTimeParser;
import com.iflytek.ggread.mvp.view.ITimeView;
import com.iflytek.ggread.net.RequestManager;
import com.iflytek.lab.callback.ActionCallback;
import com.iflytek.lab.exception.IflyException;

/**
 * Asks the server for its time; ServerTimeCallback stores the gap to the device's clock.
 */
public class TimePresenter {

	ITimeView iTimeView;

	public TimePresenter(ITimeView iTimeView) {
		this.iTimeView = iTimeView;
	}

	public void getServerTime() {
		RequestManager.newInstance().get().url(VersionInfo.getServerAddress() + "serverTime")
				.parser(ServerTimeParser.class)
				.enqueue(new ServerTimeCallback(this));
	}

	/**
	 * Callback for the server time request. It stores the gap between server time and device time.
	 */
	static class ServerTimeCallback extends ActionCallback<Long> {
		final TimePresenter presenter;

		ServerTimeCallback(TimePresenter timePresenter) {
			presenter = timePresenter;
		}

		@Override
		public void onFailure(IflyException exception) {
			try {
				// The domain switch happens only while no gap is stored yet. Any exception is just
				// printed.
				if (PreferenceUtils.getInstance().getLong("time_millis_gap") == PreferenceUtils.NOT_STORED) {
					// switch to the next server domain, using the index before it was advanced
					int index = IflytekConfigs.doMainIndex++;
					// Modulo wraps the index around the domain list. For example, with 3 domains an
					// index of 4 selects entry 1.
					VersionInfo.setSeverAddress(IflytekConfigs.doMainName[index % IflytekConfigs.doMainName.length], GuGuApp.getContext());
					if (presenter.iTimeView != null) {
						presenter.iTimeView.onFailure();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onResponse(Long serverTime) {
			long curTime = System.currentTimeMillis();
			// A positive gap means the server clock is ahead. For example, server 1500 and device 1000
			// stores 500.
			PreferenceUtils.getInstance().putLong("time_millis_gap", serverTime - curTime);
		}
	}
}
