package com.evdano.dating;

import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTabHost;

/** Robolectric's TabHost records tabs only; this one also adds each indicator to the TabWidget, as a phone does. */
@Implements(TabHost.class)
public class TabHostWithIndicators extends ShadowTabHost {

	@Implementation
	protected void addTab(TabHost.TabSpec spec) {
		super.addTab(spec);
		getTabWidget().addView(shadowOf(spec).getIndicatorAsView());
	}
}
