/*
 * Activity base with one table helper. addCell builds a TextView with an optional typeface and
 * pixel size, appends it to the row, and returns it so the caller can style it further.
 */
package com.telrezo.android;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.ViewGroup.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

public class BaseActivity extends Activity {

	public final TextView addCell(TableRow row, String text, Typeface font, Integer size) {
		final TextView cell = new TextView(this);

		cell.setText(text);

		if (font != null)
			cell.setTypeface(font);

		if (size != null)
			cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, size.intValue());

		TableRow.LayoutParams params = new TableRow.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		// Weight 1 on every cell makes the cells of a row share the spare width evenly.
		params.weight = 1;
		cell.setLayoutParams(params);

		row.addView(cell);

		return cell;
	}	
}
