package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart v3's Description: the chart's description text (not drawn here).
 */
public class Description extends ComponentBase {
}
