// Stand-in for the TNK SDK's TnkStyle: the base of its parcelable view styles.
package com.tnkfactory.ad;

import android.os.Parcel;

public class TnkStyle {
	protected byte type;

	public TnkStyle(byte type) {
		this.type = type;
	}

	public TnkStyle(Parcel parcel, byte type) {
		this.type = parcel.readByte();
	}

	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeByte(type);
	}
}
