/*
 * Drives the in-reader catalog panel, which holds an expandable chapter list split into groups of
 * 50, a bookmark list, and a bottom bar that downloads the chapters following the one being read.
 * setTotalChapterSize, setCatalog, setBookmarks and updateViewWithData feed and lay out the lists.
 * read and the bookmark listener hand chosen chapters back to the hosting GuGuBookReadActivity.
 * Downloads run either through DownloadChapterPresenter, which reports one chapter at a time to
 * the IDownloadChapterView callbacks, or through BookDownloadManager, whose listener callbacks
 * post Messages to mUIHandler so the bar and list update on the UI thread. The chapters list,
 * selectedChapterIndex and lastDownloadChapterIndex are shared by all of these paths.
 */
package com.iflytek.ggread.widget;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.iflytek.business.common.serverinterface.SystemInfo;
import com.iflytek.business.content.BookManager;
import com.iflytek.business.content.download.BookDownloadConstants;
import com.iflytek.business.content.download.BookDownloadHelper;
import com.iflytek.business.content.download.BookDownloadManager;
import com.iflytek.business.content.download.ICatalogDownloadListener;
import com.iflytek.business.content.download.IChapterDownloadListener;
import com.iflytek.ggread.activity.GuGuBookReadActivity;
import com.iflytek.ggread.activity.GuGuLoginActivity;
import com.iflytek.ggread.config.DataCollection;
import com.iflytek.ggread.config.IflytekConfigs;
import com.iflytek.ggread.db.db_manager.HistoryBookManager;
import com.iflytek.ggread.dialog.UpgradeDialog;
import com.iflytek.ggread.mvp.bean.Bookmark;
import com.iflytek.ggread.mvp.bean.Catalog;
import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.bean.GuGuBook;
import com.iflytek.ggread.mvp.model.BookModel;
import com.iflytek.ggread.mvp.presenter.DownloadChapterPresenter;
import com.iflytek.ggread.mvp.view.IDownloadChapterView;
import com.iflytek.lab.dialog.AlertDialog;
import com.iflytek.lab.util.Logging;
import com.iflytek.util.ToastUtil;
import com.iflytek.util.common.AESUtil;
import com.iflytek.util.common.IflyHelper;
import com.iflytek.util.handler.Dispatch;
import com.iflytek.util.handler.HandleListener;
import com.iflytek.view.GuGuOnReloadListener;
import com.txtydq.novel.R;

import java.util.ArrayList;
import java.util.List;

public class GuGuBookCatalogView implements IDownloadChapterView, GuGuTitleView.OnTitleViewClickListener {
	protected static final String TAG = GuGuBookCatalogView.class.getSimpleName();
	/**
	 * Chapters per catalog group; also used for the group titles and for the group count in
	 * updateViewWithData.
	 */
	private static final int PER_GROUP_COUNT = 50;

	/**
	 * 更新下载进度
	 */
	protected static final int MSG_UPDATE_DOWNLOAD_PROGRESS = 10100;

	/**
	 * 下载错误
	 */
	protected static final int MSG_ERROR_DOWNLOAD = 10102;

	/**
	 * 下载完成
	 */
	protected static final int MSG_COMPLETE_DOWNLOAD = 10101;

	/**
	 * 下载暂停
	 */
	protected static final int MSG_ERROR_STOP = 10104;

	/**
	 * Static, so the last reported progress value is shared by every instance; the chapter
	 * listener's onSuccess reports it to DataCollection.
	 */
	public static int downSize = 0;

	/**
	 * Name given to the chapters that initParam creates, until real catalog entries replace them.
	 */
	private static final String CONST_STR_UNINIT = "UNINIT";// 提前占位,表示该数据尚未加载

	/**
	 * Group and child position of the selected chapter, found by initDataWithPartData. A value of
	 * -1 means not found, and updateViewWithData then skips expanding and selecting.
	 */
	private int currentExpandGroupIndex = -1;
	private int currentExpandGroupChildIndex = -1;

	/**
	 * 已选的章节下标
	 */
	int selectedChapterIndex = 1;

	/**
	 * 章节目录列表(章节对象列表组分组List)
	 */
	private List<GroupViewHolder> listCatalogData = new ArrayList<GroupViewHolder>();

	/**
	 * 是否只显示目录,用于电子书
	 */
	private boolean mIsOnly = false;

	String bookId;

	private String bookName;

	/**
	 * 是否自动缓存
	 */
	private boolean isAutoCaching = false;

	/**
	 * Set true when a chapter download starts and false on success or error; exposed through
	 * isChapterSyncing.
	 */
	boolean isChapterSyncing = false;

	/**
	 * 书签
	 */
	List<Bookmark> bookmarks = new ArrayList<Bookmark>();

	/**
	 * 1-based index of the latest chapter reported by a download. isFollowChaptersDownComplete
	 * also sets it to the first uncached chapter, and the catalog listener uses it as the restart
	 * point.
	 */
	int lastDownloadChapterIndex;

