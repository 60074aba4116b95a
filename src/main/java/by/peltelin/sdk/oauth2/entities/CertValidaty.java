/*
 * Holds a certificate's validity window as two date strings and an int, filled from JSON through
 * Gson annotations and passed as a Parcelable in the order start, end, remain. The getters turn
 * the strings into Date values using one fixed pattern.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class CertValidaty extends AbstractData {

    /**
     * Minute precision followed by a numeric zone offset such as +0300, which is what Z means in
     * SimpleDateFormat pattern terms.
     */
    private static final String PATTERN_DATE = "yyyy-MM-dd'T'HH:mmZ";

    public static final Parcelable.Creator<CertValidaty> CREATOR = new Parcelable.Creator<CertValidaty>() {

        @Override
        public CertValidaty createFromParcel(Parcel source) {
            return new CertValidaty(source);
        }

        @Override
        public CertValidaty[] newArray(int size) {
            return new CertValidaty[size];
        }
    };

    @Expose
    @SerializedName("start")
    private String start;
    @Expose
    @SerializedName("end")
    private String end;
    /**
     * Kept as sent; no code here derives it from start or end.
     */
    @Expose
    @SerializedName("remain")
    private int remain;

    private CertValidaty(Parcel parcel) {
        super(parcel);
        this.start = parcel.readString();
        this.end = parcel.readString();
        this.remain = parcel.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.start);
        dest.writeString(this.end);
        dest.writeInt(this.remain);
    }

    /**
     * Parses on every call, and the raw string has no getter.
     */
    public Date getStartDate() {
        return parseDate(PATTERN_DATE, start);
    }

    void setStart(String start) {
        this.start = start;
    }

    public Date getEndDate() {
        return parseDate(PATTERN_DATE, end);
    }

    void setEnd(String end) {
        this.end = end;
    }

    public int getRemain() {
        return remain;
    }

    void setRemain(int remain) {
        this.remain = remain;
    }

    @Override
    public String toString() {
        return "CertValidaty{" +
                "start='" + start + '\'' +
                ", end='" + end + '\'' +
                ", remain=" + remain +
                '}';
    }
}
