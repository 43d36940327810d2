/*
 * Carries one credential set from the relay across a process boundary as an Android parcelable: a
 * status code, a user id, a registration id, an access token and two base urls. writeToParcel and
 * CREATOR must move the six fields in the same order, the int first and then the five strings, or
 * each value would land in its neighbour's field.
 */
package com.sec.android.sCloudRelayData.RemoteService;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The credentials the relay's IsCloudRemoteService hands out. A client carries its own copy of this
 * parcelable. A null parcel gives an empty object.
 */
public class AuthInformation implements Parcelable {
    public int status;
    public String userId;
    public String regId;
    public String accessToken;
    public String baseUrl;
    public String baseUrl2;

    public static final Parcelable.Creator<AuthInformation> CREATOR = new Parcelable.Creator<AuthInformation>() {
        public AuthInformation createFromParcel(Parcel in) {
            // Fields that are not read keep Java defaults, status 0 and null strings.
            AuthInformation info = new AuthInformation();
            if (in != null) {
                info.status = in.readInt();
                info.userId = in.readString();
                info.regId = in.readString();
                info.accessToken = in.readString();
                info.baseUrl = in.readString();
                info.baseUrl2 = in.readString();
            }
            return info;
        }

        public AuthInformation[] newArray(int size) {
            return new AuthInformation[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(status);
        out.writeString(userId);
        out.writeString(regId);
        out.writeString(accessToken);
        out.writeString(baseUrl);
        out.writeString(baseUrl2);
    }
}
