package app.result;

import android.os.Parcel;
import android.os.Parcelable;

import p2.u0;

public final class ResultParcel extends e1.a_2 {
	public static final Parcelable.Creator<ResultParcel> CREATOR = new E1.a_2(5);
	public final boolean enabled;
	public final String reason;
	public final int statusCode;
	public final int errorCode;

	public ResultParcel(int statusCode, int errorCode, String reason, boolean enabled) {
		this.enabled = enabled;
		this.reason = reason;
		this.statusCode = S3.d_2.F(statusCode) - 1;
		this.errorCode = u0.b0(errorCode) - 1;
	}

    @Override public final void writeToParcel(Parcel dest, int flags) {
		int start = S3.d_2.G(dest, 20293);
		S3.d_2.I(dest, 1, 4);
		dest.writeInt(this.enabled ? 1 : 0);
		S3.d_2.C(dest, 2, this.reason);
		S3.d_2.I(dest, 3, 4);
		dest.writeInt(this.statusCode);
		S3.d_2.I(dest, 4, 4);
		dest.writeInt(this.errorCode);
		S3.d_2.H(dest, start);
	}
}
