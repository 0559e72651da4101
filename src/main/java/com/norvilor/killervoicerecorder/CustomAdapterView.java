/*
 * Builds one list row in code from an Item: a horizontal layout with an ImageView on the left,
 * then a bottom-aligned vertical panel holding the item's name and number in light grey text. No
 * image is set on the ImageView here.
 */
package com.norvilor.killervoicerecorder;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapterView extends LinearLayout {
	public CustomAdapterView(Context context,Item item) {
		super(context);
		this.setOrientation(HORIZONTAL);
		// The 19-pixel bottom padding spaces one row from the next.
		this.setPadding(0, 0, 0, 19);
		
		// Add an ImageView to the layout and set the margins
		final LayoutParams ivImageParams = new LayoutParams(
		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		ivImageParams.setMargins(10, 0, 10, 0);
		ImageView ivLogo = new ImageView(context);
		this.addView(ivLogo, ivImageParams);
		
		// Now the vertical Panel
		final LayoutParams panelParams = new LayoutParams(
		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.BOTTOM);

		// add a TextView to the vertical Panel
		TextView textName = new TextView(context);
		// The name uses 18-size text and the number below it 16-size text.
		textName.setTextSize(18);
		textName.setTextColor(Color.parseColor("#dbdedf"));
		textName.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
		textName.setText(item.getItemName());
		panel.addView(textName);
		
		TextView textNo = new TextView(context);
		textNo.setTextSize(16);
		textNo.setTextColor(Color.parseColor("#dbdedf"));
		textNo.setText( item.getItemNo() );
		panel.addView(textNo);

		this.addView(panel, panelParams);
 
	}
}
