/*
 * Shows the user's points balance and a paged history of point changes. The balance comes from the
 * "points" extra or, when that is negative, from a user info request. The first load,
 * pull-to-refresh and load-more all go through fetchPoints, which shares pageIndex with them. Each
 * response turns server records into PointsTransactionItem rows that replace or extend the
 * adapter, and then the empty layout's visibility is updated.
 */
package com.zalberio.nfghddfg.vest.weibao.ui.activity

import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.databinding.ActivityPointsDetailWeibaoBinding
import com.zalberio.nfghddfg.vest.weibao.base.BaseActivity
import com.zalberio.nfghddfg.vest.weibao.base.BaseResponse
import com.zalberio.nfghddfg.vest.weibao.model.PointsTransactionItem
import com.zalberio.nfghddfg.vest.weibao.model.SzkjPointsChangeRespVO
import com.zalberio.nfghddfg.vest.weibao.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.vest.weibao.network.ApiService
import com.zalberio.nfghddfg.vest.weibao.network.RetrofitManager
import com.zalberio.nfghddfg.vest.weibao.ui.adapter.PointsDetailAdapter
import com.zalberio.nfghddfg.vest.weibao.utils.ClickUtils
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import kotlin.math.abs

class QZPointsDetailActivity : BaseActivity<ActivityPointsDetailWeibaoBinding>() {
    
    private lateinit var adapter: PointsDetailAdapter
    private var pageIndex = 1
    private val pageSize = 10
    
    override fun getViewBinding(inflater: LayoutInflater): ActivityPointsDetailWeibaoBinding {
        return ActivityPointsDetailWeibaoBinding.inflate(inflater)
    }
    
    override fun initView() {
        // 设置点击事件
        ClickUtils.setOnClickListener(binding!!.ivBack) {
            finish()
        }

        // 设置余额显示
        val points = intent?.getIntExtra("points", 0) ?: 0
        // An absent extra defaults to 0 and is shown as is; only a negative value triggers the
        // network lookup.
        if (points >= 0) {
            binding?.tvBalance?.text = points.toString()
        } else {
            fetchUserPoints()
        }

        // 设置RecyclerView
        setupRecyclerView()

        // 设置下拉刷新和上拉加载
        binding!!.recyclerView.setOnRefreshListener {
            pageIndex = 1
            fetchPoints(true)
        }

        binding!!.recyclerView.setLoadMoreEnabled(true)
        binding!!.recyclerView.setOnLoadMoreListener {
            fetchPoints(false)
        }

        // 首次加载数据
        fetchPoints(true)
    }
    
    private fun setupRecyclerView() {
        // The adapter starts empty and is lateinit, so this must run before the first fetchPoints
        // call below it.
        adapter = PointsDetailAdapter(mutableListOf())
        binding!!.recyclerView.layoutManager = LinearLayoutManager(this)
        binding!!.recyclerView.adapter = adapter
    }

    private fun fetchUserPoints() {
        RetrofitManager.getInstance()
            .createService(ApiService::class.java)
            .getUserInfo()
            .enqueue(object : Callback<BaseResponse<SzkjUserRespAPPVO>> {
                override fun onResponse(
                    call: Call<BaseResponse<SzkjUserRespAPPVO>>,
                    response: Response<BaseResponse<SzkjUserRespAPPVO>>
                ) {
                    // A missing body or points value shows 0; the failure callback leaves the
                    // balance text unchanged.
                    val points = response.body()?.data?.points ?: 0
                    binding?.tvBalance?.text = points.toString()
                }

                override fun onFailure(call: Call<BaseResponse<SzkjUserRespAPPVO>>, t: Throwable) {
                }
            })
    }

    /**
     * reset restarts from page 1; otherwise pageIndex moves to the next page before the request is
     * sent, and back again when that request fails or answers without data.
     */
    private fun fetchPoints(reset: Boolean) {
        if (reset) {
            pageIndex = 1
        } else {
            pageIndex++
        }
        // Captures the page this request asks for, so the response can tell whether a later call
        // has since moved pageIndex.
        val requestedPage = pageIndex
        RetrofitManager.getInstance()
            .createService(ApiService::class.java)
            .getChangePointsList(pageIndex, pageSize)
            .enqueue(object : Callback<BaseResponse<List<SzkjPointsChangeRespVO>>> {
                override fun onResponse(
                    call: Call<BaseResponse<List<SzkjPointsChangeRespVO>>>,
                    response: Response<BaseResponse<List<SzkjPointsChangeRespVO>>>
                ) {
                    // Both loading indicators stop whichever action started the request.
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()

                    // Rolls back a load-more only when no newer request has changed pageIndex:
                    // page 3 answered without data, with pageIndex still 3, becomes 2, so the next
                    // load-more asks for page 3 again. An empty but non-null list keeps the page
                    // advanced.
                    if (!reset && response.body()?.data == null && pageIndex == requestedPage) {
                        pageIndex--
                    }

                    val data = response.body()?.data.orEmpty()
                    val newItems = data.map {
                        // Types 1, 2, 3 and 8 count as income, as does a positive amount of any
                        // other type; a null type or amount counts as 0.
                        val isIncome = listOf(1, 2, 3, 8).contains(it.type ?: 0) ||
                                (it.points ?: 0) > 0
                        // 收入保留原值，支出取绝对值
                        val amount = if (isIncome) (it.points ?: 0) else abs(it.points ?: 0)
                        // Type 5 with -20 points gives amount 20 and text "-20", and type 1 with
                        // 50 gives "+50".
                        val amountText = if (isIncome) "+$amount" else "-$amount"
                        val title = when (it.type) {
                            1 -> "购买积分"
                            2 -> "购买赠送"
                            3 -> "开会员赠送"
                            4 -> "退款会员回退"
                            5 -> "制作消耗"
                            6 -> "制作回退"
                            7 -> "管理员操作"
                            8 -> "好评赠送"
                            else -> "积分变动"
                        }
                        val dateStr = it.createTime ?: ""
                        PointsTransactionItem(title, dateStr, amountText, isIncome)
                    }
                    // Refresh replaces the rows and load-more appends them.
                    if (reset) {
                        adapter.setData(newItems)
                    } else {
                        adapter.appendData(newItems)
                    }
                    // 根据数据显示空视图
                    val emptyLayout = findViewById<View?>(R.id.emptyLayout)
                    // Uses the adapter's total, so the empty view shows only when no rows are held
                    // after this response; a missing emptyLayout is skipped.
                    emptyLayout?.visibility = if (adapter.itemCount == 0) View.VISIBLE else View.GONE
                }

                override fun onFailure(call: Call<BaseResponse<List<SzkjPointsChangeRespVO>>>, t: Throwable) {
                    // Only a load-more is rolled back here, without the requestedPage check used
                    // on the success path.
                    if (!reset) {
                        pageIndex--
                    }
                    binding?.recyclerView?.setRefreshing(false)
                    binding?.recyclerView?.loadMoreComplete()
                }
            })
    }
}
