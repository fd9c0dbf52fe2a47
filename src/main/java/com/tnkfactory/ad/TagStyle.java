/*
 * Holds the tag box styles for four ad kinds (Free, Paid, Web, Confirm), each linked back to this
 * style as its parent, and writes and restores them through an Android Parcel in a fixed order.
 */
package com.tnkfactory.ad;

import android.graphics.Color;
import android.os.Parcel;

public class TagStyle extends TnkStyle {

	/**
	 * 광고 유형별 태그 스타일 (Free, Paid, Web, Confirm)
	 */
	public TagBoxStyle Free = null;
	public TagBoxStyle Paid = null;
	public TagBoxStyle Web = null;
	public TagBoxStyle Confirm = null;
	
	public TagStyle() {
	    super((byte) 0);
		// Each box gets an index from 0 to 3 in declaration order and defaults to white text at
		// size 10.
		Free = new TagBoxStyle(0);
		Free.parent = this;
		Free.textColor = Color.WHITE;
		Free.textSize = 10;

		Paid = new TagBoxStyle(1);
		Paid.parent = this;
		Paid.textColor = Color.WHITE;
		Paid.textSize = 10;

		Web = new TagBoxStyle(2);
		Web.parent = this;
		Web.textColor = Color.WHITE;
		Web.textSize = 10;

		Confirm = new TagBoxStyle(3);
		Confirm.parent = this;
		Confirm.textColor = Color.WHITE;
		Confirm.textSize = 10;
	}
	
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The caller's flags are replaced with 0. Superclass data is written first, then the four
		// boxes in the order the parcel constructor reads them; changing either order breaks
		// restoring.
		super.writeToParcel(parcel, 0);
		Free.writeToParcel(parcel, 0);
		Paid.writeToParcel(parcel, 0);
		Web.writeToParcel(parcel, 0);
		Confirm.writeToParcel(parcel, 0);
	}
	
	public TagStyle(Parcel parcel) {
	    super(parcel, (byte) 0);
		// After each box is read, its parent link is set again to this instance.
		Free = new TagBoxStyle(parcel);
		Free.parent = this;
		Paid = new TagBoxStyle(parcel);
		Paid.parent = this;
		Web = new TagBoxStyle(parcel);
		Web.parent = this;
		Confirm = new TagBoxStyle(parcel);
		Confirm.parent = this;
   	}

}
