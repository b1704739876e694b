// Stand-in for UT analytics' remote-service data (Alibaba User Track, com.alibaba.analytics, not
// served on Maven), under the renamed package the repo's copy imports
// (analytics/remote/AnalyticsService.java): a parcelable set of string values, as events.EventParcel.
package events;

import android.os.Parcel;

public class ExtraParcel extends events.EventParcel {
    public ExtraParcel() {
    }

    protected ExtraParcel(Parcel in) {
        super(in);
    }

    public static final Creator<ExtraParcel> CREATOR = new Creator<ExtraParcel>() {
        @Override
        public ExtraParcel createFromParcel(Parcel in) {
            return new ExtraParcel(in);
        }

        @Override
        public ExtraParcel[] newArray(int size) {
            return new ExtraParcel[size];
        }
    };
}
