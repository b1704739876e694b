// Stand-in for UT analytics' remote-service data (Alibaba User Track, com.alibaba.analytics, not
// served on Maven), under the renamed package the repo's copy imports
// (analytics/remote/AnalyticsService.java): a parcelable set of string values, as events.EventParcel.
package events;

import android.os.Parcel;

public class TaskParcel extends events.EventParcel {
    public TaskParcel() {
    }

    protected TaskParcel(Parcel in) {
        super(in);
    }

    public static final Creator<TaskParcel> CREATOR = new Creator<TaskParcel>() {
        @Override
        public TaskParcel createFromParcel(Parcel in) {
            return new TaskParcel(in);
        }

        @Override
        public TaskParcel[] newArray(int size) {
            return new TaskParcel[size];
        }
    };
}
