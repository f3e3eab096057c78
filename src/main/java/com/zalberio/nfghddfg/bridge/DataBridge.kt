/*
 * Exposes five lookups that read ids or paging values from a JSONObject, start an asynchronous
 * PublicRepository request, and block the calling thread until its listener answers or five
 * seconds pass. Each listener reports through one callback supplied by callApiSync, which hands
 * the mapped JSONArray to the waiting thread through a CountDownLatch. The to*Array mappers turn
 * response objects into flat JSON objects and fill defaults for null fields. Repository errors
 * become an empty array. Replies carry a "data" array, plus an "error" string on timeout,
 * interruption, exception or a negative tabId.
 */
package com.zalberio.nfghddfg.bridge

import android.content.Context
import com.zalberio.nfghddfg.base.BaseRepository
import com.zalberio.nfghddfg.model.ModuleListReqVO
import com.zalberio.nfghddfg.model.SzkjModuleBannerRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleCategoryRespAPPVO
import com.zalberio.nfghddfg.model.SzkjModuleRespAPPVO
import com.zalberio.nfghddfg.model.SzkjUserOpusRespAPPVO
import com.zalberio.nfghddfg.repository.PublicRepository
import com.zalberio.nfghddfg.utils.LogUtils
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * 宿主数据桥接入口，以同步方式返回 {"data": [...]} 结构
 */
object DataBridge {

    private const val TAG = "DataBridge"

    /** 同步桥接超时秒数 */
    private const val DEFAULT_TIMEOUT_SEC = 5L

