/*
 * Opens the activity's filter dialog when the signal-list header's filter button is tapped.
 */
package com.telrezo.android;

import android.view.View;

final class FilterClickListener implements View.OnClickListener {
	final ActivityMessageHandler handler;

	FilterClickListener(ActivityMessageHandler handler) {
		this.handler = handler;
	}

	@Override
	public final void onClick(View v) {

		handler.activity.showFilterDialog();
	}
}
