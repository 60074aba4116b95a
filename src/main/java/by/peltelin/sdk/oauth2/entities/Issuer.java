/*
 * Holds an issuer's C, CN and O values, mapped from those uppercase JSON keys through Gson
 * annotations and passed as a Parcelable nested inside Cert.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Issuer extends AbstractData {

    public static final Parcelable.Creator<Issuer> CREATOR = new Parcelable.Creator<Issuer>() {

        @Override
        public Issuer createFromParcel(Parcel source) {
            return new Issuer(source);
        }

        @Override
        public Issuer[] newArray(int size) {
            return new Issuer[size];
        }
    };

    /**
     * The lowercase fields map to the uppercase JSON keys, and the getters use the uppercase
     * names.
     */
    @Expose
    @SerializedName("C")
    private String c;
    @Expose
    @SerializedName("CN")
    private String cn;
    @Expose
    @SerializedName("O")
    private String o;

    /**
     * Reads c, cn and o in the order writeToParcel writes them; the superclass constructor runs
     * first, and writeToParcel writes nothing for it.
     */
    private Issuer(Parcel parcel) {
        super(parcel);
        this.c = parcel.readString();
        this.cn = parcel.readString();
        this.o = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.c);
        dest.writeString(this.cn);
        dest.writeString(this.o);
    }

    public String getC() {
        return c;
    }

    void setC(String c) {
        this.c = c;
    }

    public String getCN() {
        return cn;
    }

    void setCN(String cn) {
        this.cn = cn;
    }

    public String getO() {
        return o;
    }

    void setO(String o) {
        this.o = o;
    }

    @Override
    public String toString() {
        return "Issuer{" +
                "c='" + c + '\'' +
                ", cn='" + cn + '\'' +
                ", o='" + o + '\'' +
                '}';
    }
}
