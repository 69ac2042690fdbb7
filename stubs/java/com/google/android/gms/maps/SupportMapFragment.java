package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for Google Maps' SupportMapFragment: a plain view in place of the rendered map, and
 * the GoogleMap stand-in over that view.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = new View(getActivity());
		view.setBackgroundColor(Color.rgb(232, 240, 224));
		return view;
	}

	public GoogleMap getMap() {
		if (map == null && getView() != null)
			map = new GoogleMap(getView());
		return map;
	}
}
