/*
 * Plain holder for optional bounds: min and max values as Doubles and min and max counts as
 * Integers. Each is null until set, and hasMinValue and hasMaxValue report whether a value bound
 * was given.
 */
package com.sellalin.playboytvchat.splash;

public class Measurements {
    private Double minValue;
    private Double maxValue;

    private Integer minCount;
    private Integer maxCount;

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public void setMinCount(Integer minCount) {
        this.minCount = minCount;
    }

    public void setMaxCount(Integer maxCount) {
        this.maxCount = maxCount;
    }

    public boolean hasMinValue() {
        return minValue != null;
    }

    public boolean hasMaxValue() {
        return maxValue != null;
    }
}
