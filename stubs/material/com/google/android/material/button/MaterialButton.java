package com.google.android.material.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Stand-in for Material Components' MaterialButton (its resources can't be built by this
 * machine's aapt): a Button with an icon above its text and an optional checked state, which a
 * click toggles and reports to its MaterialButtonToggleGroup.
 */
public class MaterialButton extends Button {
    private boolean checkable;
    private boolean checked;

    public MaterialButton(Context context) {
        super(context);
    }

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
    }

    public boolean isCheckable() {
        return checkable || getParent() instanceof MaterialButtonToggleGroup;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        if (isCheckable() && this.checked != checked) {
            this.checked = checked;
            setSelected(checked);
            if (getParent() instanceof MaterialButtonToggleGroup) {
                ((MaterialButtonToggleGroup) getParent()).onButtonChecked(this, checked);
            }
        }
    }

    @Override
    public boolean performClick() {
        setChecked(!checked);
        return super.performClick();
    }
}
