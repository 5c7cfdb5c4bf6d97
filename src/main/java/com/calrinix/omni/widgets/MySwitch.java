/*
 * Adds nothing to Switch; the three constructors pass straight through so the view can be made in
 * code, from XML or with a style.
 */
package com.calrinix.omni.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Switch;

/**
 * The switch of the settings rows.
 */
public class MySwitch extends Switch {

	public MySwitch(Context context) {
		super(context);
	}

	public MySwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MySwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
