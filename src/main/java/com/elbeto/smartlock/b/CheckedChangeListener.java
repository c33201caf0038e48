/*
 * Callback contract that receives a compound button and its new checked state.
 */
package com.elbeto.smartlock.b;

import android.widget.CompoundButton;

public interface CheckedChangeListener {
	void onCheckedChanged(CompoundButton v, boolean isChecked);
}
