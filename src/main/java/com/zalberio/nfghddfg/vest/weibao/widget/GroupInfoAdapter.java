/*
 * Adapter for a paged list of groups, each row showing a name and a formatted device count, with
 * an optional "loading" footer as the last row. setData replaces the rows and addData appends them
 * with a range insert. showFooter and hideFooter add or remove the extra row, and getItemCount and
 * getItemViewType both depend on that flag. Row taps go to the listener given at construction.
 */
package com.zalberio.nfghddfg.vest.weibao.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.ViewHolder> {
    // ItemView 或 FooterView 类型
    private static final int TYPE_ITEM   = 0;
    private static final int TYPE_FOOTER = 1;

    public interface OnItemClickListener {
        void onClick(GroupInfo item, int position);
    }

    private final List<GroupInfo> data = new ArrayList<>();
    private final OnItemClickListener listener;
    private boolean showFooter = false;

    public GroupInfoAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * The list must be non-null, because addAll throws NullPointerException on null. Rows are
     * copied into the adapter's own list.
     */
    public void setData(List<GroupInfo> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GroupInfo> list) {
        // The range starts at the old data size, so if the footer is shown the new rows are placed
        // before it and it moves down. For example, 10 rows plus 5 new ones are inserted at
        // positions 10 to 14, and the footer moves to 15.
        int start = data.size();
        data.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    /**
     * Returns the live internal list. Changes made through it bypass the adapter's notifications.
     */
    public List<GroupInfo> getData() {
        return data;
    }

    /** 显示窗尾 ("加载中…") */
    public void showFooter() {
        // The flag is set first, so getItemCount already includes the footer. With 10 rows the
        // count is 11 and the insert is reported at 10.
        if (!showFooter) {
            showFooter = true;
            notifyItemInserted(getItemCount() - 1);    // 插末尾
        }
    }

    /** 隐藏窗尾 */
    public void hideFooter() {
        // The flag is cleared first, so getItemCount equals the data size, which is the footer's
        // former index.
        if (showFooter) {
            showFooter = false;
            notifyItemRemoved(getItemCount());     // 删末尾
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (showFooter && position == getItemCount() - 1)
                ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View footer = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_footer, parent, false);
            return new FooterHolder(footer);
        }
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_info, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The footer holder also goes through ViewHolder's field lookups, but it is never bound,
        // so those fields are not used.
        if (getItemViewType(position) == TYPE_FOOTER) {
            // footer 不用绑定
            return;
        }

        GroupInfo item = data.get(position);
        holder.tvGroupName.setText(item.getGpname());
        holder.tvGroupDevs.setText(
                holder.itemView.getContext()
                        .getString(R.string.device_count, item.getDevs()));
        holder.itemView.setOnClickListener(v -> {
            // The item and position are captured at bind time.
            if (listener != null) listener.onClick(item, position);
        });
    }

    @Override
    public int getItemCount() {
        return data.size() + (showFooter ? 1 : 0);
    }

    /** 普通项 ViewHolder */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGroupName, tvGroupDevs;
        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvGroupName = itemView.findViewById(R.id.tvGroupName);
            tvGroupDevs = itemView.findViewById(R.id.tvGroupDevs);
        }
    }

    /** footer ViewHolder */
    static class FooterHolder extends ViewHolder {
        FooterHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    public boolean isFooterShown() {
        return showFooter;
    }
}
