/*
 * User details from the PKI service's user resources. Gson fills them from keys of the same names,
 * and they travel between components as a Parcelable. cert is nested as its own Parcelable.
 * AbstractData writes nothing, so these six fields make up the whole parcel.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Данные пользователя из ресурсов PKI сервиса
 */
public class UserData extends AbstractData {

    /**
     * Parcel.readParcelable and Intent extras use CREATOR to rebuild a UserData.
     */
    public static final Parcelable.Creator<UserData> CREATOR = new Parcelable.Creator<UserData>() {

        @Override
        public UserData createFromParcel(Parcel source) {
            return new UserData(source);
        }

        @Override
        public UserData[] newArray(int size) {
            return new UserData[size];
        }
    };

    @Expose
    @SerializedName("guid")
    private String guid;
    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("name")
    private String name;
    @Expose
    @SerializedName("phone")
    private String phone;
    @Expose
    @SerializedName("email")
    private String email;
    @Expose
    @SerializedName("cert")
    private Cert cert;

    /**
     * The order is guid, url, name, phone, email, cert, the same as writeToParcel.
     */
    private UserData(Parcel parcel) {
        // The base constructor reads nothing, so the first string in the parcel is guid.
        super(parcel);
        this.guid = parcel.readString();
        this.url = parcel.readString();
        this.name = parcel.readString();
        this.phone = parcel.readString();
        this.email = parcel.readString();
        // Cert's class loader lets readParcelable find Cert's CREATOR; a null cert written by
        // writeParcelable reads back as null.
        this.cert = parcel.readParcelable(Cert.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.guid);
        dest.writeString(this.url);
        dest.writeString(this.name);
        dest.writeString(this.phone);
        dest.writeString(this.email);
        // flags are passed on so the nested Cert is written with the same flags.
        dest.writeParcelable(this.cert, flags);
    }

    public String getGuid() {
        return guid;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getEmail() {
        return email;
    }

    public Cert getCert() {
        return cert;
    }

    @Override
    public String toString() {
        return "UserData{" +
                "guid='" + guid + '\'' +
                ", url='" + url + '\'' +
                ", name='" + name + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", cert=" + cert +
                '}';
    }
}
