/*
 * Shows the user's points balance and a paged list of point changes. initView sets the balance
 * from the "points" extra, or fetches it through the user-info call when that extra is negative,
 * then builds the list and requests page 1. Pull-to-refresh and load-more both go through
 * fetchPoints, which moves pageIndex and asks for pageSize rows. Each response is mapped to
 * display items with a signed amount and a title by type, then replaces or extends the adapter's
 * rows. Callbacks run after the request returns, so they reach views through the nullable binding.
 */
package com.zalberio.nfghddfg.ui.activity

import android.view.LayoutInflater
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.zalberio.nfghddfg.R
import com.zalberio.nfghddfg.base.BaseActivity
import com.zalberio.nfghddfg.base.BaseResponse
import com.zalberio.nfghddfg.databinding.ActivityPointsDetailBinding
import com.zalberio.nfghddfg.model.PointsTransactionItem
import com.zalberio.nfghddfg.model.SzkjPointsChangeRespVO
import com.zalberio.nfghddfg.model.SzkjUserRespAPPVO
import com.zalberio.nfghddfg.network.ApiService
import com.zalberio.nfghddfg.network.RetrofitManager
import com.zalberio.nfghddfg.ui.adapter.PointsDetailAdapter
import com.zalberio.nfghddfg.utils.ClickUtils

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MFCPointsDetailActivity : BaseActivity<ActivityPointsDetailBinding>() {

    /**
     * Assigned in setupRecyclerView, which initView calls before the first fetchPoints, so the
     * response callbacks can use it.
     */
    private lateinit var adapter: PointsDetailAdapter
    /**
     * One-based number of the last requested page, sent with pageSize on every list request.
     */
    private var pageIndex = 1
    private val pageSize = 10

    override fun getViewBinding(inflater: LayoutInflater): ActivityPointsDetailBinding {
        return ActivityPointsDetailBinding.inflate(inflater)
    }

    override fun initView() {
        // 返回按钮
        ClickUtils.setOnClickListener(binding!!.ivBack) {
            finish()
        }

        // 从 Intent 获取积分（如果有传递过来）
        val pointsFromIntent = intent?.getIntExtra("points", 0) ?: 0
        // The extra defaults to 0 when absent, so a missing extra shows 0; only a negative value
        // triggers the network lookup.
        if (pointsFromIntent >= 0) {
            // 直接使用传递的积分
            binding?.tvBalance?.text = pointsFromIntent.toString()
        } else {
            // 积分为负时从接口获取
            fetchUserPoints()
        }

        setupRecyclerView()

        // RecyclerView 刷新和加载更多
        binding!!.recyclerView.setOnRefreshListener {
            pageIndex = 1
            fetchPoints(true)
        }

        // Load-more keeps the current rows and asks for the following page, while refresh starts
        // again at page 1 and replaces them.
        binding!!.recyclerView.setLoadMoreEnabled(true)
        binding!!.recyclerView.setOnLoadMoreListener {
            fetchPoints(false)
        }

        // 获取积分变动数据
        fetchPoints(true)
    }

    private fun setupRecyclerView() {
        adapter = PointsDetailAdapter(mutableListOf())
        binding!!.recyclerView.layoutManager = LinearLayoutManager(this)
        binding!!.recyclerView.adapter = adapter
    }

    /**
     * 获取用户积分
     */
    private fun fetchUserPoints() {
        val service = RetrofitManager.getInstance().createService(ApiService::class.java)
        val call = service.getUserInfo()

        call.enqueue(object : Callback<BaseResponse<SzkjUserRespAPPVO>> {
            override fun onResponse(
                call: Call<BaseResponse<SzkjUserRespAPPVO>>,
                response: Response<BaseResponse<SzkjUserRespAPPVO>>
            ) {
                // A missing body, data or points field shows 0.
                val points = response.body()?.data?.points ?: 0
                binding?.tvBalance?.text = points.toString()
            }

            // On failure the balance text keeps whatever it showed before.
            override fun onFailure(call: Call<BaseResponse<SzkjUserRespAPPVO>>, t: Throwable) {
                // 失败时不做处理
            }
        })
    }

    /**
     * 获取积分变动列表
     */
    private fun fetchPoints(reset: Boolean) {
        // pageIndex changes before the request. A reset asks for page 1, and each load-more asks
        // for the next page: after page 1 the next call asks for page 2. A failed load-more, or one
        // answered without data, is moved back.
        if (reset) {
            pageIndex = 1
        } else {
            pageIndex++
        }

        val service = RetrofitManager.getInstance().createService(ApiService::class.java)
        val call = service.getChangePointsList(pageIndex, pageSize)

        call.enqueue(object : Callback<BaseResponse<List<SzkjPointsChangeRespVO>>> {
            override fun onResponse(
                call: Call<BaseResponse<List<SzkjPointsChangeRespVO>>>,
                response: Response<BaseResponse<List<SzkjPointsChangeRespVO>>>
            ) {
                // Both indicators are stopped whichever one started the request, because refresh
                // and load-more share this callback.
                binding?.recyclerView?.setRefreshing(false)
                binding?.recyclerView?.loadMoreComplete()
                // Only a null data field counts as no page; an empty but non-null list keeps the
                // advanced pageIndex.
                if (!reset && response.body()?.data == null) {
                    pageIndex--
                }

                // 转换数据模型
                val items = response.body()?.data ?: emptyList()
                val listData: List<PointsTransactionItem> = items.map { item ->
                    // 判断是否是增加积分
                    // 收入类型: 1(购买), 2(购买赠送), 3(开会员赠送), 8(好评赠送)
                    // 其余类型按积分正负判断
                    val isIncome = item.type in listOf(1, 2, 3, 8) || (item.points ?: 0) > 0
                    // Type 5 with -30 gives "-30" and type 1 with 50 gives "+50"; abs keeps the
                    // outgoing side to a single minus sign.
                    val amount = if (isIncome) "+${item.points ?: 0}" else "-${kotlin.math.abs(item.points ?: 0)}"
                    // Types outside 1 to 8 get the generic change title.
                    val title = when (item.type) {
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
                    // A null createTime is shown as an empty string.
                    PointsTransactionItem(title, item.createTime ?: "", amount, isIncome)
                }

                // The empty view below is based on the adapter's total count, so after a load-more
                // it appears only when no rows were loaded at all.
                if (reset) {
                    adapter.setData(listData)
                } else {
                    adapter.appendData(listData)
                }

                // 显示/隐藏空状态
                findViewById<View>(R.id.emptyLayout)?.visibility =
                    if (adapter.itemCount == 0) View.VISIBLE else View.GONE
            }

            // The adapter is left as it was, so rows already shown stay visible after a failed
            // request.
            override fun onFailure(call: Call<BaseResponse<List<SzkjPointsChangeRespVO>>>, t: Throwable) {
                if (!reset) {
                    pageIndex--
                }
                binding?.recyclerView?.setRefreshing(false)
                binding?.recyclerView?.loadMoreComplete()
            }
        })
    }
}
