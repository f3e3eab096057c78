/*
 * A horizontal strip of circular face photos, with an empty-state text and a toggle that switches
 * a delete mode on and off. The outer view owns the mode flag and the toggle's text, colour and
 * icon, and pushes each change into the nested adapter. The adapter rebinds every item so it shows
 * a mask and a per-item delete button, and reports taps on those buttons by position to the
 * face-delete listener. setFaceList swaps in a new list and chooses between showing the list with
 * its toggle or showing the empty-state text. Removing a face is left to the listener; the view
 * itself never removes items.
 */
package com.zalberio.nfghddfg.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.utils.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceGalleryView extends LinearLayout {
    public ImageView ivCamera;
    public RecyclerView rvFaces;
    public TextView tvDelete, tvEmptyFace;
    private FaceAdapter adapter;
    /**
     * Kept in step with the adapter's own flag by both the toggle click and setDeleteMode.
     */
    private boolean isDeleteMode = false;
    private boolean isEdit = false;
    private OnDeleteClickListener onDeleteClickListener;
    private OnFaceDeleteListener onFaceDeleteListener; // 人脸删除监听器
    
    public interface OnDeleteClickListener {
        void onDeleteClick(boolean enter);
    }
    
    public interface OnFaceDeleteListener {
        void onDelete(int position);
    }
    
    // 设置人脸删除监听器
    public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
        this.onFaceDeleteListener = listener;
        // The adapter is the one that calls this listener on item taps, so it must receive it. The
        // null check covers any call made before the constructor creates the adapter.
        if (adapter != null) {
            adapter.setOnFaceDeleteListener(listener);
        }
    }

    public FaceGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_face_gallery, this, true);
        ivCamera = findViewById(R.id.iv_camera);
        rvFaces = findViewById(R.id.rv_faces);
        tvEmptyFace = findViewById(R.id.tvEmptyFace);
        rvFaces.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
        rvFaces.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                int pos = parent.getChildAdapterPosition(view);
                // 8dp converted to pixels, so density 3.0 gives 24px. It is applied only to the
                // left of the first item and the right of the last, so inner items get no spacing
                // from this decoration.
                int space = (int) (8 * context.getResources().getDisplayMetrics().density);
                if (pos == 0) outRect.left = space;
                // With a single item, position 0 is also the last, so that item gets both margins.
                if (pos == parent.getAdapter().getItemCount() - 1) outRect.right = space;
            }
        });
        adapter = new FaceAdapter();
        rvFaces.setAdapter(adapter);
        tvDelete = findViewById(R.id.tv_delete);
        tvDelete.setOnClickListener(v -> {
            Log.d("FaceGalleryView", "删除按钮被点击，当前删除模式: " + isDeleteMode);
            // Flips the mode, pushes it into the adapter, restyles the button and then reports the
            // new value. setDeleteMode does the same work but never calls this listener.
            isDeleteMode = !isDeleteMode;
            adapter.setDeleteMode(isDeleteMode);
            Log.d("FaceGalleryView", "切换删除模式为: " + isDeleteMode);
            if (isDeleteMode) {
                tvDelete.setText("完成");
                tvDelete.setTextColor(0xFF9891BA);
                tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_ok, 0);
            } else {
                tvDelete.setText("删除");
                tvDelete.setTextColor(0xFF4B4B4B);
                tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_close, 0);
            }
            if (onDeleteClickListener != null) {
                onDeleteClickListener.onDeleteClick(isDeleteMode);
            }
        });
        // 初始化设置空状态
        setFaceList(new ArrayList<>());
    }

    public void setFaceList(List<SzkjUserImgRespAPPVO> data) {
        // The list is kept by reference and not copied, so getFaceList later returns this same
        // object. null is replaced inside the adapter with a fresh empty list. The delete-mode
        // flag is left as it is whatever the new size.
        adapter.setData(data);
        // 根据人脸数量显示/隐藏空状态提示
        if (data == null || data.isEmpty()) {
            rvFaces.setVisibility(GONE); // 隐藏RecyclerView
            tvEmptyFace.setVisibility(VISIBLE); // 显示空状态提示
            tvDelete.setVisibility(GONE); // 隐藏删除按钮
        } else {
            rvFaces.setVisibility(VISIBLE); // 显示RecyclerView
            tvEmptyFace.setVisibility(GONE); // 隐藏空状态提示
            tvDelete.setVisibility(VISIBLE); // 显示删除按钮
        }
    }

    public void setDeleteMode(boolean deleteMode) {
        // Lets a caller set the mode directly, for example to leave delete mode after removing a
        // face, without triggering onDeleteClickListener.
        this.isDeleteMode = deleteMode;
        if (isDeleteMode) {
            tvDelete.setText("完成");
            tvDelete.setTextColor(0xFF9891BA);
            tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_ok, 0);
        } else {
            tvDelete.setText("删除");
            tvDelete.setTextColor(0xFF4B4B4B);
            tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_close, 0);
        }
        adapter.setDeleteMode(isDeleteMode);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.onDeleteClickListener = listener;
    }
    
    public SzkjUserImgRespAPPVO getFaceItem(int position) {
        // Out-of-range or negative positions return null instead of throwing.
        if (adapter != null && adapter.faceData != null && position >= 0 && position < adapter.faceData.size()) {
            return adapter.faceData.get(position);
        }
        return null;
    }
    
    public List<SzkjUserImgRespAPPVO> getFaceList() {
        if (adapter != null) {
            // Returns the adapter's live list, so edits through it are not seen on screen until
            // the adapter is notified.
            return adapter.faceData;
        }
        return new ArrayList<>();
    }

    /**
     * Holds the face list, the delete-mode flag and the per-item delete listener. Each call to
     * setData or setDeleteMode redraws the whole list.
     */
    static class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.FaceViewHolder> {
        private List<SzkjUserImgRespAPPVO> faceData = new ArrayList<>();
        private boolean isDeleteMode = false;
        private OnFaceDeleteListener onFaceDeleteListener;
        
        public void setData(List<SzkjUserImgRespAPPVO> data) {
            this.faceData = data != null ? data : new ArrayList<>();
            notifyDataSetChanged();
        }
        
        public void setDeleteMode(boolean mode) {
            this.isDeleteMode = mode;
            // A full rebind is needed so every visible item picks up the new mask and button
            // visibility at once.
            notifyDataSetChanged();
        }
        
        public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
            this.onFaceDeleteListener = listener;
        }
        
        @NonNull
        @Override
        public FaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_face_avatar, parent, false);
            return new FaceViewHolder(v);
        }
        
        @Override
        public void onBindViewHolder(@NonNull FaceViewHolder holder, int position) {
            // An entry may itself be null; both a null entry and a null URL fall back to the
            // default avatar.
            SzkjUserImgRespAPPVO photo = faceData.get(position);
            if (photo != null && photo.getUrl() != null) {
                GlideUtil.loadCircle(holder.ivFace.getContext(), photo.getUrl(), holder.ivFace);
            } else {
                // 数据为空或URL为空时显示默认头像
                GlideUtil.loadCircle(holder.ivFace.getContext(), R.drawable.ic_avatar_cute_vest, holder.ivFace);
            }
            
            // 根据删除模式显示或隐藏遮罩和删除按钮
            holder.ivMask.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            holder.tvDelete.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            Log.d("FaceGalleryView", "设置删除模式，位置: " + position + ", isDeleteMode: " + isDeleteMode + ", 删除按钮可见性: " + (isDeleteMode ? "VISIBLE" : "GONE"));
            // 删除按钮点击事件
            holder.tvDelete.setOnClickListener(v -> {
                Log.d("FaceGalleryView", "删除按钮被点击，位置: " + position);
                if (onFaceDeleteListener != null) {
                    Log.d("FaceGalleryView", "调用删除监听器");
                    // Passes the position captured when the item was bound. That stays current
                    // because every data or mode change rebinds all items.
                    onFaceDeleteListener.onDelete(position);
                } else {
                    Log.e("FaceGalleryView", "删除监听器为空");
                }
            });
        }
        
        @Override
        public int getItemCount() {
            // Counts only faces; the camera icon and delete toggle sit outside the RecyclerView.
            return faceData.size();
        }
        
        static class FaceViewHolder extends RecyclerView.ViewHolder {
            ImageView ivFace;
            View ivMask;
            TextView tvDelete;
            FaceViewHolder(@NonNull View itemView) {
                super(itemView);
                ivFace = itemView.findViewById(R.id.iv_face);
                ivMask = itemView.findViewById(R.id.iv_mask);
                tvDelete = itemView.findViewById(R.id.tv_delete);
            }
        }
    }
}
