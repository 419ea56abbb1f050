/*
 * Supplies rows for the bookmark list by reading the bookmarks list held on the owning
 * GuGuBookCatalogView, so calling notifyDataSetChanged after that list changes is enough to
 * refresh it. Each row shows the chapter name, then either a percentage position or the saved time
 * when no total is known, and then the saved time.
 */
package com.iflytek.ggread.widget;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.ggread.mvp.bean.Bookmark;
import com.txtydq.novel.R;

import java.util.List;

/**
 * listView效率更新器
 *
 */
class BookmarkEfficientAdapter extends BaseAdapter {

	/**
	 * Owner whose bookmarks field is read on every count and row request; the list passed to the
	 * constructor is not kept.
	 */
	final GuGuBookCatalogView catalogView;
	private LayoutInflater mInflater;
	private int chapterTextColor = Color.BLACK;
	private int volumnTextColor = Color.GRAY;
	private int bookmarkTextSize = 13;

	public BookmarkEfficientAdapter(GuGuBookCatalogView catalogview,
			Context context, List<Bookmark> bookmarkList) {
		catalogView = catalogview;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return ( ( catalogView.bookmarks != null ) ? catalogView.bookmarks.size() : 0 );
	}

	@Override
	public Object getItem(int position) {
		// Returns the Integer position itself, not the Bookmark at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call and convertView is not reused, so a row never
		// carries text from an earlier bookmark.
		LinearLayout linearLayout = (LinearLayout)mInflater.inflate(R.layout.bookmark_list_item, null);
		Bookmark bookmark = null;
		if(catalogView.bookmarks != null) {
			// A position past the end leaves bookmark null, and the row is returned with its
			// layout defaults.
			if(catalogView.bookmarks.size() > 0 && position < catalogView.bookmarks.size()) {
				bookmark = catalogView.bookmarks.get(position);
			}
			if(bookmark != null){
				TextView chapterName = (TextView)linearLayout.findViewById(R.id.chapterName);
				chapterName.setText(bookmark.chapterName);
				chapterName.setTextColor(chapterTextColor);
				chapterName.setEllipsize(TextUtils.TruncateAt.END);
				chapterName.setSingleLine(true);
				TextView bookmarkInfo = (TextView)linearLayout.findViewById(R.id.bookmarkInfo);
				if(bookmark.totalCount > 0){
					// Integer percentage: position 250 with totalCount 1000 gives 250*100/1000 =
					// 25, shown as 位置: 25%. The totalCount > 0 check avoids a division by zero.
					bookmarkInfo.setText("位置: " + bookmark.position * 100 / bookmark.totalCount + "% ");
					
				}else{
					bookmarkInfo.setText(bookmark.bookmarkTime);
				}
				
				bookmarkInfo.setTextSize(bookmarkTextSize);
				bookmarkInfo.setEllipsize(TextUtils.TruncateAt.END);
				bookmarkInfo.setSingleLine(true);
				bookmarkInfo.setTextColor(volumnTextColor);
				TextView bookmarkTime = (TextView)linearLayout.findViewById(R.id.bookmarkTime);
				bookmarkTime.setText(bookmark.bookmarkTime);
				bookmarkTime.setTextSize(bookmarkTextSize);
				bookmarkTime.setEllipsize(TextUtils.TruncateAt.END);
				bookmarkTime.setSingleLine(true);
				bookmarkTime.setTextColor(volumnTextColor);
			}
			
		}
		return linearLayout;
	}

}
