package com.dalraro.app;

import android.widget.AbsSpinner;
import android.widget.SpinnerAdapter;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;

/**
 * Leaves AbsSpinner as Android has it: Robolectric's own shadow reports every setSelection to the
 * listener at once, where Android reports a changed selection only, after layout.
 */
@Implements(AbsSpinner.class)
public class ChangeOnlySpinnerShadow extends ShadowAdapterView<SpinnerAdapter> {
}
