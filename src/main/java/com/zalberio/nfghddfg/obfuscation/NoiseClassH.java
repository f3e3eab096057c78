/*
 * Fills a string-keyed map from two sources: timestamp-based values under sequential item_N keys,
 * and prefix/value entries. A shared index counts calls to both methods. methodH2 returns its key,
 * its computed value and the updated index joined into one string.
 */
package com.zalberio.nfghddfg.obfuscation;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NoiseClassH {
    private final Map<String, Object> storage = new HashMap<>();
    private final Random random = new Random(System.currentTimeMillis());
    private int index = 0;
    
    // 算法：存储键值对并进行组合操作
    public void methodH1() {
        String key = "item_" + index++;
        // long plus int yields a long, so the stored value is a boxed Long.
        Object value = System.nanoTime() + random.nextInt(10000);
        storage.put(key, value);
        
        if (storage.size() > 500) {
            // HashMap iteration order is not insertion order, so the entry removed here is not
            // necessarily the oldest one.
            String firstKey = storage.keySet().iterator().next();
            storage.remove(firstKey);
        }
    }
    
    // 算法：基于哈希的独特标记生成
    public String methodH2(int value, String prefix) {
        String key = prefix + "_" + value;
        // Example: prefix "a" (hash 97) with value 5 stores 102 under "a_5", and on a fresh
        // instance the method returns "a_5_102_1". A repeated prefix and value pair overwrites the
        // earlier entry.
        int computed = (prefix.hashCode() + value) % 1000000;
        storage.put(key, computed);
        index++;
        return key + "_" + computed + "_" + index;
    }
    
    private void optimizeStorage() {
        // Past 1000 entries this empties the map and restarts index at 0, so later item_N keys
        // reuse old numbers.
        if (storage.size() > 1000) {
            storage.clear();
            index = 0;
        }
    }
    
    public int getIndex() { return index; }
}
