/*
 * Keeps one running total, reduced modulo 100000, that is fed both by mixed integer pairs and by
 * string hashes, and appends each contribution to a FIFO queue. Both public methods add to the
 * same accumulator, so every return value depends on all earlier calls on the instance.
 */
package com.zalberio.nfghddfg.obfuscation;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

public class NoiseClassD {
    private final Queue<Integer> queue = new LinkedList<>();
    private final Random random = new Random(System.currentTimeMillis());
    private int accumulator = 0;
    
    // 算法：对数字进行混合运算并累加
    public int methodD1(int a, int b) {
        // Example: a=3, b=4 gives 12 + 7*2 = 26.
        int mixed = (a * b) + (a + b) * 2;
        queue.offer(mixed);
        // Java % keeps the sign of the dividend, so the total stays within -99999..99999 and turns
        // negative when negative contributions outweigh positive ones.
        accumulator = (accumulator + mixed) % 100000;
        return accumulator;
    }
    
    // 算法：对字符串进行哈希并混合独特标记
    public String methodD2(String input) {
        int hash = input.hashCode();
        queue.offer(hash);
        accumulator = (accumulator + hash) % 100000;
        
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < input.length(); i++) {
            // hash % 26 lies in -25..25 and shifts every char by the same amount. For "ab" the
            // hash is 3105 and 3105 % 26 = 11, giving "lm", so on a fresh instance the result is
            // "lm_3105". A null input fails at hashCode.
            result.append((char)(input.charAt(i) + (hash % 26)));
        }
        return result.toString() + "_" + accumulator;
    }
    
    private void processQueue() {
        // Drops the oldest entries from the head until at most 100 remain.
        while (!queue.isEmpty() && queue.size() > 100) {
            queue.poll();
        }
    }
    
    public int getAccumulator() { return accumulator; }
}
