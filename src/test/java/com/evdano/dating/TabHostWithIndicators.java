package com.evdano.dating;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/**
 * Robolectric's TabHost records tabs and keeps their indicators to itself; this one also puts each
 * indicator in the activity's TabWidget, as a phone does.
 */
@Implements(TabHost.class)
public class TabHostWithIndicators extends ShadowTabHost {

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		android.view.View indicator = shadowOf(spec).getIndicatorAsView();
		if (indicator.getParent() != null)
			((android.view.ViewGroup) indicator.getParent()).removeView(indicator);
		getTabWidget().addView(indicator);
	}
}
