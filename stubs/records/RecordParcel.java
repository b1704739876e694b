// Stand-in for UT analytics' remote-service data (Alibaba User Track, com.alibaba.analytics, not
// served on Maven), under the renamed package the repo's copy imports
// (analytics/remote/AnalyticsService.java): a parcelable set of string values, as events.EventParcel.
package records;

import android.os.Parcel;

public class RecordParcel extends events.EventParcel {
    public RecordParcel() {
    }

    protected RecordParcel(Parcel in) {
        super(in);
    }

    public static final Creator<RecordParcel> CREATOR = new Creator<RecordParcel>() {
        @Override
        public RecordParcel createFromParcel(Parcel in) {
            return new RecordParcel(in);
        }

        @Override
        public RecordParcel[] newArray(int size) {
            return new RecordParcel[size];
        }
    };
}
