/*
 * Shows face images in a RecyclerView and tracks one selected face by the string form of its id.
 * The constructor and updateData both select the first face and report it through onFaceSelected.
 * A tap replaces the selection and reports the tapped face. updateSelection only moves the
 * highlight and reports nothing. Every selection change redraws the whole list, so
 * onBindViewHolder works out each row's background again from selectedFaceId.
 */
package com.zalberio.nfghddfg.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.utils.GlideUtil
import com.zalberio.nfghddfg.utils.LogUtils

/**
 * 人脸图库列表适配器
 */
class FaceGalleryAdapter(
    private var faceList: List<SzkjUserImgRespAPPVO>,
    private val onFaceSelected: (SzkjUserImgRespAPPVO) -> Unit
) : RecyclerView.Adapter<FaceGalleryAdapter.FaceViewHolder>() {
    
    /**
     * An empty value means no row is highlighted, and a face whose id is null maps to empty, so it
     * can never show as selected.
     */
    private var selectedFaceId: String = ""
    
    /**
     * This runs during construction, so onFaceSelected fires before the adapter is attached to any
     * list; for example, a first face with id 7 makes selectedFaceId "7" and reports that face at
     * once.
     */
    init {
        // 默认选择第一个人脸
        if (faceList.isNotEmpty()) {
            selectedFaceId = faceList[0].id?.toString() ?: ""
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d("FaceGalleryAdapter", "默认选择第一个人脸: faceId=$selectedFaceId")
                // 通知外部默认选择
                onFaceSelected(faceList[0])
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaceViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_face_gallery, parent, false)
        return FaceViewHolder(view)
    }

    override fun onBindViewHolder(holder: FaceViewHolder, position: Int) {
        val face = faceList[position]
        val faceId = face.id?.toString() ?: ""
        
        LogUtils.d("FaceGalleryAdapter", "绑定人脸数据: position=$position, faceId=$faceId, url=${face.url}")
        
        // 使用Glide加载圆形头像
        if (!face.url.isNullOrEmpty()) {
            GlideUtil.loadCircle(holder.itemView.context, face.url, holder.ivFace)
        } else {
            holder.ivFace.setImageResource(R.drawable.ic_avatar_cute_vest)
        }
        
        // 根据选中状态设置背景
        if (faceId.isNotEmpty() && faceId == selectedFaceId) {
            holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
        } else {
            holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
        }
        
        // The listener captures this bind's face and faceId, so a tap reports the face that was
        // shown when the row was bound.
        holder.itemView.setOnClickListener {
            LogUtils.d("FaceGalleryAdapter", "用户点击了人脸: faceId=$faceId")
            selectedFaceId = faceId
            onFaceSelected(face)
            // The adapter does not track the row position of the old highlight, so only a full
            // redraw clears it.
            notifyDataSetChanged()
        }
    }

    override fun getItemCount(): Int = faceList.size
    
    /**
     * 手动更新选中状态
     */
    fun updateSelection(faceId: String) {
        selectedFaceId = faceId
        notifyDataSetChanged()
    }
    
    fun updateData(newFaceList: List<SzkjUserImgRespAPPVO>) {
        this.faceList = newFaceList
        // 数据更新时重新设置默认选择
        if (faceList.isNotEmpty()) {
            selectedFaceId = faceList[0].id?.toString() ?: ""
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d("FaceGalleryAdapter", "更新数据后默认选择第一个人脸: faceId=$selectedFaceId")
                onFaceSelected(faceList[0])
            }
        } else {
            // An empty list clears the selection without calling onFaceSelected.
            selectedFaceId = ""
        }
        notifyDataSetChanged()
    }

    class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivFace: ImageView = itemView.findViewById(R.id.ivFace)
        val faceContainer: View = itemView.findViewById(R.id.faceContainer)
    }
}
