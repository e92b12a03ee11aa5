/*
 * Parcelable result with four fields, written through SafeParcelWriter under field ids 1 to 4.
 */
package app.result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ResultParcel extends AbstractSafeParcelable {
	public static final Parcelable.Creator<ResultParcel> CREATOR = new com.google.android.gms.common.zzr();
	public final boolean enabled;
	public final String reason;
	public final int statusCode;
	public final int errorCode;

	public ResultParcel(int statusCode, int errorCode, String reason, boolean enabled) {
		this.enabled = enabled;
		this.reason = reason;
		// Out-of-range codes become 0. statusCode is kept when it is from 0 to 5, so 3 becomes
		// (3+1)-1 = 3 and 7 becomes 1-1 = 0. errorCode is kept when it is from 0 to 2, so -1
		// becomes 0.
		this.statusCode = (statusCode >= 0 && statusCode < 6 ? statusCode + 1 : 1) - 1;
		this.errorCode = (errorCode >= 0 && errorCode < 3 ? errorCode + 1 : 1) - 1;
	}

    @Override public final void writeToParcel(Parcel dest, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(dest);
		SafeParcelWriter.writeBoolean(dest, 1, this.enabled);
		SafeParcelWriter.writeString(dest, 2, this.reason, false);
		SafeParcelWriter.writeInt(dest, 3, this.statusCode);
		SafeParcelWriter.writeInt(dest, 4, this.errorCode);
		SafeParcelWriter.finishObjectHeader(dest, start);
	}
}
