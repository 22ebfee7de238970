/*
 * Itemized map overlay whose items all share one marker, and where tapping an item opens a dialog
 * with its title and snippet.
 */
package com.telrezo.android;

import android.app.AlertDialog;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/**
 * Map items that share one marker; tapping one shows its title and details.
 */
final class LocationOverlay extends ItemizedOverlay<OverlayItem> {
	final HotspotMap map;
	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();

	LocationOverlay(HotspotMap map, Drawable marker) {
		super(marker);
		this.map = map;
	}

	final void addOverlay(OverlayItem item) {
		items.add(item);
		// populate makes ItemizedOverlay read size and createItem again; without it a newly added
		// item would not be drawn or tappable.
		populate();
	}

	@Override
	protected final OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public final int size() {
		return items.size();
	}

	@Override
	protected final boolean onTap(int index) {
		OverlayItem item = items.get(index);
		AlertDialog.Builder dialog = new AlertDialog.Builder(map);
		dialog.setTitle(item.getTitle());
		dialog.setMessage(item.getSnippet());
		dialog.setNegativeButton("Cancel", new CancelDialogListener(map));
		dialog.show();
		// Returning true marks the tap as handled.
		return true;
	}
}
