package com.iflytek.ggread.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.txtydq.novel.R;

/**
 * A title bar: the back button ("返回", button id 1) and the title.
 */
public class GuGuTitleView extends LinearLayout {

	public interface OnTitleViewClickListener {
		void onClick(GuGuTitleView titleView, int buttonId);
	}

	/**
	 * The id that the back button reports.
	 */
	public static final int BUTTON_BACK = 1;

	private final TextView titleText;
	private OnTitleViewClickListener listener;

	public GuGuTitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setGravity(Gravity.CENTER_VERTICAL);
		// Converts 12dp to pixels for this display, so the back label's padding scales with screen
		// density. For example, 12dp becomes 24px at density 2.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		TextView back = new TextView(context);
		back.setText(R.string.title_back);
		back.setTextColor(getResources().getColor(R.color.catalog_item_state_reading));
		back.setPadding(padding, padding, padding, padding);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is read at click time, so setting or replacing it after
				// construction takes effect on the next click.
				if (listener != null) {
					listener.onClick(GuGuTitleView.this, BUTTON_BACK);
				}
			}
		});
		addView(back);
		titleText = new TextView(context);
		titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleText.setSingleLine(true);
		addView(titleText);
	}

	public void setOnTitleViewClickListener(OnTitleViewClickListener listener) {
		this.listener = listener;
	}

	public void setTitle(String title) {
		titleText.setText(title);
	}

	/**
	 * The title with an icon on either side (0 for none), bold or not.
	 */
	public void setTitle(String title, int leftIconRes, int rightIconRes, boolean bold) {
		setTitle(title);
		// The icons sit left and right of the text at their own intrinsic size. The top and bottom
		// stay empty.
		titleText.setCompoundDrawablesWithIntrinsicBounds(leftIconRes, 0, rightIconRes, 0);
		// Fake bold thickens the glyphs through the paint, so it works with a font that has no
		// bold face.
		titleText.getPaint().setFakeBoldText(bold);
	}
}