    fun getTabList(context: Context, params: JSONObject): JSONObject {
        LogUtils.d(TAG, "v21 getTabList called")
        // The params object is not read here, and the debug string is empty, so the log line reads
        // getTabList().
        return callApiSync("getTabList", "") { callback ->
            val publicRepository = PublicRepository()
            publicRepository.getTabList(object : BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
                    val size = data?.size ?: 0
                    val first = data?.firstOrNull()?.id
                    LogUtils.d(TAG, "v21 getTabList onSuccess: data.size=$size, first=$first")
                    callback(toCategoryArray(data))
                }
                override fun onError(code: Int, errorMsg: String?) {
                    LogUtils.w(TAG, "v21 getTabList onError: code=$code, msg=$errorMsg")
                    // An empty array goes to the callback, so the caller gets {"data": []} with no
                    // "error" key, exactly as if the server had returned an empty list.
                    callback(JSONArray())
                }
            })
        }
    }

    fun getCategoryList(context: Context, params: JSONObject): JSONObject {
        // optLong yields 0 when the key is absent or not numeric, so a missing tabId is sent as 0.
        val tabId = params.optLong("tabId", 0)
        LogUtils.d(TAG, "v22 getCategoryList called, tabId=$tabId")
        // Because the default is 0, only an explicitly negative tabId takes this early return; a
        // missing key passes through.
        if (tabId < 0) {
            return JSONObject().put("data", JSONArray()).put("error", "missing tabId")
        }
        return callApiSync("getCategoryList", "tabId=$tabId") { callback ->
            val publicRepository = PublicRepository()
            publicRepository.getCategoryList(tabId, object : BaseRepository.OnResponseListener<List<SzkjModuleCategoryRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjModuleCategoryRespAPPVO>?) {
                    LogUtils.d(TAG, "v22 getCategoryList onSuccess: tabId=$tabId, data.size=${data?.size ?: 0}")
                    callback(toCategoryArray(data))
                }
                override fun onError(code: Int, errorMsg: String?) {
                    LogUtils.w(TAG, "v22 getCategoryList onError: tabId=$tabId, code=$code, msg=$errorMsg")
                    callback(JSONArray())
                }
            })
        }
    }

    fun getTemplateList(context: Context, params: JSONObject): JSONObject {
        val categoryId = params.optLong("categoryId", 0)
        val tabId = params.optLong("tabId", 0)
        // Page defaults are 1 and 20, and values are forwarded without any range check, so pageNo
        // 0 or a negative pageSize reach the request unchanged.
        val pageNo = params.optInt("pageNo", 1)
        val pageSize = params.optInt("pageSize", 20)
        LogUtils.d(TAG, "v21 getTemplateList called, categoryId=$categoryId tabId=$tabId pageNo=$pageNo pageSize=$pageSize")
        // The debug string omits pageSize, so two calls that differ only in page size log
        // identically.
        return callApiSync("getTemplateList", "categoryId=$categoryId tabId=$tabId pageNo=$pageNo") { callback ->
            val publicRepository = PublicRepository()
            // The request object takes its values by position, in the order pageNo, pageSize,
            // tabId, categoryId.
            publicRepository.getModuleList(
                ModuleListReqVO(pageNo, pageSize, tabId, categoryId),
                object : BaseRepository.OnResponseListener<List<SzkjModuleRespAPPVO>?> {
                    override fun onSuccess(data: List<SzkjModuleRespAPPVO>?) {
                        LogUtils.d(TAG, "v21 getTemplateList onSuccess: tabId=$tabId, categoryId=$categoryId, data.size=${data?.size ?: 0}")
                        callback(toTemplateArray(data))
                    }
                    override fun onError(code: Int, errorMsg: String?) {
                        LogUtils.w(TAG, "v21 getTemplateList onError: tabId=$tabId, categoryId=$categoryId, code=$code, msg=$errorMsg")
                        callback(JSONArray())
                    }
                })
        }
    }

    fun getBannerList(context: Context, params: JSONObject): JSONObject {
        val tabId = params.optLong("tabId", 0)
        LogUtils.d(TAG, "v22 getBannerList called, tabId=$tabId")
        // Same rule as getCategoryList: an absent tabId becomes 0 and is accepted, and only a
        // negative value is rejected.
        if (tabId < 0) {
            LogUtils.w(TAG, "v22 getBannerList missing tabId")
            return JSONObject().put("data", JSONArray()).put("error", "missing tabId")
        }
        return callApiSync("getBannerList", "tabId=$tabId") { callback ->
            val publicRepository = PublicRepository()
            publicRepository.getBannerList(tabId, object : BaseRepository.OnResponseListener<List<SzkjModuleBannerRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjModuleBannerRespAPPVO>?) {
                    LogUtils.d(TAG, "v22 getBannerList onSuccess: tabId=$tabId, data.size=${data?.size ?: 0}")
                    callback(toBannerArray(data))
                }
                override fun onError(code: Int, errorMsg: String?) {
                    LogUtils.w(TAG, "v22 getBannerList onError: tabId=$tabId, code=$code, msg=$errorMsg")
                    callback(JSONArray())
                }
            })
        }
    }

    /**
     * Unlike the other lookups, this one logs nothing on success; only failures are logged.
     */
    fun getUserWorks(context: Context, params: JSONObject): JSONObject {
        val pageNo = params.optInt("pageNo", 1)
        val pageSize = params.optInt("pageSize", 20)
        return callApiSync("getUserWorks", "pageNo=$pageNo") { callback ->
            val publicRepository = PublicRepository()
            publicRepository.getUserOpusList(pageNo, pageSize, object : BaseRepository.OnResponseListener<List<SzkjUserOpusRespAPPVO>?> {
                override fun onSuccess(data: List<SzkjUserOpusRespAPPVO>?) {
                    callback(toWorksArray(data))
                }
                override fun onError(code: Int, errorMsg: String?) {
                    LogUtils.w(TAG, "getUserWorks pageNo=$pageNo 失败: code=$code, msg=$errorMsg")
                    callback(JSONArray())
                }
            })
        }
    }

    // ──────────────────────────────────────────────
    // 同步桥接核心
    // ──────────────────────────────────────────────

    /**
     * 用 CountDownLatch 等待异步回调结果，超时、中断或异常时返回空数组并附带 error。
     */
    private fun callApiSync(
        methodName: String,
        debugParam: String,
        invoke: ((JSONArray) -> Unit) -> Unit
    ): JSONObject {
        // A count of 1 means the first callback releases the waiter. Any later countDown on a zero
        // latch does nothing.
        val latch = CountDownLatch(1)
        // Starts empty so that a reply is never null even if the listener never fires.
        var result = JSONArray()
        // invoke runs on the calling thread. If the repository answers synchronously, the latch is
        // already at zero before await and the wait returns at once.
        invoke { data ->
            result = data
            // The assignment comes before countDown, and the latch orders these writes before
            // await returns, so the waiting thread sees the new array.
            latch.countDown()
        }
        return try {
            // Blocks the caller for at most DEFAULT_TIMEOUT_SEC, 5 seconds. Example: a callback
            // after 3 s gives ok=true, while one after 6 s leaves ok=false.
            val ok = latch.await(DEFAULT_TIMEOUT_SEC, TimeUnit.SECONDS)
            if (ok) {
                LogUtils.d(TAG, "$methodName($debugParam) -> ${result.length()} items")
                // The current array reference is stored, so a late callback that reassigns result
                // afterwards does not change this reply.
                JSONObject().put("data", result)
            } else {
                LogUtils.w(TAG, "$methodName($debugParam) 超时 ${DEFAULT_TIMEOUT_SEC}s, 降级空数组")
                JSONObject().put("data", JSONArray()).put("error", "timeout")
            }
        } catch (e: InterruptedException) {
            LogUtils.e(TAG, "$methodName($debugParam) 被中断", e)
            JSONObject().put("data", JSONArray()).put("error", "interrupted")
        } catch (e: Exception) {
            LogUtils.e(TAG, "$methodName($debugParam) 异常", e)
            JSONObject().put("data", JSONArray()).put("error", e.message ?: "unknown")
        }
    }

    // ──────────────────────────────────────────────
    // VO → JSON 映射
    // ──────────────────────────────────────────────

    private fun toCategoryArray(list: List<SzkjModuleCategoryRespAPPVO>?): JSONArray {
        // A null or empty list gives an empty array. Entries keep the order of the source list.
        val arr = JSONArray()
        list?.forEach { vo ->
            arr.put(
                JSONObject()
                    .put("id", vo.id ?: 0L)
                    .put("name", vo.name ?: "")
                    .put("type", vo.type ?: 0)
                    .put("sort", vo.sort ?: 0)
                    .put("createTime", vo.createTime ?: "")
            )
        }
        return arr
    }

    /**
     * Null numeric fields fall back to fixed values rather than 0 in several places: width 300,
     * height 400, moduleType 1, type 2 and platform 1.
     */
    private fun toTemplateArray(list: List<SzkjModuleRespAPPVO>?): JSONArray {
        val arr = JSONArray()
        list?.forEach { vo ->
            arr.put(
                JSONObject()
                    .put("id", vo.id ?: 0L)
                    .put("name", vo.name ?: "")
                    .put("describe", vo.describe ?: "")
                    .put("cover", vo.cover ?: "")
                    .put("url", vo.url ?: "")
                    .put("faceUrl", vo.faceURL ?: "")
                    .put("width", vo.width ?: 300L)
                    .put("height", vo.height ?: 400L)
                    .put("vip", !vo.isFree())
                    .put("isSelect", vo.isSelected())
                    .put("moduleType", vo.moduleType ?: 1L)
                    .put("type", vo.type ?: 2L)
                    .put("playType", vo.playType ?: 0L)
                    .put("points", vo.points ?: 0L)
                    .put("makeTime", vo.makeTime ?: 0L)
                    .put("platform", vo.platform ?: 1L)
            )
        }
        return arr
    }

    /**
     * "image" and "link" are both filled from url, and "title" repeats name, so each pair always
     * holds the same value.
     */
    private fun toBannerArray(list: List<SzkjModuleBannerRespAPPVO>?): JSONArray {
        val arr = JSONArray()
        list?.forEach { vo ->
            arr.put(
                JSONObject()
                    .put("id", vo.id ?: 0L)
                    .put("name", vo.name ?: "")
                    .put("image", vo.url ?: "")
                    .put("title", vo.name ?: "")
                    .put("link", vo.url ?: "")
                    .put("remark", vo.remark ?: "")
                    .put("content", vo.content ?: "")
                    .put("place", vo.place ?: 0)
                    .put("type", vo.type ?: 0)
                    .put("relationParam", vo.relationParam ?: "")
                    .put("sort", vo.sort ?: 0)
            )
        }
        return arr
    }

    /**
     * Here width, height, type, moduleType, status and points default to Int values (300, 400, 1,
     * 1, 2, 0), whereas the template mapper uses Long defaults.
     */
    private fun toWorksArray(list: List<SzkjUserOpusRespAPPVO>?): JSONArray {
        val arr = JSONArray()
        list?.forEach { vo ->
            arr.put(
                JSONObject()
                    .put("id", vo.id ?: 0L)
                    .put("moduleId", vo.moduleId ?: 0L)
                    .put("name", vo.name ?: "")
                    .put("describe", vo.describe ?: "")
                    .put("cover", vo.cover ?: "")
                    .put("width", vo.width ?: 300)
                    .put("height", vo.height ?: 400)
                    .put("url", vo.url ?: "")
                    .put("type", vo.type ?: 1)
                    .put("moduleType", vo.moduleType ?: 1)
                    .put("status", vo.status ?: 2)
                    .put("points", vo.points ?: 0)
            )
        }
        return arr
    }
}
