// Stand-in for the Places SDK's Place: the place a person picked, with the requested fields (only its position here).
package com.google.android.libraries.places.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;

public final class Place implements Parcelable {

    /**
     * Only LAT_LNG exists here, whereas the Places SDK's Place.Field also has values such as ID,
     * NAME and ADDRESS.
     */
    public enum Field {
        LAT_LNG
    }

    private final LatLng latLng;

    private Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public static Builder builder() {
        return new Builder();
    }

    public LatLng getLatLng() {
        return latLng;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(latLng == null ? 0 : 1);
        if (latLng != null) {
            out.writeDouble(latLng.latitude);
            out.writeDouble(latLng.longitude);
        }
    }

    public static final Creator<Place> CREATOR = new Creator<Place>() {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in.readInt() == 0 ? null : new LatLng(in.readDouble(), in.readDouble()));
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    public static final class Builder {
        private LatLng latLng;

        public Builder setLatLng(LatLng latLng) {
            this.latLng = latLng;
            return this;
        }

        public Place build() {
            return new Place(latLng);
        }
    }
}
