package com.github.mikephil.charting.components;

/**
 * Stand-in for MPAndroidChart v3's ComponentBase: the part of a chart that can be turned off.
 */
public abstract class ComponentBase {
    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