	/**
	 * Chapter total used for the placeholder list, the group count and the bound checked before a
	 * download starts.
	 */
	private int totalChapterSize;

	/**
	 * While true, chapter and bookmark clicks are ignored; updateViewWithData resets it to false.
	 */
	boolean isFlipping;
	Context context;

	public View contentView;

	GuGuBook book;

	private View loadingView;
	private View mainView;
	private View mErrorView;

	/**
	 * 没有书签标签
	 */
	private TextView noBookmarkView;
	private GuGuTitleView mTitleView;

	/**
	 * Recreated on each setCatalog; ExpandAdapter reads selectedChapterIndex and context back from
	 * this view.
	 */
	ExpandAdapter adapter;

	private ExpandableListView listView;
	private ListView bookmarkListView;
	private BookmarkEfficientAdapter bookmarkAdapter;

	private TextView catalogTextView;
	private View catalogViewSelector;
	private TextView bookmarkTextView;
	private View bookmarkViewSelector;

	// 底部下载布局
	TextView downloadTip;
	ImageView downloadImgView;
	private RelativeLayout catalogDownloadView;

	/** 章节列表 */
	List<Chapter> chapters;

	/** 记录当前选中的目录为书签还是章节，true为书签，false 为 章节 */
	boolean currentSelectedIsBookmark;

	/** 折叠视图展开时的动画  */
	private Animation enterAnim;

	/** 折叠视图关闭时的动画  */
	private Animation exitAnim;

	/**
	 * Passed to BookManager.isChapterFree in read, to decide whether a chapter needs login.
	 */
	private String mFeeChapterIndex;

	private DownloadChapterPresenter downloadChapterPresenter;

	/**
	 * 网络连接错误的回调接口
	 */
	GuGuOnReloadListener mOnReloadListener;

	/**
	 * Catalog callbacks for the BookDownloadManager path: the auto-caching flag covers the catalog
	 * fetch, and on success the purchased-chapter download begins.
	 */
	ICatalogDownloadListener mCatalogDownloadListener = new ICatalogDownloadListener() {

		@Override
		public void onError(int error) {
			setAutoCaching(false);

		}

		@Override
		public void onStart() {
			setAutoCaching(true);
		}

		@Override
		public void onSuccess(String filename) {

			int chapterIndex = selectedChapterIndex;

			// Resumes past what was already fetched. With selected chapter 10 and
			// lastDownloadChapterIndex 25, the download starts at 25; when
			// lastDownloadChapterIndex is 0 or not larger, it starts at the selected chapter.
			if (0 != lastDownloadChapterIndex && lastDownloadChapterIndex > selectedChapterIndex) {
				chapterIndex = lastDownloadChapterIndex;
			}

			setAutoCaching(false);
			BookDownloadManager.getInstance(context).downloadPurchasedChapters(bookId, chapterIndex, mChapterDownloadListener);

		}
	};

	/**
	 * 下载章节的监听器
	 */
	IChapterDownloadListener mChapterDownloadListener = new IChapterDownloadListener() {

		@Override
		public void onError(int error) {
			// Syncing ends on every error, including the code that returns without any message.
			isChapterSyncing = false;
			// Error 1001 is dropped with no UI change; 1004 is posted as MSG_ERROR_STOP, and any
			// other code as MSG_ERROR_DOWNLOAD.
			if (error == 1001) {
				return;
			}

			if (error == 1004) {

				Message message = new Message();
				message.what = MSG_ERROR_STOP;

				Dispatch.getInstance().sendMessageDelayedUiThread(message, 0L, TAG, mUIHandler);
			} else {
				Message message = new Message();
				message.what = MSG_ERROR_DOWNLOAD;

				Dispatch.getInstance().sendMessageDelayedUiThread(message, 0L, TAG, mUIHandler);
			}

		}

		@Override
		public void onProgress(int total, int up, int chapterIndex, int sum) {
			downSize = up;
			String text = "";

			if (chapters != null) {
				// Progress text is built from the reported chapterIndex and the size of the
				// chapters list; with no list the text stays empty.
				text = context.getString(R.string.catalog_downloading_with_args, chapterIndex, chapters.size());
			}

			lastDownloadChapterIndex = chapterIndex;

			Message message = new Message();
			message.what = MSG_UPDATE_DOWNLOAD_PROGRESS;
			message.obj = text;
			message.arg1 = chapterIndex;
			// A zero-delay post through Dispatch, so mUIHandler applies the change on the UI
			// thread.
			Dispatch.getInstance().sendMessageDelayedUiThread(message, 0L, TAG, mUIHandler);

		}

		@Override
		public void onStart() {
			// Requires setBook to have been called. A book missing from reading history is saved
			// there, and a local broadcast asks the bookshelf to refresh.
			GuGuBook historyBook = HistoryBookManager.getInstance().getBookById(book.getContentID());
			if (null == historyBook) {
				book.setReadType("1");
				book.setItemType(8);
				HistoryBookManager.getInstance().saveHistoryBook(book);
				Intent download = new Intent("com.iflytek.ggread.ACTION_BOOK_SHELF_ADD");
				LocalBroadcastManager.getInstance(context).sendBroadcast(download);// 发送书架更新的广播
			}
			isChapterSyncing = true;

		}

		@Override
		public void onSuccess(String filename) {
			isChapterSyncing = false;
			Message message = new Message();
			message.what = MSG_COMPLETE_DOWNLOAD;

			// Reports the last progress value stored in downSize by onProgress.
			DataCollection.collectDownLoadChapter(bookId, "" + downSize, "0");
			Dispatch.getInstance().sendMessageDelayedUiThread(message, 0L, TAG, mUIHandler);

		}
	};

