/*
 * Holds an optional location fix as a value object: every field is a nullable box, and equals,
 * hashCode and toString each cover all five fields in the same order.
 */
package app.audio.external;

import kotlin.jvm.internal.Intrinsics;

public final class LocationSnapshot {
    public final Double latitude;
    public final Double longitude;
    public final Float accuracy;
    public final String address;
    public final Long capturedAt;

    public LocationSnapshot(Double latitude, Double longitude, Float accuracy, String address, Long capturedAt) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
        this.address = address;
        this.capturedAt = capturedAt;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof LocationSnapshot)) {
            return false;
        }
        LocationSnapshot that = (LocationSnapshot) other;
        // Intrinsics.areEqual treats two nulls as equal and otherwise calls equals, so the Double
        // and Float fields compare by boxed equals, where NaN equals NaN and 0.0 differs from
        // -0.0.
        if (!Intrinsics.areEqual(this.latitude, that.latitude)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.longitude, that.longitude)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.accuracy, that.accuracy)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.address, that.address)) {
            return false;
        }
        return Intrinsics.areEqual(this.capturedAt, that.capturedAt);
    }

    @Override
    public int hashCode() {
        Double d = this.latitude;
        // Each field's hash, or 0 for null, is added and the running total multiplied by 31 before
        // the next field, so a snapshot with all fields null hashes to 0.
        int result = (0 + (d != null ? d.hashCode() : 0)) * 31;
        Double d2 = this.longitude;
        int result2 = (result + (d2 != null ? d2.hashCode() : 0)) * 31;
        Float f = this.accuracy;
        int result3 = (result2 + (f != null ? f.hashCode() : 0)) * 31;
        String str = this.address;
        int result4 = (result3 + (str != null ? str.hashCode() : 0)) * 31;
        Long l = this.capturedAt;
        return result4 + (l != null ? l.hashCode() : 0);
    }

    @Override
    public String toString() {
        Double d = this.latitude;
        Double d2 = this.longitude;
        Float f = this.accuracy;
        String str = this.address;
        Long l = this.capturedAt;
        // Produces text such as LocationSnapshot(latitude=1.5, longitude=null, accuracy=null,
        // address=null, capturedAt=null), with null fields printed as null.
        StringBuilder sb = new StringBuilder();
        sb.append("LocationSnapshot(latitude=");
        sb.append(d);
        sb.append(", longitude=");
        sb.append(d2);
        sb.append(", accuracy=");
        sb.append(f);
        sb.append(", address=");
        sb.append(str);
        sb.append(", capturedAt=");
        sb.append(l);
        sb.append(")");
        return sb.toString();
    }
}
