/*
 * Caches one pay-pop configuration record in the default MMKV store and serves it back for up to
 * 24 hours. The record and its save time are written together by savePayPopData. Every reader goes
 * through getPayPopData, which deletes both keys once the age passes the limit. So any getter can
 * clear the cache as a side effect. The goods helpers flatten the nested group lists into one
 * fresh list and then filter, search or count it. A missing or expired record yields null, 0, an
 * empty string or an empty list.
 */
package com.zalberio.nfghddfg.utils;

import com.zalberio.nfghddfg.model.PayPopGoodsVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.model.SzkjGoodsPayPopRespVO;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付弹窗管理器
 * 使用MMKV保存弹窗数据，24小时自动过期
 * <p>
 * 使用方式：
 * // 保存数据
 * PayPopManager.getInstance().savePayPopData(data);
 * <p>
 * // 获取数据
 * SzkjGoodsPayPopRespMapVO data = PayPopManager.getInstance().getPayPopData();
 * <p>
 * // 清除数据
 * PayPopManager.getInstance().clearPayPopData();
 * <p>
 * // 检查是否有数据
 * boolean hasData = PayPopManager.getInstance().hasPayPopData();
 */
public class PayPopManager {

    private static final String KEY_PAY_POP_DATA = "pay_pop_data";
    private static final String KEY_PAY_POP_TIMESTAMP = "pay_pop_timestamp";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms. The product stays well inside int range before widening
     * to long.
     */
    private static final long CACHE_DURATION = 24 * 60 * 60 * 1000; // 24小时过期

    private static PayPopManager instance;
    /**
     * Shared by every caller through the singleton. Both keys live in the process-wide default
     * MMKV instance.
     */
    private MMKV mmkv;

    private PayPopManager() {
        // Assumes MMKV has already been initialized by the time getInstance is first called.
        mmkv = MMKV.defaultMMKV();
    }

    /**
     * 获取单例实例
     */
    public static PayPopManager getInstance() {
        if (instance == null) {
            synchronized (PayPopManager.class) {
                if (instance == null) {
                    instance = new PayPopManager();
                }
            }
        }
        return instance;
    }

    /**
     * 保存支付弹窗数据
     *
     * @param data 弹窗数据
     */
    public void savePayPopData(SzkjGoodsPayPopRespMapVO data) {
        if (data != null) {
            // A null argument is ignored, so the previously saved record and its timestamp stay in
            // place.
            mmkv.encode(KEY_PAY_POP_DATA, data);
            // Stored after the record, so the 24-hour window starts at the moment of the latest
            // save.
            mmkv.encode(KEY_PAY_POP_TIMESTAMP, System.currentTimeMillis());
        }
    }

    /**
     * 获取支付弹窗数据
     * 如果数据已过期（24小时）则返回null
     *
     * @return 弹窗数据，如果没有数据或已过期则返回null
     */
    public SzkjGoodsPayPopRespMapVO getPayPopData() {
        // A missing timestamp reads as 0, so the elapsed time equals the current epoch time and
        // far exceeds the limit. A store with no timestamp therefore always takes the expiry
        // branch.
        long timestamp = mmkv.decodeLong(KEY_PAY_POP_TIMESTAMP, 0);

        // 检查是否过期
        if (System.currentTimeMillis() - timestamp > CACHE_DURATION) {
            // Example: saved at time T and read at T + 86,400,001 ms, the difference exceeds the
            // limit by 1 ms. Both keys are removed and null is returned; exactly T + 86,400,000
            // still counts as valid.
            clearPayPopData();
            return null;
        }

        // The record is read back as a Parcelable of this class. This mirrors the encode call in
        // savePayPopData.
        return mmkv.decodeParcelable(KEY_PAY_POP_DATA, SzkjGoodsPayPopRespMapVO.class);
    }

    /**
     * 清除支付弹窗数据
     */
    public void clearPayPopData() {
        mmkv.removeValueForKey(KEY_PAY_POP_DATA);
        mmkv.removeValueForKey(KEY_PAY_POP_TIMESTAMP);
    }

    /**
     * 检查是否有有效的弹窗数据
     *
     * @return 是否有有效数据
     */
    public boolean hasPayPopData() {
        // Shares the expiry check, so asking whether data exists can delete an expired record.
        return getPayPopData() != null;
    }

