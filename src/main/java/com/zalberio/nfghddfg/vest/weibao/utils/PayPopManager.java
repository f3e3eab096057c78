/*
 * Caches one pay-popup configuration object in the default MMKV store, along with the time it was
 * saved, and serves it back only within 24 hours of that save. savePayPopData writes the object
 * and the timestamp. Every read path goes through getPayPopData, which checks the age, removes
 * both keys once expired and returns null. The scalar getters fall back to 0 or an empty string
 * when there is no data. The goods queries flatten the nested lists before filtering them.
 */
package com.zalberio.nfghddfg.vest.weibao.utils;

import com.zalberio.nfghddfg.vest.weibao.model.PayPopGoodsVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespMapVO;
import com.zalberio.nfghddfg.vest.weibao.model.SzkjGoodsPayPopRespVO;
import com.tencent.mmkv.MMKV;

import java.util.ArrayList;
import java.util.List;

/**
 * 支付弹窗数据管理工具类
 * 使用腾讯内存映射存储（MMKV）保存数据
 */
public class PayPopManager {
    
    /**
     * 腾讯存储键名
     */
    private static final String KEY_PAY_POP_DATA = "pay_pop_data";
    /**
     * Holds the save time in epoch milliseconds; getPayPopData reads a missing value as 0, which
     * is always older than the cache window.
     */
    private static final String KEY_PAY_POP_TIMESTAMP = "pay_pop_timestamp";
    
    /**
     * 存储有效期：24小时（86400000毫秒）
     */
    private static final long CACHE_DURATION = 24 * 60 * 60 * 1000L;
    
    /**
     * Created lazily by getInstance; the instance keeps a single handle to the default MMKV store
     * for every caller.
     */
    private static PayPopManager instance;
    private MMKV mmkv;
    
    private PayPopManager() {
        // defaultMMKV needs MMKV.initialize to have run earlier in the process.
        mmkv = MMKV.defaultMMKV();
    }
    
    public static PayPopManager getInstance() {
        // The outer check skips locking once the instance exists; the inner check under the class
        // lock stops two threads that both saw null from each creating an instance.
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
     */
    public void savePayPopData(SzkjGoodsPayPopRespMapVO payPopData) {
        // A null argument is ignored, so previously saved data and its timestamp stay as they
        // were.
        if (payPopData != null) {
            mmkv.encode(KEY_PAY_POP_DATA, payPopData);
            // Every save resets the 24-hour window, even when the content is unchanged.
            mmkv.encode(KEY_PAY_POP_TIMESTAMP, System.currentTimeMillis());
        }
    }
    
    /**
     * 获取支付弹窗数据
     */
    public SzkjGoodsPayPopRespMapVO getPayPopData() {
        // 检查数据是否过期
        long timestamp = mmkv.decodeLong(KEY_PAY_POP_TIMESTAMP, 0);
        long currentTime = System.currentTimeMillis();
        
        // Example: saved at 1,000,000 ms and read at 87,400,001 ms gives a difference of
        // 86,400,001, one more than CACHE_DURATION, so the data is dropped; at exactly 86,400,000
        // it is still returned. With no timestamp stored, the difference is the whole current
        // time, so this path also clears and returns null.
        if (currentTime - timestamp > CACHE_DURATION) {
            // 数据已过期，清除数据
            clearPayPopData();
            return null;
        }
        
        // Decoding happens on every call, so each getter and goods query below reads storage
        // afresh rather than holding a copy.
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
     * 检查是否有支付弹窗数据
     */
    public boolean hasPayPopData() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null;
    }
    
    /**
     * 获取免费时长
     */
    public int getFreeTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // Each getter calls getPayPopData on its own, so any getter can trigger expiry and
        // clearing of the stored data as a side effect.
        return data != null ? data.getFreeTime() : 0;
    }
    
    /**
     * 获取ads时长
     */
    public int getTakuAdTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // Unlike the other numeric fields, the ad time is checked for null before unboxing, so a
        // missing value also yields 0.
        return (data != null && data.getTakuAdTime() != null) ? data.getTakuAdTime() : 0;
    }
    
    /**
     * 获取弹窗时长
     */
    public int getPopTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getPopTime() : 0;
    }
    
    /**
     * 获取结果覆盖时长
     */
    public int getResultcoverTime() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getResultcoverTime() : 0;
    }
    
    /**
     * 获取反馈地址
     */
    public String getFeedbackUrl() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getFeedbackUrl() : "";
    }
    
    /**
     * 获取首页类型
     */
    public int getHomeType() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getHomeType() : 0;
    }
    
    /**
     * 获取视图类型
     */
    public int getViewType() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        return data != null ? data.getViewType() : 0;
    }
    
    /**
     * 获取商品列表（从原始数据中提取）
     */
    public List<PayPopGoodsVO> getGoodsList() {
        SzkjGoodsPayPopRespMapVO data = getPayPopData();
        // Expired, absent or list-less data gives a new empty list, never null, so callers can
        // iterate without checks.
        if (data == null || data.getList() == null) {
            return new ArrayList<>();
        }
        
        List<PayPopGoodsVO> goodsList = new ArrayList<>();
        // Goods are concatenated in the order of the outer list and then of each inner list;
        // duplicates across groups are kept, and groups whose inner list is null are skipped.
        for (SzkjGoodsPayPopRespVO payPopResp : data.getList()) {
            if (payPopResp.getList() != null) {
                goodsList.addAll(payPopResp.getList());
            }
        }
        return goodsList;
    }
    
    /**
     * 根据商品ID获取特定商品信息
     */
    public PayPopGoodsVO getGoodsById(long goodsId) {
        List<PayPopGoodsVO> goodsList = getGoodsList();
        for (PayPopGoodsVO goods : goodsList) {
            // Returns the first match in flattened order, so with a duplicated id the earlier
            // group wins; returns null when nothing matches or the cache has expired.
            if (goods.getId() == goodsId) {
                return goods;
            }
        }
        return null;
    }
    
    /**
     * 根据支付类别获取商品列表
     */
    public List<PayPopGoodsVO> getGoodsByPayType(int payType) {
        List<PayPopGoodsVO> allGoods = getGoodsList();
        List<PayPopGoodsVO> filteredGoods = new ArrayList<>();
        
        for (PayPopGoodsVO goods : allGoods) {
            if (goods.getPayType() == payType) {
                filteredGoods.add(goods);
            }
        }
        
        return filteredGoods;
    }
    
    /**
     * 获取热门商品列表
     */
    public List<PayPopGoodsVO> getHotGoodsList() {
        List<PayPopGoodsVO> allGoods = getGoodsList();
        List<PayPopGoodsVO> hotGoods = new ArrayList<>();
        
        for (PayPopGoodsVO goods : allGoods) {
            // Only a hot value of exactly 1 counts.
            if (goods.getHot() == 1) {
                hotGoods.add(goods);
            }
        }
        
        return hotGoods;
    }
    
    /**
     * 获取商品总数
     */
    public int getGoodsCount() {
        List<PayPopGoodsVO> goodsList = getGoodsList();
        // Builds the full flattened list just to count it, so duplicates are included.
        return goodsList.size();
    }
}
