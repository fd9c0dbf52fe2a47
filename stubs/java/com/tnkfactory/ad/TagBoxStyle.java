// Stand-in for the TNK SDK's TagBoxStyle: one tag's kind, text colour and text size.
package com.tnkfactory.ad;

import android.os.Parcel;

public class TagBoxStyle {
	public TnkStyle parent = null;
	public int type;
	public int textColor;
	public int textSize;

	public TagBoxStyle(int type) {
		this.type = type;
	}

	public TagBoxStyle(Parcel parcel) {
		type = parcel.readInt();
		textColor = parcel.readInt();
		textSize = parcel.readInt();
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeInt(type);
		parcel.writeInt(textColor);
		parcel.writeInt(textSize);
	}
}
