/*
 * Feeds the chapter catalog's expandable list, where each group is a GroupViewHolder with a title
 * and a slice of chapters and each child is one Chapter. The group list is the same object the
 * catalog view clears and refills, so rebuilding it and calling notifyDataSetChanged redraws the
 * tree. Child rows colour the chapter name by reading state, using the owner's
 * selectedChapterIndex and a per-row cache check.
 */
package com.iflytek.ggread.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.iflytek.ggread.mvp.bean.Chapter;
import com.iflytek.ggread.mvp.model.BookModel;
import com.txtydq.novel.R;

import java.util.List;

class ExpandAdapter extends BaseExpandableListAdapter {

    /**
     * Owner supplying the context for colour lookups and the selectedChapterIndex used to mark the
     * chapter being read.
     */
    final GuGuBookCatalogView catalogView;
    private Context mContext;
    private LayoutInflater mInflater;

    /**
     * 目录数据：组分组List
     **/
    private List<GuGuBookCatalogView.GroupViewHolder> mData;

    public ExpandAdapter(GuGuBookCatalogView catalogview,
                         Context context, List<GuGuBookCatalogView.GroupViewHolder> data) {
        catalogView = catalogview;
        this.mContext = context;
        this.mInflater = (LayoutInflater) this.mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        this.mData = data;

    }

    @Override
    public Chapter getChild(int groupPosition, int childPosition) {
        // Indexes straight into the shared group list, so an out-of-range group or child throws
        // rather than returning null.
        return mData.get(groupPosition).catalogChapters.get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which is why hasStableIds returns false.
        return childPosition;
    }

    /**
     * 处理章节展示
     */
    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given; text and colour are set again on each call, so
        // nothing stale carries over.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.bookcatalog_list_item,
                    null);
        }

        Chapter catalogChapter = getChild(groupPosition, childPosition);
        int currentIndex = catalogChapter.getChapterIndex();
        // A new BookModel is created for each row bound, to check whether that chapter is cached.
        boolean cached = new BookModel().isChapterCached(catalogChapter);

        TextView tv = (TextView) convertView
                .findViewById(R.id.chapterName);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setSingleLine(true);
        tv.setText(catalogChapter.getChapterName());
        // Colour priority: the uncached colour is set first, then overwritten by the cached
        // colour, then by the reading colour. For example, a cached chapter whose index equals
        // selectedChapterIndex ends up with the reading colour.
        tv.setTextColor(catalogView.context.getResources().getColor(
                R.color.catalog_item_state_uncached));

        if (cached) {
            tv.setTextColor(catalogView.context.getResources().getColor(
                    R.color.catalog_item_state_cached));
        }
        if (catalogView.selectedChapterIndex == currentIndex) {
            tv.setTextColor(catalogView.context.getResources().getColor(
                    R.color.catalog_item_state_reading));
        }

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).catalogChapters.size();
    }

    @Override
    public GuGuBookCatalogView.GroupViewHolder getGroup(int groupPosition) {

        return mData.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * 处理章节卷展示
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(
                    R.layout.bookcatalog_list_group_item, null);
        }
        TextView tv = (TextView) convertView
                .findViewById(R.id.chapterName);
        ImageView groupExpandedImg = (ImageView) convertView
                .findViewById(R.id.group_expanded_img);
        // The arrow points up while the group is open and down while it is closed.
        if (isExpanded) {
            groupExpandedImg.setImageResource(R.drawable.catalog_arrow_up);
        } else {
            groupExpandedImg.setImageResource(R.drawable.catalog_arrow_down);
        }
        // The title comes from the shared holder, so it changes whenever the catalog view rebuilds
        // its groups.
        tv.setText(mData.get(groupPosition).title);
        return convertView;

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
