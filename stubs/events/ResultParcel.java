// Stand-in for UT analytics' remote-service data (Alibaba User Track, com.alibaba.analytics, not
// served on Maven), under the renamed package the repo's copy imports
// (analytics/remote/AnalyticsService.java): a parcelable set of string values, as events.EventParcel.
package events;

import android.os.Parcel;

public class ResultParcel extends events.EventParcel {
    public ResultParcel() {
    }

    protected ResultParcel(Parcel in) {
        super(in);
    }

    public static final Creator<ResultParcel> CREATOR = new Creator<ResultParcel>() {
        @Override
        public ResultParcel createFromParcel(Parcel in) {
            return new ResultParcel(in);
        }

        @Override
        public ResultParcel[] newArray(int size) {
            return new ResultParcel[size];
        }
    };
}
