/*
 * Keeps a capped integer list whose contents can be summed and a string-keyed map used as a simple
 * store; a static helper reverses text.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 混淆工具类 - 数据采集
 */
public class NoiseClassE {
    private List<Integer> list = new ArrayList<>();
    private Map<String, Object> map = new HashMap<>();

    // 超过 20 个元素时清空列表
    public void methodE1(int value) {
        // Adding comes before the size check, so the 21st add empties the list and methodE2
        // returns 0 until new values arrive.
        list.add(value);
        if (list.size() > 20) {
            list.clear();
        }
    }

    public int methodE2() {
        int result = 0;
        for (Integer v : list) {
            result += v;
        }
        return result;
    }

    public void methodE3(String key, Object value) {
        map.put(key, value);
    }

    public Object methodE4(String key) {
        return map.get(key);
    }

    private void methodE5() {
        map.clear();
        list.clear();
    }

    public static String methodE6(String text) {
        return new StringBuilder(text).reverse().toString();
    }
}
