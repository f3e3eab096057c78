/*
 * Multi-select adapter for paged groups, each row with a name, an optional device count and a
 * checkbox, plus a loading footer that can be shown after the rows. The selection is a list of
 * GroupInfo kept apart from the rows, so it survives setData and addData. contains and remove on
 * it rely on GroupInfo equality. A group whose device count is -1 acts as an "all" entry: while it
 * is selected, getSelectedGroups returns an empty list. Every selection change calls
 * OnSelectionChangedListener with the live selection list.
 */
package com.zalberio.nfghddfg.vest.weibao.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.GroupInfo;

import java.util.ArrayList;
import java.util.List;

public class GroupInfoMultiAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FOOTER = 1;
    private final List<GroupInfo> dataList = new ArrayList<>();
    /**
     * Starts as a copy of the list passed to the constructor, so the caller's list is never
     * changed.
     */
    private final List<GroupInfo> selectedGroups;
    private final OnSelectionChangedListener listener;

    /**
     * Set when the group with a device count of -1 is selected. It is cleared only when that group
     * is deselected or clearSelection runs.
     */
    private boolean clickall = false;
    private boolean showFooter = false;

    public interface OnSelectionChangedListener {
        void onSelectionChanged(List<GroupInfo> selected);
    }

    public GroupInfoMultiAdapter(List<GroupInfo> initialSelected,
                                 OnSelectionChangedListener listener) {
        // initialSelected must be non-null, because the ArrayList copy constructor throws on null.
        this.selectedGroups = new ArrayList<>(initialSelected);
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            View footer = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading_footer, parent, false);
            return new FooterViewHolder(footer);
        }
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group_info_multi, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            GroupInfo group = dataList.get(position);

            // 绑定数据
            itemHolder.tvName.setText(group.getGpname());
            // A negative count, such as the -1 "all" entry, hides the count text.
            if (group.getDevs() >= 0) {
                itemHolder.tvDevs.setVisibility(View.VISIBLE);
                itemHolder.tvDevs.setText(itemHolder.itemView.getContext()
                        .getString(R.string.device_count_with_unit, group.getDevs()));
            } else {
                itemHolder.tvDevs.setVisibility(View.GONE);
            }
            itemHolder.checkBox.setChecked(selectedGroups.contains(group));

            // 点击事件
            itemHolder.itemView.setOnClickListener(v -> {
                // A tap on the row flips the checkbox in code. A tap on the checkbox itself has
                // already toggled the box before its listener runs, so both paths pass the new
                // state.
                itemHolder.checkBox.setChecked(!itemHolder.checkBox.isChecked());
                updateSelection(group, itemHolder.checkBox.isChecked());
            });

            itemHolder.checkBox.setOnClickListener(v ->
                    updateSelection(group, itemHolder.checkBox.isChecked()));
        }
    }

    private void updateSelection(GroupInfo group, boolean isSelected) {
        if (isSelected) {
            // The contains check stops the same group from being added twice.
            if (!selectedGroups.contains(group)) {
                selectedGroups.add(group);
                if (group.getDevs() == -1) {
                    clickall = true;
                }
            }
        } else {
            selectedGroups.remove(group);
            if (group.getDevs() == -1) {
                clickall = false;
            }
        }
        if (listener != null) {
            // The internal list itself is passed, not a copy, so the listener sees later changes
            // to it.
            listener.onSelectionChanged(selectedGroups);
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size() + (showFooter ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Only reached with position equal to the data size when the footer is shown, because
        // otherwise getItemCount stops one row earlier.
        return (position == dataList.size()) ? TYPE_FOOTER : TYPE_ITEM;
    }

    public void setData(List<GroupInfo> list) {
        dataList.clear();
        dataList.addAll(list);
        notifyDataSetChanged();
    }

    public void addData(List<GroupInfo> list) {
        int start = dataList.size();
        dataList.addAll(list);
        notifyItemRangeInserted(start, list.size());
    }

    public void showFooter() {
        if (!showFooter) {
            showFooter = true;
            notifyItemInserted(dataList.size());
        }
    }

    public void hideFooter() {
        if (showFooter) {
            showFooter = false;
            notifyItemRemoved(dataList.size());
        }
    }

    public boolean isFooterShown() {
        return showFooter;
    }

    public List<GroupInfo> getSelectedGroups() {
        // With the "all" entry selected this returns an empty list, even if other groups are also
        // checked. Otherwise it returns a copy.
        return clickall ? new ArrayList<>() : new ArrayList<>(selectedGroups);
    }

    public void clearSelection() {
        selectedGroups.clear();
        clickall = false;
        // Rebinds every row so that checkboxes for groups already bound are unchecked.
        notifyDataSetChanged();
        if (listener != null) {
            listener.onSelectionChanged(selectedGroups);
        }
    }

    static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView tvName;
        TextView tvDevs;
        CheckBox checkBox;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvName);
            tvDevs = itemView.findViewById(R.id.tvDevs);
            checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    static class FooterViewHolder extends RecyclerView.ViewHolder {
        FooterViewHolder(@NonNull View itemView) {
            super(itemView);
        }
    }
}
