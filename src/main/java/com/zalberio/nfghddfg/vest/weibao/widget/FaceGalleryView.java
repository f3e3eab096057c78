/*
 * A horizontal strip of face images inside a compound view, with an empty-state label and a delete
 * toggle above it. The constructor inflates the layout, sets up the RecyclerView and a private
 * FaceAdapter, and wires the toggle. Each press flips the delete mode in both the view and the
 * adapter and reports the new mode to OnDeleteClickListener. In delete mode every row shows a mask
 * and its own delete button, and a press on that button passes the row position to
 * OnFaceDeleteListener. The view never removes items itself, so the caller has to push a new list
 * through setFaceList.
 */
package com.zalberio.nfghddfg.vest.weibao.widget;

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
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalberio.nfghddfg.R;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO;
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil;

import java.util.ArrayList;
import java.util.List;

public class FaceGalleryView extends LinearLayout {
    public RecyclerView rvFaces;
    public ImageView ivCamera;
    public TextView tvEmptyFace;
    public TextView tvDelete;

    /**
     * Mirrors the adapter's flag. Both the header button and setDeleteMode keep the two in step.
     */
    private boolean isDeleteMode = false;
    private boolean isEdit = false;
    private OnDeleteClickListener onDeleteClickListener;

    /**
     * The layout is inflated with attachToRoot true, so its children become children of this
     * LinearLayout before the findViewById lookups run. The adapter must be created before the
     * closing setFaceList call, which casts rvFaces' adapter.
     */
    public FaceGalleryView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_face_gallery, this, true);

        ivCamera = findViewById(R.id.iv_camera);
        rvFaces = findViewById(R.id.rv_faces);
        tvEmptyFace = findViewById(R.id.tvEmptyFace);

        // 设置横向RecyclerView
        rvFaces.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        // 添加间距
        rvFaces.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                // Only the first and last rows get padding, so items have no gap between them. A
                // single item gets both sides. At density 3 the 8 dp inset is 24 px.
                int position = parent.getChildAdapterPosition(view);
                int space = (int) (8 * context.getResources().getDisplayMetrics().density);
                if (position == 0) {
                    outRect.left = space;
                }
                if (position == parent.getAdapter().getItemCount() - 1) {
                    outRect.right = space;
                }
            }
        });

        // The chained assignment fills the field, which getFaceItem and getFaceList read, and a
        // local that the toggle lambda captures.
        FaceAdapter adapter = this.adapter = new FaceAdapter();
        rvFaces.setAdapter(adapter);
        tvDelete = findViewById(R.id.tv_delete);
        // The mode is flipped and pushed to the adapter before the listener is told, so the
        // listener sees rows already rebinding in the new mode. The text, colour and end icon are
        // then set to match.
        tvDelete.setOnClickListener(v -> {
            Log.d("FaceGalleryView", "删除按钮被点击，当前删除模式: " + isDeleteMode);
            isDeleteMode = !isDeleteMode;
            adapter.setDeleteMode(isDeleteMode);
            Log.d("FaceGalleryView", "切换删除模式为: " + isDeleteMode);
            if (onDeleteClickListener != null) {
                onDeleteClickListener.onDeleteClick(isDeleteMode);
            }

            if (isDeleteMode) {
                tvDelete.setText("完成");
                tvDelete.setTextColor(0xFF9891BA);
                tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_ok, 0);
            } else {
                tvDelete.setText("删除");
                tvDelete.setTextColor(0xFF4B4B4B);
                tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_close, 0);
            }
        });
        // 设置数据
        setFaceList(new ArrayList<>());
    }

    /**
     * The list is handed to the adapter by reference; a null list becomes an empty one there. The
     * delete button is shown only when there is at least one face. Delete mode is not reset here.
     */
    public void setFaceList(List<SzkjUserImgRespAPPVO>  list) {
        ((FaceAdapter) rvFaces.getAdapter()).setData(list);
        if (list == null || list.isEmpty()) {
            rvFaces.setVisibility(GONE);
            tvEmptyFace.setVisibility(VISIBLE);
            tvDelete.setVisibility(GONE);
        } else {
            rvFaces.setVisibility(VISIBLE);
            tvEmptyFace.setVisibility(GONE);
            tvDelete.setVisibility(VISIBLE);
        }
    }

    /**
     * Sets the same label, colour and icon as the button handler, but does not call
     * OnDeleteClickListener, so callers can restore a mode without triggering their own callback.
     */
    public void setDeleteMode(boolean isDelete) {
        this.isDeleteMode = isDelete;

        if (isDelete) {
            tvDelete.setText("完成");
            tvDelete.setTextColor(0xFF9891BA);
            tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_ok, 0);
        } else {
            tvDelete.setText("删除");
            tvDelete.setTextColor(0xFF4B4B4B);
            tvDelete.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_close, 0);
        }
        ((FaceAdapter) rvFaces.getAdapter()).setDeleteMode(isDelete);
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    // 添加删除监听器接口
    public interface OnFaceDeleteListener {
        void onDelete(int position);
    }

    private OnFaceDeleteListener onFaceDeleteListener;

    /**
     * The adapter already exists once the constructor has run, so the listener reaches it straight
     * away. Rows read it at click time, so rows bound earlier use it too.
     */
    public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
        this.onFaceDeleteListener = listener;
        // 将监听器传递给adapter
        if (adapter != null) {
            adapter.setOnFaceDeleteListener(listener);
        }
    }

    /**
     * Returns null for a negative or out-of-range position instead of throwing. For example,
     * position 3 in a two-item list gives null.
     */
    public SzkjUserImgRespAPPVO getFaceItem(int position) {
        if (adapter != null && adapter.faceData != null && position >= 0 && position < adapter.faceData.size()) {
            return adapter.faceData.get(position);
        }
        return null;
    }

    public interface OnDeleteClickListener {
        void onDeleteClick(boolean isDelete);
    }
    /**
     * Declared here but assigned in the constructor through the chained assignment.
     */
    private FaceAdapter adapter;
    // 内部Adapter
    static class FaceAdapter extends RecyclerView.Adapter<FaceAdapter.FaceViewHolder> {
        private List<SzkjUserImgRespAPPVO>  faceData = new ArrayList<>();
        private boolean isDeleteMode = false;
        private OnFaceDeleteListener onFaceDeleteListener;

        public void setData(List<SzkjUserImgRespAPPVO> data) {
            // The list is stored by reference, so later outside changes to it show up after the
            // next notify.
            this.faceData = data != null ? data : new ArrayList<>();
            notifyDataSetChanged();
        }

        public void setDeleteMode(boolean deleteMode) {
            this.isDeleteMode = deleteMode;
            notifyDataSetChanged();
        }

        public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
            this.onFaceDeleteListener = listener;
        }

        @NonNull
        @Override
        public FaceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_face_avatar, parent, false);
            return new FaceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull FaceViewHolder holder, int position) {
            // Rows are rebound on every setData and setDeleteMode call, because both use
            // notifyDataSetChanged.
            SzkjUserImgRespAPPVO item = faceData.get(position);

            // 使用Glide加载图片
            if (item != null && item.getUrl() != null) {
                // A non-null URL is loaded as a circle. A null item or a null URL takes the else
                // branch, which loads the bundled avatar the same way, so a recycled row always
                // gets an image.
                GlideUtil.loadCircle(
                        holder.ivFace.getContext(),
                        item.getUrl(),
                        holder.ivFace
                );
            } else {
                // 设置默认图片
                GlideUtil.loadCircle(
                        holder.ivFace.getContext(),
                        R.drawable.ic_avatar_cute_vest,
                        holder.ivFace
                );
            }

            // 设置删除模式
            holder.ivMask.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            // The mask and the per-row delete button follow the single adapter-wide flag, so all
            // rows switch together.
            holder.tvDelete.setVisibility(isDeleteMode ? View.VISIBLE : View.GONE);
            Log.d("FaceGalleryView", "设置删除模式，位置: " + position +
                    ", isDeleteMode: " + isDeleteMode +
                    ", 删除按钮可见性: " + (isDeleteMode ? "VISIBLE" : "GONE"));

            // 删除按钮点击
            holder.tvDelete.setOnClickListener(v -> {
                // The bind-time position is captured here. The position reported to the listener
                // is the index from this row's last bind.
                Log.d("FaceGalleryView", "删除按钮被点击，位置: " + position);
                if (onFaceDeleteListener != null) {
                    Log.d("FaceGalleryView", "调用删除监听器");
                    onFaceDeleteListener.onDelete(position);
                } else {
                    Log.e("FaceGalleryView", "删除监听器为空");
                }
            });
        }

        @Override
        public int getItemCount() {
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

    // 获取脸谱列表
    public List<SzkjUserImgRespAPPVO> getFaceList() {
        // Returns the adapter's own list, which is the same object last passed to setFaceList, not
        // a copy.
        if (adapter != null) {
            return adapter.faceData;
        }
        return new ArrayList<>();
    }
}
