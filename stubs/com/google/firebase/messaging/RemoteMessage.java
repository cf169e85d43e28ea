// Stand-in for Firebase, which needs the Play services app and Google's servers.
package com.google.firebase.messaging;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Carries only the recipient and the data map; Firebase's RemoteMessage also has a sender, message
 * id, sent time, TTL and notification, which this stub lacks.
 */
public class RemoteMessage implements Parcelable {
    private final String to;
    private final Map<String, String> data;

    RemoteMessage(String to, Map<String, String> data) {
        this.to = to;
        this.data = data;
    }

    public String getTo() {
        return to;
    }

    public Map<String, String> getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(to);
        dest.writeMap(data);
    }

    public static final Creator<RemoteMessage> CREATOR = new Creator<RemoteMessage>() {
        @Override
        public RemoteMessage createFromParcel(Parcel in) {
            String to = in.readString();
            Map<String, String> data = new HashMap<>();
            in.readMap(data, String.class.getClassLoader());
            return new RemoteMessage(to, data);
        }

        @Override
        public RemoteMessage[] newArray(int size) {
            return new RemoteMessage[size];
        }
    };

    public static class Builder {
        private final String to;
        private final Map<String, String> data = new HashMap<>();

        public Builder(String to) {
            this.to = to;
        }

        public Builder addData(String key, String value) {
            data.put(key, value);
            return this;
        }

        public RemoteMessage build() {
            return new RemoteMessage(to, new HashMap<>(data));
        }
    }
}
