/*
 * Holds the country, common name and organisation fields of a certificate subject, filled by Gson
 * from the JSON keys C, CN and O. It is an Android Parcelable so it can be passed between
 * components. The private Parcel constructor, reached through CREATOR, reads the values back in
 * the same order writeToParcel writes them.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Дані про суб’єкт сертифікату
 */
public class Subject extends AbstractData {

    @Expose
    @SerializedName("C")
    private String c;

    @Expose
    @SerializedName("CN")
    private String cn;

    @Expose
    @SerializedName("O")
    private String o;

    private Subject(Parcel pc) {
        super(pc);
        // These reads must stay in the order c, cn, o to match writeToParcel. A new field has to
        // be added at the same position in both methods.
        c = pc.readString();
        cn = pc.readString();
        o = pc.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(c);
        dest.writeString(cn);
        dest.writeString(o);
    }

    /**
     * Код країни
     *
     * @return
     */
    public String getC() {
        return c;
    }

    void setC(String c) {
        this.c = c;
    }

    public String getCN() {
        return cn;
    }

    void setCN(String cN) {
        cn = cN;
    }

    /**
     * Ім'я організації
     *
     * @return
     */
    public String getO() {
        return o;
    }

    void setO(String o) {
        this.o = o;
    }

    @Override
    public String toString() {
        return "Subject{" +
                "c='" + c + '\'' +
                ", cn='" + cn + '\'' +
                ", o='" + o + '\'' +
                '}';
    }

    public static final Parcelable.Creator<Subject> CREATOR = new Parcelable.Creator<Subject>() {
        @Override
        public Subject createFromParcel(Parcel in) {
            return new Subject(in);
        }

        @Override
        public Subject[] newArray(int size) {
            return new Subject[size];
        }
    };
}
