package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart v3's Legend: the chart's legend (not drawn here).
 */
public class Legend extends ComponentBase {
}
