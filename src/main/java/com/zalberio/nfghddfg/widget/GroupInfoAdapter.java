/*
 * Adapter for a paged list of group rows, each showing a name and a device count, with an optional
 * loading footer as an extra last item. It keeps its own list: setData replaces it and addData
 * appends, announcing only the new range. showFooter and hideFooter add or remove one extra
 * position at index data.size(). Tapping a row reports its GroupInfo and position to the listener.
 */
package com.zalberio.nfghddfg.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoAdapter extends RecyclerView.Adapter<GroupInfoAdapter.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    
    /**
     * Owned by the adapter and never reassigned; getData exposes this same list.
     */
    private final List<GroupInfo> data = new ArrayList<>();
    private boolean showFooter = false;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onClick(GroupInfo info, int position);
    }

    public GroupInfoAdapter(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Copies into the adapter's own list, so later changes to list are not seen. list must not be
     * null, because addAll throws on null.
     */
    public void setData(List<GroupInfo> list) {
        data.clear();
        data.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GroupInfo> more) {
        // more must not be null. With 20 rows, adding 10 announces positions 20..29. If the footer
        // is showing, it simply moves from 20 to 30.
        int oldSize = data.size();
        data.addAll(more);
        notifyItemRangeInserted(oldSize, more.size());
    }

    public List<GroupInfo> getData() {
        // Returned live, so a caller that edits it must notify the adapter itself.
        return data;
    }
    
    public void showFooter() {
        if (!showFooter) {
            // The flag is set first so getItemCount already includes the footer: with 20 rows the
            // count becomes 21 and the insert is reported at 20.
            showFooter = true;
            // Footer is the last item
            notifyItemInserted(getItemCount() - 1);
        }
    }
    
    public void hideFooter() {
        if (showFooter) {
            // The flag is cleared first, so getItemCount drops to data.size(), which is the
            // footer's old index: with 20 rows the removal is reported at 20.
            showFooter = false;
            notifyItemRemoved(getItemCount());
        }
    }
    
    @Override
    public int getItemViewType(int position) {
        // The footer can only ever be the final position, and only while showFooter is true.
        return (showFooter && position == getItemCount() - 1) ? TYPE_FOOTER : TYPE_ITEM;
    }

    @NonNull
    @Override
    public GroupInfoAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading_footer, parent, false);
            return new FooterHolder(view);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_info, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GroupInfoAdapter.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            return; // Footer doesn't need binding
        }
        
        GroupInfo info = data.get(position);
        holder.tvGroupName.setText(info.getGpname());
        holder.tvGroupDevs.setText(holder.itemView.getContext().getString(R.string.device_count, info.getDevs()));
        // info and position are captured at bind time, so the listener gets the row as it was when
        // last bound.
        holder.itemView.setOnClickListener(v -> {
            if (listener != null) listener.onClick(info, position);
        });
    }

    @Override
    public int getItemCount() {
        return data.size() + (showFooter ? 1 : 0);
    }
    
    public boolean isFooterShown() {
        return showFooter;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGroupName, tvGroupDevs;
        ViewHolder(@NonNull View v) {
            super(v);
            tvGroupName = v.findViewById(R.id.tvGroupName);
            tvGroupDevs = v.findViewById(R.id.tvGroupDevs);
        }
    }
    
    /**
     * Extends ViewHolder so onCreateViewHolder can return a single type. Its inherited text view
     * fields are looked up in the footer layout, but binding returns early for footers, so they
     * are never used.
     */
    static class FooterHolder extends ViewHolder {
        FooterHolder(@NonNull View v) {
            super(v);
            // Footer doesn't need any specific view references
        }
    }
}
