/*
 * Records call timestamps and folds them into a seed kept modulo 10^9. methodE1 adds the current
 * time multiplied by a factor. methodE2 adds the average of all recorded timestamps and returns
 * sqrt(avg) * ln(avg + 1), so its result depends on how many times methodE1 ran before it.
 */
package com.zalberio.nfghddfg.obfuscation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NoiseClassE {
    private final List<Long> timestamps = new ArrayList<>();
    private final Random random = new Random(System.currentTimeMillis());
    private long seed = 0;
    
    // 算法：记录时间戳并更新种子值
    public long methodE1(int factor) {
        long currentTime = System.currentTimeMillis();
        timestamps.add(currentTime);
        // A negative factor can make the seed negative, because % keeps the sign of the dividend.
        seed = (seed + currentTime * factor) % 1000000000L;
        return seed;
    }
    
    // 算法：基于时间戳平均值的计算逻辑
    public double methodE2() {
        // With no timestamps it returns 0.0 and leaves the seed unchanged.
        if (timestamps.isEmpty()) return 0.0;
        
        double avgTime = (double) timestamps.stream().mapToLong(Long::longValue).sum() / timestamps.size();
        seed = (seed + (long) avgTime) % 1000000000L;
        
        return Math.sqrt(avgTime) * Math.log(avgTime + 1);
    }
    
    private void cleanup() {
        if (timestamps.size() > 1000) {
            // Keeps only the newest 500 entries: at 1001 entries the first 501 are removed.
            timestamps.subList(0, timestamps.size() - 500).clear();
        }
    }
    
    public long getSeed() { return seed; }
}
