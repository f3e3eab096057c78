/*
 * Generic RecyclerView adapter that keeps its items in one list and leaves subclasses to supply
 * only the binding and the bind logic. Each created holder wraps a binding from getViewBinding.
 * onBindViewHolder passes the item at that position to bindData and attaches a click listener that
 * forwards to the registered item listener. Each mutator changes the list and then sends the
 * matching notify call, so the view stays in step with the data.
 */
package com.zalberio.nfghddfg.base;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseAdapter<T, VB extends ViewBinding> extends RecyclerView.Adapter<BaseAdapter.BaseViewHolder<VB>> {

    protected List<T> dataList = new ArrayList<>();
    protected OnItemClickListener<T> onItemClickListener;
    protected OnItemChildClickListener<T> mItemChildClickListener;

    @NonNull
    @Override
    public BaseViewHolder<VB> onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VB binding = getViewBinding(LayoutInflater.from(parent.getContext()), parent);
        return new BaseViewHolder<>(binding);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder<VB> holder, int position) {
        // The item and position are captured at bind time, so the click listener reports them as
        // they were when this row was last bound.
        T item = dataList.get(position);
        bindData(holder.binding, item, position);
        // 设置点击事件
        holder.itemView.setOnClickListener(v -> {
            // The listener field is read at click time, so a listener set after binding still
            // takes effect.
            if (onItemClickListener != null) {
                onItemClickListener.onItemClick(item, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * 绑定数据
     */
    protected abstract void bindData(VB binding, T item, int position);

    /**
     * 获取ViewBinding实例
     */
    protected abstract VB getViewBinding(LayoutInflater inflater, ViewGroup parent);

    /**
     * 设置数据
     */
    public void setData(List<T> data) {
        dataList.clear();
        if (data != null) {
            dataList.addAll(data);
        }
        notifyDataSetChanged();
    }

    /**
     * 添加数据
     */
    public void addData(List<T> data) {
        if (data != null) {
            // Start is the size before appending: with 3 items and 2 new ones, the inserted range
            // covers positions 3 to 4.
            int start = dataList.size();
            dataList.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }
    }

    /**
     * 添加单个数据
     */
    public void addItem(T item) {
        if (item != null) {
            dataList.add(item);
            notifyItemInserted(dataList.size() - 1);
        }
    }

    /**
     * 移除数据
     */
    public void removeItem(int position) {
        if (position >= 0 && position < dataList.size()) {
            dataList.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one shift up, and rebinding them refreshes the positions
            // their click listeners captured; removing index 1 of 5 leaves 4 rows and rebinds
            // indices 1 to 3.
            notifyItemRangeChanged(position, dataList.size() - position);
        }
    }

    /**
     * 更新数据
     */
    public void updateItem(int position, T item) {
        if (position >= 0 && position < dataList.size() && item != null) {
            dataList.set(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * 清空数据
     */
    public void clear() {
        dataList.clear();
        notifyDataSetChanged();
    }

    /**
     * 获取数据列表
     */
    public List<T> getData() {
        // The live list is returned, so changes made through it bypass the notify calls.
        return dataList;
    }

    /**
     * 设置点击监听器
     */
    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        this.onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener<T> listener) {
        this.mItemChildClickListener = listener;
    }

    /**
     * 通用ViewHolder
     */
    public static class BaseViewHolder<VB extends ViewBinding> extends RecyclerView.ViewHolder {
        public VB binding;

        public BaseViewHolder(VB binding) {
            super(binding.getRoot());
            this.binding = binding;
        }
    }

    /**
     * 点击监听接口
     */
    public interface OnItemClickListener<T> {
        void onItemClick(T item, int position);
    }

    /**
     * 子Item点击监听接口
     */
    public interface OnItemChildClickListener<T> {
        void onItemChildClick(T item, int position, int childPosition);
    }
}
