package com.iflytek.ggread.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.txtydq.novel.R;

/**
 * Stand-in for the sign-in screen: no sign-in service can be had here, so it only says so and
 * never signs anyone in.
 */
public class GuGuLoginActivity extends Activity {

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity, GuGuLoginActivity.class));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(R.string.login_unavailable);
		setContentView(text);
	}
}