	/**
	 * Handles every posted download Message on the UI thread, as getMode declares.
	 */
	HandleListener mUIHandler = new HandleListener() {

		@Override
		public Mode getMode() {
			return Mode.UI_THREAD;
		}

		@Override
		public void handleMessage(Message msg) {
			int what = msg.what;

			switch (what) {

			case MSG_UPDATE_DOWNLOAD_PROGRESS:
				// Any String, including the empty one onProgress sends when chapters is null,
				// turns auto-caching on and updates the tip.
				if (msg.obj instanceof String) {
					setAutoCaching(true);
					updateChapterState((String) msg.obj);
				}
				downloadImgView.setVisibility(View.VISIBLE);
				downloadImgView.setSelected(true);

				break;

			case MSG_ERROR_DOWNLOAD:
				setAutoCaching(false);
				downloadImgView.setSelected(true);
				downloadImgView.setVisibility(View.GONE);
				showDownloadError();

				break;

			case MSG_ERROR_STOP:
				setAutoCaching(false);
				downloadImgView.setSelected(true);
				downloadImgView.setVisibility(View.VISIBLE);
				showDownloadStop();
				break;

			case MSG_COMPLETE_DOWNLOAD:
				// On completion the check runs again from the selected chapter. If a later chapter
				// is still uncached, a new download starts; otherwise the bar shows complete.
				if (!isFollowChaptersDownComplete()) {
					startDownloadChapters();
				} else {
					updateDownloadComplete();
				}

			default:
				break;
			}

		}
	};

