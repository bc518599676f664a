/*
 * Shows the beginners' help page from its layout, with no behaviour of its own beyond what
 * BaseFragment provides.
 */
package com.app.ehang.copter.activitys.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.app.ehang.copter.R;
import com.app.ehang.copter.activitys.fragments.base.BaseFragment;

/**
 * 帮助页：新手专区
 */
public class NoviceAreaFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fm_novice_area, container, false);
	}
}
