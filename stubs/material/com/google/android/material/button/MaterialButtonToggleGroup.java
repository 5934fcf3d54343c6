package com.google.android.material.button;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Stand-in for Material Components' MaterialButtonToggleGroup: a row of MaterialButtons, each
 * checked on its own, whose changes go to the registered listeners.
 */
public class MaterialButtonToggleGroup extends LinearLayout {
    public interface OnButtonCheckedListener {
        void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked);
    }

    private final ArrayList<OnButtonCheckedListener> listeners = new ArrayList<>();

    public MaterialButtonToggleGroup(Context context) {
        super(context);
    }

    public MaterialButtonToggleGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addOnButtonCheckedListener(OnButtonCheckedListener listener) {
        listeners.add(listener);
    }

    public void check(int id) {
        MaterialButton button = findViewById(id);
        if (button != null) {
            button.setChecked(true);
        }
    }

    void onButtonChecked(MaterialButton button, boolean isChecked) {
        for (OnButtonCheckedListener listener : new ArrayList<>(listeners)) {
            listener.onButtonChecked(this, button.getId(), isChecked);
        }
    }
}
