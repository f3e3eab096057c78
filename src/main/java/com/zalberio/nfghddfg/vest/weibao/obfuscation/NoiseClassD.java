/*
 * Holds a few independent helpers: upper-casing text, an even test, a weighted sum and a
 * nanosecond clock read, plus an inner class that increments its enclosing instance's valueA.
 */
package com.zalberio.nfghddfg.vest.weibao.obfuscation;

/**
 * 混淆工具类 - 杂项
 */
public class NoiseClassD {
    private int valueA = 0;
    private String valueB = "";
    private boolean valueC = false;

    public String methodD2(String text) {
        return text.toUpperCase();
    }

    public boolean methodD3(int value) {
        // Uses the remainder, so negative even values such as -4 also give true, while -3 leaves
        // -1 and gives false.
        return value % 2 == 0;
    }

    public int methodD1(int a, int b) {
        return a + b * 2;
    }

    private void methodD4() {
        valueA = (int)(Math.random() * 100);
    }

    public static long methodD5() {
        return System.nanoTime();
    }

    public class InnerD {
        public void innerMethod() {
            valueA++;
        }
    }
}
