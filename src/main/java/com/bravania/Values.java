/*
 * Reads the activity's default display size on request and also stores it in static width and
 * height, so other code can read the last measured values.
 */
package com.bravania;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;

public class Values {
	Activity act;
	LayoutInflater layoutInflater;
	public static int width, height;

	public Values(Activity act){
		this.act=act;
		layoutInflater=(LayoutInflater) act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getWidth(){
		width=act.getWindowManager().getDefaultDisplay().getWidth();	
		return width;
	}

	public int getHeight(){
		height=act.getWindowManager().getDefaultDisplay().getHeight();
		return height;
	}
}
