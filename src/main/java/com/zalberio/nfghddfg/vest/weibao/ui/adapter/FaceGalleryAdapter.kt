/*
 * Shows user face images as circular thumbnails and keeps one face selected, tracked by its id as
 * a string, with the matching row's container drawn highlighted. A selection comes from three
 * places: the constructor and updateData pick the first item and call onFaceSelected right away, a
 * row click stores that row's id and calls it, and updateSelection sets the id without calling it.
 * Each change rebinds every row through notifyDataSetChanged, because the previously highlighted
 * position is not kept.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserImgRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.utils.GlideUtil
import com.zalberio.nfghddfg.vest.weibao.utils.LogUtils

/**
 * 人脸画廊适配器
 */
class FaceGalleryAdapter(
    private var faceList: List<SzkjUserImgRespAPPVO>,
    private val onFaceSelected: (SzkjUserImgRespAPPVO) -> Unit
) : RecyclerView.Adapter<FaceGalleryAdapter.FaceViewHolder>() {
    
    /**
     * An empty value means nothing is selected. Items with a null id also bind as "", but an
     * empty id is never shown as selected.
     */
    private var selectedFaceId: String = ""
    
    /**
     * This runs inside the constructor, so onFaceSelected fires before the caller holds the
     * adapter, and the callback cannot reach it through the variable being assigned.
     */
    init {
        // 默认选中第一个
        if (faceList.isNotEmpty()) {
            val firstItem = faceList.first()
            // If the first item has a null id, the result is "", so nothing is selected and no
            // callback fires; later items are not tried.
            selectedFaceId = firstItem.id?.toString() ?: ""
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d("FaceGalleryAdapter", "默认选择第一个人脸: faceId=$selectedFaceId")
                // 同步触发一次选择回调
                onFaceSelected(firstItem)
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
        // The id becomes a string so it can be compared with selectedFaceId; an id of 42 matches
        // "42".
        val faceId = face.id?.toString() ?: ""
        
        // 日志：绑定数据
        LogUtils.d("FaceGalleryAdapter", "绑定人脸数据: position=$position, faceId=$faceId, url=${face.url}")
        
        // 使用 Glide 加载图片
        if (!face.url.isNullOrEmpty()) {
            GlideUtil.loadCircle(holder.itemView.context, face.url, holder.ivFace)
        } else {
            // Both branches set an image, so a recycled holder never keeps the previous row's
            // picture.
            holder.ivFace.setImageResource(R.drawable.ic_avatar_cute_vest)
        }
        
        // 设置选中状态
        if (faceId.isNotEmpty() && faceId == selectedFaceId) {
            // Both branches set a background, so a reused view loses an old highlight.
            holder.faceContainer.setBackgroundResource(R.drawable.bg_face_selected)
        } else {
            holder.faceContainer.setBackgroundResource(R.drawable.bg_face_normal)
        }
        
        // 点击事件
        holder.itemView.setOnClickListener {
            LogUtils.d("FaceGalleryAdapter", "用户点击了人脸: faceId=$faceId")
            // The id captured at bind time is stored; tapping an item with a null id stores "",
            // which leaves no row highlighted, yet onFaceSelected is still called.
            selectedFaceId = faceId
            onFaceSelected(face)
            notifyDataSetChanged()
        }
    }
    
    override fun getItemCount(): Int = faceList.size
    
    /**
     * 更新选中状态
     */
    fun updateSelection(faceId: String) {
        // Unlike a click, this does not call onFaceSelected; an id not in the list leaves every
        // row unhighlighted.
        selectedFaceId = faceId
        notifyDataSetChanged()
    }
    
    /**
     * 更新人脸列表数据，并默认选中第一个
     */
    fun updateData(newFaceList: List<SzkjUserImgRespAPPVO>) {
        this.faceList = newFaceList
        
        // 默认选中第一个人脸，并触发选择回调
        if (newFaceList.isNotEmpty()) {
            val firstItem = newFaceList.first()
            selectedFaceId = firstItem.id?.toString() ?: ""
            if (selectedFaceId.isNotEmpty()) {
                LogUtils.d("FaceGalleryAdapter", "更新数据后默认选择第一个人脸: faceId=$selectedFaceId")
                onFaceSelected(firstItem)
            }
        } else {
            // Clearing here stops an old id from matching an item in later data.
            selectedFaceId = ""
        }
        
        notifyDataSetChanged()
    }
    
    /**
     * The views are looked up once per holder, so binds do not repeat findViewById.
     */
    class FaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivFace: ImageView = itemView.findViewById(R.id.ivFace)
        val faceContainer: View = itemView.findViewById(R.id.faceContainer)
    }
}
