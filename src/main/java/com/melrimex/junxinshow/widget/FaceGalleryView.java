/*
 * Shows a user's face images in a horizontal strip, with an empty-state text and a button that
 * toggles delete mode. The face list and the delete-mode flag both live in the FaceAdapter.
 * setFaceList and setDeleteMode write them into it and force a full refresh. The delete button
 * flips the mode first and then tells the OnDeleteClickListener the new mode. Per-face deletions
 * go to the OnFaceDeleteListener that is handed to the adapter.
 */
package com.melrimex.junxinshow.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melrimex.junxinshow.model.SzkjUserImgRespAPPVO;
import com.tortefen.xjhz.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.FaceAdapter;
import unnamed.FaceItemDecoration;
import unnamed.OnDeleteClickListener;
import unnamed.OnFaceDeleteListener;

public class FaceGalleryView extends LinearLayout {

    public final RecyclerView facesRecycler;
    public final FaceAdapter adapter;

    public final TextView deleteButton;

    /**
     * setDeleteMode copies this into adapter.deleteMode, so writing the field directly leaves the
     * adapter and the button label unchanged.
     */
    public boolean deleteMode = false;
    public final ImageView cameraIcon;
    public final TextView emptyView;
    private OnDeleteClickListener onDeleteClickListener;

    public FaceGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_face_gallery, this, true);
        cameraIcon = findViewById(R.id.iv_camera);
        facesRecycler = findViewById(R.id.rv_faces);
        emptyView = findViewById(R.id.tvEmptyFace);

        // The layout is horizontal and not reversed, so item 0 sits at the start edge.
        facesRecycler.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        );

        // 添加间距装饰
        facesRecycler.addItemDecoration(new FaceItemDecoration(this, context));

        adapter = new FaceAdapter(1);
        facesRecycler.setAdapter(adapter);

        deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(v -> {
            // The mode flips before the listener is called, so the listener gets the state now on
            // screen: a tap in normal mode passes true.
            setDeleteMode(!deleteMode);
            if (onDeleteClickListener != null) {
                onDeleteClickListener.onDeleteClick(deleteMode);
            }
        });
        // Starting with an empty list means the empty text shows and the recycler and delete
        // button are hidden until data arrives.
        setFaceList(new ArrayList<>());
    }

    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (deleteMode) {
            this.deleteButton.setText("完成");
            this.deleteButton.setTextColor(0xFF9891BA);
            this.deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_ok, 0);
        } else {
            this.deleteButton.setText("删除");
            this.deleteButton.setTextColor(0xFF4B4B4B);
            this.deleteButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.mine_icon_close, 0);
        }
        adapter.deleteMode = this.deleteMode;
        // A full data-set refresh rebinds every visible item so each one picks up the new flag.
        adapter.notifyDataSetChanged();

    }

    /**
     * 设置列表数据
     *
     * @param data 数据源
     */
    public void setFaceList(List<SzkjUserImgRespAPPVO> data) {
        // A null list is replaced by a new empty list so the adapter never holds null; delete mode
        // is left as it was.
        adapter.data = data != null ? data : new ArrayList<>();
        adapter.notifyDataSetChanged();
        if (data == null || data.isEmpty()) {
            facesRecycler.setVisibility(GONE);
            emptyView.setVisibility(VISIBLE);
            deleteButton.setVisibility(GONE);
        } else {
            facesRecycler.setVisibility(VISIBLE);
            emptyView.setVisibility(GONE);
            deleteButton.setVisibility(VISIBLE);
        }
    }

    public List<SzkjUserImgRespAPPVO> getFaceList() {
        if (adapter != null) {
            // Returns the adapter's own list object, not a copy.
            return adapter.data;
        }
        return new ArrayList<>();
    }

    /**
     * 获取指定位置的人脸图片
     *
     * @param position 位置
     * @return 人脸图片信息，无效位置返回null
     */
    public final SzkjUserImgRespAPPVO getFaceAt(int position) {
        // Out-of-range positions return null: with three faces, 0 to 2 return an item, and -1 or 3
        // return null.
        if (adapter != null && adapter.data != null &&
                position >= 0 && position < adapter.data.size()) {
            return adapter.data.get(position);
        }
        return null;
    }

    public void setOnDeleteClickListener(OnDeleteClickListener listener) {
        this.onDeleteClickListener = listener;
    }

    /**
     * 设置人脸删除监听器
     *
     * @param listener 人脸删除监听器
     */
    public void setOnFaceDeleteListener(OnFaceDeleteListener listener) {
        if (adapter != null) {
            // The listener is kept on the adapter rather than in this view, and a later call
            // replaces it.
            adapter.onFaceDeleteListener = listener;
        }
    }

}
