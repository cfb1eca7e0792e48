/*
 * Builds a paged screen whose title and tab labels come from resources; showPages in the base
 * activity wires the two NutritionistFragment pages, which differ only in the type constant each
 * is given.
 */
package com.belsatec.weight.ui.nutritionist;

import android.os.Bundle;

import com.belsatec.weight.R;
import com.belsatec.weight.ui.base.BaseFragmentActivity;
import com.belsatec.weight.ui.nutritionist.fragment.NutritionistFragment;

/**
 * 营养师: all nutritionists and the user's own ones as two tabs.
 */
public class NutritionistActivity extends BaseFragmentActivity {
	private final String TAG = getClass().getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPages(R.string.screens_nutritionist_title, R.array.screens_nutritionist_tabs,
				new NutritionistFragment(NutritionistFragment.TYPE_ALL), new NutritionistFragment(NutritionistFragment.TYPE_MY));
	}
}
