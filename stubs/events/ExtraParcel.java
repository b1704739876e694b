// Stand-in for UT analytics' remote-service data (Alibaba User Track, com.alibaba.analytics, not
// served on Maven), under the renamed package the repo's copy imports
// (analytics/remote/AnalyticsService.java): a parcelable set of string values.
package events;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

public class ExtraParcel implements Parcelable {
    public final Map<String, String> values = new HashMap<>();

    public ExtraParcel() {
    }

    protected ExtraParcel(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            values.put(in.readString(), in.readString());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(values.size());
        for (Map.Entry<String, String> entry : values.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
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
