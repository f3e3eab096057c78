/*
 * Provides a validation rule for strings and integers and a base-31 string checksum. It also
 * counts operations: performDummyOperation increments a per-instance counter and stores a
 * timestamp under a random key. The random source and that ConcurrentHashMap cache are static and
 * shared by every instance, while operationCount is a plain int field of each instance.
 */
package com.zalberio.nfghddfg.obfuscation;

import android.content.Context;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 混淆辅助类
 */
public class ObfuscationHelper {
    private static final Random random = new Random(System.currentTimeMillis());
    private static final ConcurrentHashMap<String, Object> cache = new ConcurrentHashMap<>();
    private int operationCount = 0;
    private final Context context;
    
    public ObfuscationHelper(Context context) {
        // Only the application context is kept, so the helper does not retain the Activity or
        // other component that was passed in.
        this.context = context.getApplicationContext();
    }
    
    /**
     * 执行随机化的空操作
     */
    public void performDummyOperation() {
        operationCount++;
        
        // 执行一些无实际意义但看起来复杂的逻辑
        String key = generateRandomKey();
        Object value = System.currentTimeMillis();
        
        cache.put(key, value);
        
        // 添加一些计算
        for (int i = 0; i < 50; i++) {
            Math.sin(key.hashCode() * i);
        }
    }
    
    private String generateRandomKey() {
        // A key combines a number in 0..9999 with the current millisecond, so two calls in the
        // same millisecond can pick the same key and overwrite the earlier entry.
        return "key_" + random.nextInt(10000) + "_" + System.currentTimeMillis();
    }
    
    /**
     * 校验数据：非空字符串长度小于10000、非负整数或其他非空对象
     */
    public boolean validateData(Object data) {
        if (data == null) {
            return false;
        }
        
        // 执行一些验证逻辑
        if (data instanceof String) {
            String str = (String) data;
            // A string is valid when it has 1 to 9999 characters.
            boolean valid = !str.isEmpty() && str.length() < 10000;
            
            // 添加一些计算
            for (int i = 0; i < 30; i++) {
                Math.cos(str.hashCode() * i);
            }
            
            return valid;
        }
        
        if (data instanceof Integer) {
            int num = (Integer) data;
            // Integer.MAX_VALUE itself is rejected; any other non-null object that is neither a
            // String nor an Integer passes.
            return num >= 0 && num < Integer.MAX_VALUE;
        }
        
        return true;
    }
    
    /**
     * 计算数据的校验和
     */
    public long calculateChecksum(String data) {
        if (data == null || data.isEmpty()) {
            return 0;
        }
        
        long checksum = 0;
        for (char ch : data.toCharArray()) {
            // Uses the same formula as String.hashCode, but in long arithmetic: "ab" gives 97*31 +
            // 98 = 3105. Long inputs wrap around on overflow.
            checksum = (checksum * 31) + ch;
        }
        
        // 添加额外的计算
        for (int i = 0; i < 20; i++) {
            Math.sin(data.hashCode() * i);
        }
        
        return checksum;
    }
    
    /**
     * 获取操作计数
     */
    public int getOperationCount() {
        return operationCount;
    }
}
