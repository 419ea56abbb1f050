package com.iflytek.ggread.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.ggread.activity.GuGuBookReadActivity;
import com.iflytek.ggread.config.IflytekConfigs;
import com.txtydq.novel.R;

/**
 * Guides the user to the client that can do what this one can't.
 */
public class UpgradeDialog {

	/**
	 * A dialog with the title, the message and the cancel button, and a button that opens the
	 * guide link. The three flags that the caller passes are not used.
	 */
	public static void showDownLoadDialog(final GuGuBookReadActivity activity, String title, String content, String cancel,
			int type, int from, int position) {
		new AlertDialog.Builder(activity).setTitle(title).setMessage(content).setNegativeButton(cancel, null)
				.setPositiveButton(R.string.guide_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IflytekConfigs.getGuideDownloadLink())));
					}
				}).show();
	}
}
