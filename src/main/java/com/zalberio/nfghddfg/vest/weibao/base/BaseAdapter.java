/*
 * Backs a RecyclerView with its own item list. Subclasses supply the row binding and fill it for
 * each item, while the base wires a whole-row click listener and offers list edits that each send
 * the matching change notification. Holders keep the binding, so bindData works on typed views
 * without findViewById.
 */
package com.zalberio.nfghddfg.vest.weibao.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VB extends ViewBinding> extends RecyclerView.Adapter<BaseAdapter.BaseViewHolder<VB>> {

    protected List<T> dataList = new ArrayList<>();
    protected OnItemClickListener<T> onItemClickListener;
    protected OnItemChildClickListener<T> mItemChildClickListener;
    @Override
    public BaseViewHolder<VB> onCreateViewHolder(ViewGroup parent, int viewType) {
        VB binding = getViewBinding(LayoutInflater.from(parent.getContext()), parent);
        return new BaseViewHolder<>(binding);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder<VB> holder, int position) {
        T item = dataList.get(position);
        bindData(holder.binding, item, position);
        
        // The lambda captures item and position at bind time, so the listener reports those values
        // until the row is bound again.
        holder.itemView.setOnClickListener(v -> {
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup parent);

    protected abstract void bindData(VB binding, T item, int position);

    public void setData(List<T> data) {
        // Entries are copied into the internal list, so later changes to the caller's list do not
        // reach the adapter; passing null just empties it.
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    public void addData(List<T> data) {
        if (data != null) {
            // Example: with 3 rows and 2 new items, the inserted range starts at 3 and has size 2.
            int startPosition = dataList.size();
            dataList.addAll(data);
            notifyItemRangeInserted(startPosition, data.size());
        }
    }

    public void addItem(T item) {
        if (item != null) {
            dataList.add(item);
            notifyItemInserted(dataList.size() - 1);
        }
    }

    public void removeItem(int position) {
        if (position >= 0 && position < dataList.size()) {
            dataList.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one shift down by one, and rebinding them refreshes the
            // positions their click lambdas captured. Example: removing position 1 of 5 leaves 4
            // rows and rebinds positions 1 to 3.
            notifyItemRangeChanged(position, dataList.size() - position);
        }
    }

    public void updateItem(int position, T item) {
        if (position >= 0 && position < dataList.size() && item != null) {
            dataList.set(position, item);
            notifyItemChanged(position);
        }
    }

    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public List<T> getData() {
        // Returns the live list, so editing it directly sends no notifications and leaves the view
        // out of sync.
        return dataList;
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public static class BaseViewHolder<VB extends ViewBinding> extends RecyclerView.ViewHolder {
        public VB binding;

        public BaseViewHolder(VB binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }
    
    public interface OnItemChildClickListener<T> {
        void onItemChildClick(T item, int position, int viewId);
    }
    
    public void setOnItemChildClickListener(OnItemChildClickListener<T> listener) {
        this.mItemChildClickListener = listener;
    }
    
}