	/**
	 * Inflates the panel and wires every child view and listener. The host must be a
	 * GuGuBookReadActivity, because several paths cast context to it.
	 */
	public GuGuBookCatalogView(Activity context) {
		this.context = context;
		downloadChapterPresenter = new DownloadChapterPresenter(this);
		contentView = LayoutInflater.from(this.context).inflate(R.layout.gugu_activity_book_catalog, null);
		loadingView = contentView.findViewById(R.id.loading_layout);
		mainView = contentView.findViewById(R.id.mainLayout);
		mErrorView = contentView.findViewById(R.id.error_loading);
		if (null != mErrorView) {
			mErrorView.setVisibility(View.GONE);
		}
		noBookmarkView = (TextView) contentView.findViewById(R.id.no_data_button);

		mTitleView = (GuGuTitleView) contentView.findViewById(R.id.titleView);
		mTitleView.setOnTitleViewClickListener(this);
		mTitleView.setTitle(bookName);

		// Below API 19 the status bar spacer is hidden.
		if (Build.VERSION.SDK_INT < 19) {
			View sb = contentView.findViewById(R.id.status_bar);
			if (sb != null) {
				sb.setVisibility(View.GONE);
			}
		}

		listView = (ExpandableListView) contentView.findViewById(R.id.bookCatalogList);
		// The default expand arrow is removed; ExpandAdapter.getGroupView draws its own.
		listView.setGroupIndicator(null);

		listView.setOnChildClickListener(new OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				ExpandAdapter adapter = (ExpandAdapter) parent.getExpandableListAdapter();
				Chapter catalogChapter = adapter.getChild(groupPosition, childPosition);

				read(catalogChapter);

				return false;
			}
		});

		bookmarkListView = (ListView) contentView.findViewById(R.id.bookmarkList);
		bookmarkListView.setOnItemClickListener(bookmarkListListener);

		catalogTextView = (TextView) contentView.findViewById(R.id.catalog);
		catalogViewSelector = contentView.findViewById(R.id.catalog_sel_pointer);
		catalogTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentSelectedIsBookmark = false;
				setCurrentSelectedStatus();
			}
		});

		bookmarkTextView = (TextView) contentView.findViewById(R.id.bookmark);
		bookmarkViewSelector = contentView.findViewById(R.id.bookmark_sel_pointer);
		bookmarkTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				currentSelectedIsBookmark = true;
				setCurrentSelectedStatus();
			}
		});

		downloadTip = (TextView) contentView.findViewById(R.id.catalog_download_tip);
		downloadImgView = (ImageView) contentView.findViewById(R.id.catalog_download_img);
		catalogDownloadView = (RelativeLayout) contentView.findViewById(R.id.catalog_download_view);
		// Checks run in this order: the download switch, already complete, no network, and an
		// empty chapter list. Only after all of them pass does a click stop a running download or
		// start a new one, asking first when not on Wi-Fi.
		catalogDownloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 不可下载
				if (IflytekConfigs.downloadSwitch[1]) {
					// With downloadSwitch[1] set, the bar only offers the guide dialog (when a
					// guide link exists) and never starts a download.
					if (!TextUtils.isEmpty(IflytekConfigs.getGuideDownloadLink())) {
						UpgradeDialog.showDownLoadDialog((GuGuBookReadActivity) context, "提示", IflytekConfigs.BATCH_CONTENT, IflytekConfigs.CANCLE_TEXT, 1, 1, 1);
					}
					return;
				}

				// Completion is detected by comparing the tip text with the string that
				// updateDownloadComplete sets.
				if (downloadTip.getText().toString().equals(context.getString(R.string.catalog_download_complete))) {
					// 如果下载已经完成
					return;
				}

				if (!IflyHelper.isConnectNetwork(context)) {

					// Offline, the toast appears only when later chapters still need downloading;
					// the check also updates lastDownloadChapterIndex.
					boolean flag = isFollowChaptersDownComplete(); // 是否已经全部下载

					if (!flag) {
						// 下载完成无提示
						ToastUtil.showToast(R.string.catalog_download_net_not_connect);
					}
					return;
				}

				// 章节数据为空，视为获取网络错误
				if (null != chapters && chapters.size() == 0) {
					ToastUtil.showToast(R.string.catalog_download_net_not_connect);
					return;
				}

				// A manual download in progress, as opposed to the catalog auto-cache, is stopped
				// by a second click.
				if (!isAutoCaching() && isDownloading()) { // 如果当前的状态为正在下载，点击停止下载
					Logging.d(TAG, "stopDownload : call stop");
					stopDownload();
				} else {
					boolean isWifiConn = IflyHelper.isWifiConnect(context);

					if (isWifiConn) { // 如果是wifi网络则直接添加下载
						startDownloadChapters();
					} else {
						// 如果不是Wifi网络则需要进行二次提示添加下载
						final AlertDialog dialog = new AlertDialog(context);

						dialog.setTitle(R.string.catalog_download_no_wifi_title);
						dialog.setMessage(R.string.catalog_download_no_wifi);

						// Here the negative button continues the download and the positive button
						// cancels.
						dialog.setNegativeButton(R.string.catalog_download_continue_download, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int which) {
								startDownloadChapters();
								dialog.dismiss();
							}
						});
						dialog.setHighlight(0);
						dialog.setPositiveButton(R.string.catalog_download_cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dlg, int which) {
								dialog.dismiss();
							}
						});

						dialog.show();
					}

				}

			}
		});

		if (!isAutoCaching()) {
			// Registers the chapter listener with the shared BookDownloadManager, so its callbacks
			// reach this view.
			BookDownloadManager.getInstance(this.context).setChapterDownloadListener(mChapterDownloadListener);
		}

		// The panel becomes visible when the enter animation starts and gone when the exit
		// animation ends, so isShow follows the animation state.
		enterAnim = AnimationUtils.loadAnimation(this.context, R.anim.book_reading_catalog_enter);
		enterAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				contentView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		exitAnim = AnimationUtils.loadAnimation(this.context, R.anim.book_reading_catalog_exit);
		exitAnim.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				contentView.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 返回按钮或者关闭按钮点击事件
	 */
	@Override
	public void onClick(GuGuTitleView titleView, int buttonId) {

		// Only the back button is handled. In catalog-only mode it closes the reading activity
		// instead of just the panel.
		if (buttonId == GuGuTitleView.BUTTON_BACK) {
			if (isOnlyViewCatalog()) {
				finishReadingPage();

			} else {
				hide();
			}

		}

	}

	/**
	 * Requires the host to be a GuGuBookReadActivity.
	 */
	private void finishReadingPage() {
		((GuGuBookReadActivity) context).finishReadingActivity();

	}

	/**
	 * 根据已下载的章节数据初始化章节章节布局
	 */
	private void initDataWithPartData(List<Chapter> catalogChapters) {

		// 更新已缓存的数据
		updateChaptersCacheData(catalogChapters);

		// Rebuilds listCatalogData from the whole chapters list, not only the passed part. For
		// example, 120 chapters give 3 groups covering positions 0–49, 50–99 and 100–119, titled
		// 1—50, 51—100 and 101—150.
		if (chapters != null && chapters.size() > 0) {
			totalChapterSize = chapters.size();

			if (listCatalogData != null && listCatalogData.size() > 0) {
				listCatalogData.clear();
			}
			int partCount = 0;
			// Ceiling division: 100 chapters give 2 groups, and 101 give 3.
			if (totalChapterSize % PER_GROUP_COUNT == 0) {
				partCount = totalChapterSize / PER_GROUP_COUNT;
			} else {
				partCount = totalChapterSize / PER_GROUP_COUNT + 1;
			}
			// 默认最后一组的章节数为0
			int[] countArray = new int[partCount];

			for (int i = 0; i < partCount; i++) {
				for (int j = 0; j < countArray[i] + PER_GROUP_COUNT; j++) {
					if (i * PER_GROUP_COUNT + j >= chapters.size())
						break;
				}
			}

			int startIndex = 0;
			int endIndex = 0;

			for (int i = 0; i < partCount; i++) {
				if (i == 0) {
					startIndex = 0;
					endIndex = startIndex + PER_GROUP_COUNT - 1;
				} else {
					startIndex = endIndex + 1;
					endIndex = startIndex + PER_GROUP_COUNT - 1;
				}

				endIndex += countArray[i];

				// Clamps the last group to the end of the list.
				if (endIndex >= chapters.size()) {
					endIndex = chapters.size() - 1;
				}

				GroupViewHolder groupViewHolder = new GroupViewHolder();
				groupViewHolder.title = i * PER_GROUP_COUNT + 1 + "—" + (i * PER_GROUP_COUNT + PER_GROUP_COUNT);

				List<Chapter> chapterArrayList = new ArrayList<Chapter>();
				for (int j = startIndex; j <= endIndex; ++j) {
					if (j >= chapters.size())
						break;
					Chapter catalogChapter = chapters.get(j);

					// Null entries are skipped, so a group can hold fewer chapters than its range.
					if (catalogChapter != null) {
						int currentIndex = catalogChapter.getChapterIndex();
						chapterArrayList.add(catalogChapter);

						// Records where the selected chapter sits. For example,
						// selectedChapterIndex 73 at list position 72 gives group 1, child 22,
						// which updateViewWithData later uses.
						if (selectedChapterIndex == currentIndex) {
							currentExpandGroupIndex = i;
							currentExpandGroupChildIndex = j - startIndex;

						}

					}
				}
				groupViewHolder.catalogChapters = chapterArrayList;
				listCatalogData.add(groupViewHolder);

			}

		}

	}

	/**
	 * 初始化参数
	 */
	private void initParam() {
		// Only refills an existing list, so it does nothing until setCatalog first assigns
		// chapters.
		if (chapters == null) {
			return;
		}

		if (chapters != null) {
			chapters.clear();
		}

		try {
			// Fills chapters with totalChapterSize entries numbered 1..N, which
			// updateChaptersCacheData later overwrites with real ones.
			for (int i = 0; i < totalChapterSize; i++) {
				Chapter catalogChapter = new Chapter();
				catalogChapter.setChapterIndex(i + 1);
				catalogChapter.setChapterName(CONST_STR_UNINIT);
				chapters.add(catalogChapter);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 是否正在缓存
	 */
	public boolean isAutoCaching() {
		return isAutoCaching;
	}

	public boolean isChapterSyncing() {
		return isChapterSyncing;
	}

	/**
	 * 下载中
	 */
	final boolean isDownloading() {
		// Asks the shared download manager, so the answer covers downloads started by any caller.
		return BookDownloadManager.getInstance(context).isDownloading();
	}

	/**
	 * 本地缓存是否连续
	 */
	final boolean isFollowChaptersDownComplete() {
		boolean flag = false;
		if (chapters != null) {
			BookModel bookModel = new BookModel();

			// Scans from the selected chapter to the end; the -1 is there because chapter indexes
			// are 1-based. The first uncached chapter is stored in lastDownloadChapterIndex and
			// false is returned. Null entries count as cached, a null list returns false, and a
			// selectedChapterIndex of 0 or less skips the loop and returns true.
			for (int i = selectedChapterIndex - 1; i >= 0 && i < chapters.size(); ++i) {

				Chapter chapter = chapters.get(i);

				if (chapter != null) {
					if (!bookModel.isChapterCached(chapter)) {
						lastDownloadChapterIndex = chapter.getChapterIndex();
						return false;
					}
				}
			}
			flag = true;
		}

		return flag;
	}

	public boolean isOnlyViewCatalog() {
		return mIsOnly;
	}

	public boolean isShow() {
		return contentView.getVisibility() == View.VISIBLE;
	}

	/**
	 * 设置目录的选中状态
	 */
	final void setCurrentSelectedStatus() {
		// The catalog tab shows the chapter list and the download bar. The bookmark tab shows the
		// bookmark list and, when there are no bookmarks, the no-bookmark label.
		if (!currentSelectedIsBookmark) {
			catalogViewSelector.setVisibility(View.VISIBLE);
			catalogTextView.setSelected(true);

			bookmarkViewSelector.setVisibility(View.GONE);
			bookmarkTextView.setSelected(false);
			catalogDownloadView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);

			bookmarkListView.setVisibility(View.GONE);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			noBookmarkView.setVisibility(View.GONE);
		} else {
			catalogViewSelector.setVisibility(View.GONE);
			catalogTextView.setSelected(false);

			bookmarkViewSelector.setVisibility(View.VISIBLE);
			bookmarkTextView.setSelected(true);

			catalogDownloadView.setVisibility(View.GONE);
			bookmarkListView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
			if (bookmarkAdapter != null) {
				bookmarkAdapter.notifyDataSetChanged();
			}
			bookmarkListView.invalidate();
			if (bookmarks == null || bookmarks.isEmpty()) {
				noBookmarkView.setVisibility(View.VISIBLE);
				noBookmarkView.setText(R.string.catalog_no_bookmark_yet);
			} else {
				noBookmarkView.setVisibility(View.GONE);
			}
		}
	}

	private void showMainView() {

		// Shows the catalog and hides both the loading and error views.
		mainView.setVisibility(View.VISIBLE);
		hideLoadingView();
		hideErrorView();

	}

	@Override
	public void showDownloadingView() {

	}

	/**
	 * 章节下载成功，继续下载下一章并存储当前章节
	 */
	@Override
	public void showDownloadSuccessView(Chapter chapter) {
		// 存储下载到的章节index
		lastDownloadChapterIndex = chapter.getChapterIndex();

		/**
		 * 判断是否收费章节
		 */
		if ((chapter.getChapterIndex() + 1) > book.getFeeChapterIndex()) {

			// The gate applies when the next chapter lies past the fee index. With fee index 20,
			// downloading chapter 19 checks 20 > 20 and continues, while chapter 20 checks 21 > 20
			// and stops here for guests, or when chapter.isChapterOrder() is false.
			if (!SystemInfo.isLogin()) {
				ToastUtil.showToast("免费章节下载完毕");
				return;// 游客下载部分章节
			}

			if (!chapter.isChapterOrder()) {
				return;
			}

		}

		String text = context.getString(R.string.catalog_downloading_with_args, lastDownloadChapterIndex, chapters.size());
		downloadImgView.setVisibility(View.VISIBLE);
		downloadImgView.setSelected(true);
		updateChapterState(text);

		// Requests the next single chapter, so each success callback extends the chain until the
		// gate above ends it.
		downloadChapterPresenter.download(bookId, chapter.getChapterIndex() + 1, 1);

		/**
		 * 存储下载到的章节文件
		 */
		String filePath = String.format(BookDownloadConstants.PATH_BOOK_CHAPTER, bookId, chapter.getChapterIndex());
		// The chapter content is encrypted with AESUtil and written to the per-book, per-index
		// chapter path after the next request has been issued; write failures are only printed.
		try {
			BookDownloadHelper.writeDataToFile(filePath, AESUtil.encrypt("AES_KEY_PLACEHOLDER", chapter.getChapterContent()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void showDownloadErrorView() {
		ToastUtil.showToast("下载失败");
	}

	@Override
	public void hideDownloadingView() {

	}

	/**
	 * Restores the idle tip and unselected icon, then shows the network-error toast.
	 * showDownloadStop does the same without the toast.
	 */
	protected void showDownloadError() {
		downloadImgView.setVisibility(View.VISIBLE);
		downloadImgView.setSelected(false);

		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_def));
			downloadTip.setText(R.string.catalog_download_follow_chapters);
		}

		ToastUtil.showToast(R.string.catalog_download_net_err);
	}

	protected void showDownloadStop() {
		downloadImgView.setVisibility(View.VISIBLE);
		downloadImgView.setSelected(false);

		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_def));
			downloadTip.setText(R.string.catalog_download_follow_chapters);
		}
	}

	public void hideErrorView() {
		if (mErrorView != null) {
			mErrorView.setVisibility(View.GONE);
		}
	}

	public void hideLoadingView() {
		loadingView.setVisibility(View.GONE);
	}

	/**
	 * Clicks on the error view call the reload listener, if one is set.
	 */
	public void showErrorView() {
		hideLoadingView();
		if (mErrorView != null) {
			mErrorView.setVisibility(View.VISIBLE);
			mErrorView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mOnReloadListener != null) {
						mOnReloadListener.onClickReload();
					}
				}
			});
		}
	}

	public void showLoadingView() {
		loadingView.setVisibility(View.VISIBLE);
		hideErrorView();
	}

	/**
	 * 开始下载
	 */
	final void startDownloadChapters() {
		// A saved position beyond the chapter total is reported as a server error, and nothing
		// starts.
		if (lastDownloadChapterIndex > totalChapterSize) {
			ToastUtil.showToast(R.string.catalog_download_server_exception);
		} else {
			// This check also moves lastDownloadChapterIndex to the first uncached chapter.
			boolean isDownComplete = isFollowChaptersDownComplete();
			if (isDownComplete) {
				updateDownloadComplete();
			} else {
				// Books with source 1 use the presenter chain from the selected chapter. Others
				// fetch the catalog first, and mCatalogDownloadListener then downloads the
				// purchased chapters.
				if (null != book && 1 == book.getBookSource()) {
					downloadChapterPresenter.download(bookId, selectedChapterIndex, 1);
				} else {
					BookDownloadManager.getInstance(context).downloadCatalogList(bookId, totalChapterSize, mCatalogDownloadListener);
					updateDownloadPrepare();
				}

			}
		}

	}

	final void stopDownload() {
		BookDownloadManager.getInstance(context).stopDownload();
	}

	private void toCheckIsOrder(Chapter catalogChapter) {
		// Both hand-offs to the activity are skipped while isFlipping is set or when the chapter
		// is null.
		if (!isFlipping && catalogChapter != null) {
			((GuGuBookReadActivity) context).openPendChapter(catalogChapter);
		}
	}

	private void toReadingPage(Chapter catalogChapter) {
		if (!isFlipping && catalogChapter != null) {
			((GuGuBookReadActivity) context).enterReadingPageFromCatalog(catalogChapter, 0);
		}

	}

	/**
	 * 更新下载提示语
	 * 
	 * @param text
	 *            提示语
	 */
	final void updateChapterState(String text) {
		// Redraws the chapter rows so cached colours follow the download, then shows the text in
		// the downloading colour.
		if (listView != null && adapter != null) {
			adapter.notifyDataSetChanged();
			listView.invalidate();
		}

		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_downloading));
			downloadTip.setText(text);
		}

	}

	/**
	 * 更新已缓存的Chapter信息到全局变量
	 * 
	 * @param chapterArrayList
	 *            已缓存的章节
	 */
	private void updateChaptersCacheData(List<Chapter> chapterArrayList) {
		// Copies a part into chapters by chapter index: a part whose first chapter is 51, with 10
		// entries, replaces positions 50–59. Entries are taken as consecutive. A null or too-short
		// chapters list throws; the exception is printed, and copies already made stay in place.
		int size = 0;
		int chapterOffSet = 0;

		try {
			if (chapterArrayList != null) {
				size = chapterArrayList.size();
			}

			if (size > 0) {
				Chapter catalogChapter = chapterArrayList.get(0);
				chapterOffSet = catalogChapter.getChapterIndex() - 1;

				for (int i = chapterOffSet; i < (chapterOffSet + size); ++i) {
					Chapter tmpChapter = chapterArrayList.get(i - chapterOffSet);
					chapters.set(i, tmpChapter);
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * @return the book
	 */
	public GuGuBook getBook() {
		return book;
	}

	public String getBookId() {
		return bookId;
	}

	public void hide() {
		// Starting the exit animation only when the panel is visible keeps repeated calls from
		// replaying it.
		if (contentView.getVisibility() == View.VISIBLE)
			contentView.startAnimation(exitAnim);
	}

	/**
	 * 免费章节直接阅读；收费章节未登录时先登录，已登录时检查是否已购买
	 * 
	 * @param catalogChapter
	 *            要阅读的章节
	 */
	public void read(Chapter catalogChapter) {

		// Paid chapters need login, and without it the login screen opens. Logged-in users go
		// through openPendChapter, and free chapters open at offset 0.
		if (!BookManager.getInstance().isChapterFree(catalogChapter.getChapterIndex(), mFeeChapterIndex)) {
			if (!SystemInfo.isLogin()) { // 未登录状态
				GuGuLoginActivity.start((Activity) context);
				ToastUtil.showToast(R.string.catalog_login_first);
			} else {// 已登陆状态
				toCheckIsOrder(catalogChapter);
			}
		} else {// 免费章节
			toReadingPage(catalogChapter);
		}
	}

	/**
	 * Refreshes the chapter list so the rows redraw whenever the caching state changes.
	 */
	public void setAutoCaching(boolean isAutoCaching) {
		this.isAutoCaching = isAutoCaching;

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * @param book
	 *            the book to set
	 */
	public void setBook(GuGuBook book) {
		this.book = book;
	}

	public void setBookId(String bookId) {
		this.bookId = bookId;
	}

	/**
	 * @param bookName
	 *            the bookName to set
	 */
	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setBookmarks(List<Bookmark> bookmarks) {
		// Copies the given list into this view's own list, which the bookmark adapter reads; a
		// null argument throws.
		this.bookmarks.clear();
		this.bookmarks.addAll(bookmarks);
		// The adapter is created and bound once; later calls only notify it.
		if (bookmarkAdapter == null) {
			bookmarkAdapter = new BookmarkEfficientAdapter(this, context, bookmarks);
			bookmarkListView.setAdapter(bookmarkAdapter);
		} else {
			bookmarkAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * 设置目录信息
	 * 
	 * @param catalog
	 *            目录
	 * @param chapterPosition
	 *            选中的章节下标
	 */
	public void setCatalog(Catalog catalog, int chapterPosition) {

		// Resets the selection and the found group position before the groups are rebuilt.
		showMainView();

		this.selectedChapterIndex = chapterPosition;
		currentExpandGroupIndex = -1;
		currentExpandGroupChildIndex = -1;

		if (bookName != null && mTitleView != null) {
			mTitleView.setTitle(bookName, 0, 0, false);
		}

		// 初始化部分章节数据，合入已有的章节列表；没有列表，或目录从第1章起且比已有列表长时，取目录的列表
		if (chapters == null || catalog.getChapters().size() > chapters.size() && catalog.getChapters().get(0).getChapterIndex() == 1) {
			chapters = catalog.getChapters();
		}
		// Groups are rebuilt from chapters after the catalog's part has been merged in.
		initDataWithPartData(catalog.getChapters());

		// 设置目录适配器，设置目录列表
		adapter = new ExpandAdapter(this, context, listCatalogData);
		// A new adapter over the refilled listCatalogData replaces any earlier one.
		listView.setAdapter(adapter);

	}

	public void setFeeChapterIndex(String feeChapterIndex) {
		this.mFeeChapterIndex = feeChapterIndex;
	}

	public void setLastDownloadChapterIndex(int lastDownloadChapterIndex) {
		this.lastDownloadChapterIndex = lastDownloadChapterIndex;
	}

	public void setOnReloadListener(GuGuOnReloadListener onReloadListener) {
		mOnReloadListener = onReloadListener;
	}

	public void setOnlyViewCatalogFlag(boolean isOnly) {
		mIsOnly = isOnly;
	}

	public void setSelectedChapter(int chapter) {
		selectedChapterIndex = chapter;
	}

	/**
	 * 设置总章节数并初始化参数
	 * 
	 * @param total
	 *            总章节数
	 */
	public void setTotalChapterSize(int total) {
		// The total also drives the group count in updateViewWithData and the bound checked in
		// startDownloadChapters.
		totalChapterSize = total;

		// 初始化参数
		initParam();

	}

	public void show() {
		if (contentView.getVisibility() != View.VISIBLE) {
			// Starting the enter animation only when the panel is hidden keeps repeated calls from
			// replaying it.
			contentView.startAnimation(enterAnim);
		}

	}

	/**
	 * 更新章节完本状态
	 */
	protected void updateDownloadComplete() {
		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_download_cmpl));
			downloadTip.setText(R.string.catalog_download_complete);
		}
		downloadImgView.setSelected(true);
		downloadImgView.setVisibility(View.GONE);
	}

	/**
	 * 更新章节状态为未开始状态
	 */
	protected void updateDownloadInit() {
		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_def));
			downloadTip.setText(R.string.catalog_download_follow_chapters);
		}
		downloadImgView.setSelected(false);
		downloadImgView.setVisibility(View.VISIBLE);
	}

	/**
	 * 更新当前状态为准备状态
	 */
	protected void updateDownloadPrepare() {
		if (downloadTip != null) {
			downloadTip.setTextColor(context.getResources().getColor(R.color.catalog_download_view_state_downloading));
			downloadTip.setText(R.string.catalog_download_prepare);
		}
		downloadImgView.setSelected(true);
		downloadImgView.setVisibility(View.VISIBLE);
	}

	/**
	 * 加载章节列表并选中跳转
	 */
	public void updateViewWithData() {
		isFlipping = false;

		// Needs setCatalog to have found the selected chapter. Its group is then expanded, every
		// other group collapsed, and the row selected.
		if (currentExpandGroupIndex != -1 && currentExpandGroupChildIndex != -1 && (chapters != null && chapters.size() > 0)) {

			listView.expandGroup(currentExpandGroupIndex);

			int partCount = 0;
			// The same ceiling division as in initDataWithPartData, applied here to
			// totalChapterSize.
			if (totalChapterSize % PER_GROUP_COUNT == 0) {
				partCount = totalChapterSize / PER_GROUP_COUNT;
			} else {
				partCount = totalChapterSize / PER_GROUP_COUNT + 1;
			}

			for (int i = 0; i < partCount; i++) {
				if (i != currentExpandGroupIndex) {
					listView.collapseGroup(i);
				}
			}

			listView.setSelectedChild(currentExpandGroupIndex, currentExpandGroupChildIndex, true);
		}

		// 设置为当前的状态：目录或书签列表
		setCurrentSelectedStatus();

		// The bar starts as complete or idle, depending on whether every chapter from the selected
		// one onward is cached.
		boolean isDownComplete = isFollowChaptersDownComplete();

		if (isDownComplete) {
			updateDownloadComplete();
		} else {
			updateDownloadInit();
		}

	}

	/**
	 * 书签listview的item监听处理
	 */
	AdapterView.OnItemClickListener bookmarkListListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Ignored during a page flip or when there is no bookmark list.
			if (isFlipping || bookmarks == null) {
				return;
			}

			Bookmark bookmark = bookmarks.get(position);

			if (bookmark != null) {
				// Builds a minimal Chapter from the bookmark and opens it at the bookmark's saved
				// position.
				Chapter catalogChapter = new Chapter();
				catalogChapter.setChapterIndex(bookmark.chapterIndex);
				catalogChapter.setChapterName(bookmark.chapterName);
				((GuGuBookReadActivity) context).enterReadingPageFromCatalog(catalogChapter, bookmark.position);
			}

		}
	};

	/**
	 * 目录分组数据
	 */
	static class GroupViewHolder {
		/**
		 * A label such as 51—100, built from the group number rather than from the chapters the
		 * group actually holds.
		 */
		public String title;

		/**
		 * The chapters of this group, in list order, with null entries left out.
		 */
		public List<Chapter> catalogChapters;
	}

}
