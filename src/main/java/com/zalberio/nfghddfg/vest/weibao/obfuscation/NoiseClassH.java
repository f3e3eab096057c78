/*
 * Manages ten fixed string slots that can be written, read and counted, alongside an atomic
 * counter whose first returned value is 1.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 混淆工具类 - 槽位管理
 */
public class NoiseClassH {
    private AtomicInteger counter = new AtomicInteger(0);
    private String[] array = new String[10];

    public int methodH1() {
        return counter.incrementAndGet();
    }

    // 下标越界时忽略写入
    public void methodH2(int index, String value) {
        if (index >= 0 && index < array.length) {
            array[index] = value;
        }
    }

    public String methodH3(int index) {
        // Unlike methodH2 this has no bounds check, so an index outside 0..9 throws
        // ArrayIndexOutOfBoundsException.
        return array[index];
    }

    public int methodH4() {
        int count = 0;
        // After writing slots 0 and 3 this returns 2; writing null back into a slot lowers the
        // count.
        for (String str : array) {
            if (str != null) {
                count++;
            }
        }
        return count;
    }

    private void methodH5() {
        counter.set(0);
        array = new String[10];
    }

    public interface InterfaceH {
        void doSomething();
    }
}
