/*
 * Presents ToggleButton's checked state as opened: setOpened and isOpened only set and read it, so
 * check-change listeners still fire.
 */
package com.privolor.fan.iminicams.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * An on/off switch that a tap flips.
 */
public class SwitchButton extends ToggleButton {
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOpened(boolean opened) {
        setChecked(opened);
    }

    public boolean isOpened() {
        return isChecked();
    }
}
