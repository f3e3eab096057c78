/*
 * Holds a FIFO integer queue bounded at maxSize entries, with add, remove, size and empty checks;
 * a static helper wraps Math.pow.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 混淆工具类 - 队列处理
 */
public class NoiseClassJ {
    private Queue<Integer> queue = new LinkedList<>();
    private int maxSize = 100;

    public static abstract class AbstractJ {
        public abstract void abstractMethod();
    }

    // 超出容量时丢弃队首元素
    public void methodJ1(int value) {
        // Offer first, then trim: with 100 entries, the 101st pushes out the oldest and the size
        // stays 100.
        queue.offer(value);
        if (queue.size() > maxSize) {
            queue.poll();
        }
    }

    public Integer methodJ2() {
        // Returns null instead of throwing when the queue is empty.
        return queue.poll();
    }

    public int methodJ3() {
        return queue.size();
    }

    public boolean methodJ4() {
        return queue.isEmpty();
    }

    private void methodJ5() {
        queue.clear();
    }

    public static double methodJ6(double base, double exponent) {
        return Math.pow(base, exponent);
    }
}
