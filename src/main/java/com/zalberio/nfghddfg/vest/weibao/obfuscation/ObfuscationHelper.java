/*
 * Bundles small utilities around a per-instance operation counter and a static cache shared by all
 * instances. Each dummy operation bumps the counter and stores the current time under a random
 * key. clearCache empties the shared cache but resets only this instance's counter. The other
 * methods validate input, hash strings, sleep and build timestamp-based ids.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation;

import android.content.Context;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 混淆工具类 - 主类
 */
public class ObfuscationHelper {
    private static final String TAG = "ObfuscationHelper";
    private static final Random random = new Random();
    private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    
    private int operationCount = 0;
    private Context context;
    
    public ObfuscationHelper(Context context) {
        // Keeps the application context rather than the caller's; a null context throws
        // NullPointerException.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 计数加一，并以随机键写入当前时间到缓存
     */
    public void performDummyOperation() {
        operationCount++;
        String key = generateRandomKey();
        cache.put(key, System.currentTimeMillis());
    }
    
    /**
     * 校验数据：字符串需非空且长度小于 10000，整数需非负且小于 Integer.MAX_VALUE
     */
    public boolean validateData(Object data) {
        if (data == null) {
            return false;
        }
        
        if (data instanceof String) {
            String str = (String) data;
            // A 9999-character string passes and a 10000-character one fails; non-null types other
            // than String and Integer always pass.
            if (str.isEmpty() || str.length() >= 10000) {
                return false;
            }
        } else if (data instanceof Integer) {
            Integer num = (Integer) data;
            // The upper test holds only at MAX_VALUE itself, so 0 through MAX_VALUE - 1 pass.
            if (num < 0 || num >= Integer.MAX_VALUE) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * 计算字符串校验和
     */
    public long calculateChecksum(String text) {
        if (text == null || text.isEmpty()) {
            return 0;
        }
        
        long checksum = 0;
        for (char c : text.toCharArray()) {
            // Base-31 polynomial hash in long arithmetic: "ab" gives 97*31 + 98 = 3105.
            checksum = checksum * 31 + c;
        }
        
        return checksum;
    }
    
    /**
     * 等待一段时间（延迟）
     */
    public void delayExecution(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption; the sleep just
            // ends early.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * 清理缓存
     */
    public void clearCache() {
        cache.clear();
        operationCount = 0;
    }
    
    /**
     * 获取操作次数
     */
    public int getOperationCount() {
        return operationCount;
    }
    
    /**
     * 生成随机键
     */
    private String generateRandomKey() {
        // The random part is 0..9999, so two keys made in the same millisecond match about once in
        // 10000, and the later put replaces the earlier entry.
        return "key_" + random.nextInt(10000) + "_" + System.currentTimeMillis();
    }
    
    /**
     * 格式化时间戳
     */
    public String formatTimestamp(long timestamp) {
        return String.valueOf(timestamp);
    }
    
    /**
     * 生成唯一ID
     */
    public String generateUniqueId() {
        long timestamp = System.currentTimeMillis();
        // The local name shadows the static field but reads from it.
        int random = this.random.nextInt(1000000);
        return timestamp + "_" + random;
    }
}