    /**
     * 获取免费时间
     *
     * @return 免费时间，如果没有数据则返回0
     */
    public int getFreeTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // Each getter re-reads and re-checks expiry on its own. Two getters called across the
        // 24-hour boundary can see different states.
        return data != null ? data.getFreeTime() : 0;
    }

    /**
     * 获取Taku广告时间
     *
     * @return 广告时间，如果没有数据或takuAdTime为null则返回0
     */
    public int getTakuAdTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // The ad time can be null even when a record exists, so it is checked before unboxing to
        // avoid a NullPointerException.
        return (data != null && data.getTakuAdTime() != null) ? data.getTakuAdTime() : 0;
    }

    /**
     * 获取弹窗时间
     *
     * @return 弹窗时间，如果没有数据则返回0
     */
    public int getPopTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getPopTime() : 0;
    }

    /**
     * 获取结果封面显示时间
     *
     * @return 结果封面显示时间，如果没有数据则返回0
     */
    public int getResultcoverTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getResultcoverTime() : 0;
    }

    /**
     * 获取反馈链接
     *
     * @return 反馈链接，如果没有数据则返回空字符串
     */
    public String getFeedbackUrl() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // With a record present, the stored URL is returned as is, so a null URL inside the record
        // still comes back as null.
        return data != null ? data.getFeedbackUrl() : "";
    }

    /**
     * 获取首页类型
     *
     * @return 首页类型，如果没有数据则返回0
     */
    public int getHomeType() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getHomeType() : 0;
    }

    /**
     * 获取查看类型
     *
     * @return 查看类型，如果没有数据则返回0
     */
    public int getViewType() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getViewType() : 0;
    }

    /**
     * 获取所有商品列表（扁平化）
     * 从list中提取所有SzkjGoodsPayPopRespVO的list字段并合并
     *
     * @return 商品列表，如果没有数据则返回空列表
     */
    public List<PayPopGoodsVO> getGoodsList() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        if (data != null && data.getList() != null) {
            List<PayPopGoodsVO> allGoods = new ArrayList<>();
            // Keeps group order, then item order within each group. Example: groups of 2 and 3
            // goods give 5 items, the first group's 2 leading.
            for (SzkjGoodsPayPopRespVO payPopResp : data.getList()) {
                // Groups whose inner list is null contribute nothing instead of failing the merge.
                if (payPopResp.getList() != null) {
                    allGoods.addAll(payPopResp.getList());
                }
            }
            return allGoods;
        }
        // A new empty list on each call, so callers may modify the result without touching the
        // cache.
        return new ArrayList<>();
    }

    /**
     * 根据ID获取商品
     *
     * @param goodsId 商品ID
     * @return 对应的商品，如果没找到则返回null
     */
    public PayPopGoodsVO getGoodsById(long goodsId) {
        List<PayPopGoodsVO> goods = getGoodsList();
        for (PayPopGoodsVO item : goods) {
            // The first match in flattened order wins. If the same id appears in several groups,
            // the earliest group's item is returned.
            if (item.getId() == goodsId) {
                return item;
            }
        }
        return null;
    }

    /**
     * 根据支付类型获取商品列表
     *
     * @param payType 支付类型
     * @return 对应支付类型的商品列表
     */
    public List<PayPopGoodsVO> getGoodsByPayType(int payType) {
        List<PayPopGoodsVO> goods = getGoodsList();
        List<PayPopGoodsVO> filteredGoods = new ArrayList<>();

        for (PayPopGoodsVO item : goods) {
            if (item.getPayType() == payType) {
                filteredGoods.add(item);
            }
        }

        return filteredGoods;
    }

    /**
     * 获取热门商品列表
     *
     * @return 热门商品列表
     */
    public List<PayPopGoodsVO> getHotGoodsList() {
        List<PayPopGoodsVO> goods = getGoodsList();
        List<PayPopGoodsVO> hotGoods = new ArrayList<>();

        for (PayPopGoodsVO item : goods) {
            // Only an exact value of 1 counts as hot; any other value is excluded.
            if (item.getHot() == 1) {
                hotGoods.add(item);
            }
        }

        return hotGoods;
    }

    /**
     * 获取商品总数量
     *
     * @return 商品总数量
     */
    public int getGoodsCount() {
        // Builds the full flattened list just to count it, so it also runs the expiry check.
        return getGoodsList().size();
    }
}
