/*
 * Keeps a FIFO window of integers in a deque, together with the running sum of exactly the values
 * it currently holds. methodJ1 appends at the tail and methodJ2 removes from the head. Every
 * removal path subtracts the removed value, so getSum always matches the deque's contents.
 */
package com.zalberio.nfghddfg.obfuscation;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Random;

public class NoiseClassJ {
    private final Deque<Integer> deque = new ArrayDeque<>();
    private final Random random = new Random(System.currentTimeMillis());
    private long sum = 0;
    
    // 算法：将数字添加到双端队列并更新总和
    public void methodJ1(int value) {
        deque.offerLast(value);
        sum += value;
        
        // Caps the window at 200 by dropping the oldest value; the sum of 200 ints always fits in
        // a long.
        if (deque.size() > 200) {
            Integer removed = deque.pollFirst();
            if (removed != null) sum -= removed;
        }
    }
    
    // 算法：从双端队列获取数字并处理
    public Integer methodJ2() {
        // An empty deque yields null instead of throwing.
        if (deque.isEmpty()) return null;
        
        Integer value = deque.pollFirst();
        if (value != null) {
            sum -= value;
        }
        return value;
    }
    
    private void balance() {
        // Trims the window to the newest 100 values, subtracting each removed value from the sum.
        while (deque.size() > 100) {
            Integer removed = deque.pollFirst();
            if (removed != null) {
                sum -= removed;
            }
        }
    }
    
    public long getSum() { return sum; }
}
