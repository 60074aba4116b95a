/*
 * Wraps the result of a resource request to the PKI service: a success flag plus nested UserData,
 * read by Gson from the keys success and data. It is passed between Android components as a
 * Parcelable. CREATOR rebuilds it through the private Parcel constructor, which reads fields in
 * the order writeToParcel writes them.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Контейнер с данными о пользователе, которые можно получить в результате аутентификации в PKI сервисе
 */
public class UserResources extends AbstractData {
    @Expose
    @SerializedName("success")
    private boolean success = false;

    @Expose
    @SerializedName("data")
    private UserData userData;

    private UserResources(Parcel pc) {
        super(pc);
        success = pc.readInt() == 1;
        userData = pc.readParcelable(UserData.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The flag is stored as an int, with true written as 1. On reading it becomes true only
        // when the int equals 1, so 0 or any other value gives false.
        dest.writeInt(success ? 1 : 0);
        dest.writeParcelable(userData, flags);
    }

    public boolean isSuccess() {
        return success;
    }

    void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * Дополнительные данные о пользователе
     *
     * @return
     */
    public UserData getUserData() {
        return userData;
    }

    void setUserData(UserData userData) {
        this.userData = userData;
    }

    @Override
    public String toString() {
        return "UserResources{" +
                "success=" + success +
                ", userData=" + userData +
                '}';
    }

    public static final Parcelable.Creator<UserResources> CREATOR = new Parcelable.Creator<UserResources>() {
        @Override
        public UserResources createFromParcel(Parcel in) {
            return new UserResources(in);
        }

        @Override
        public UserResources[] newArray(int size) {
            return new UserResources[size];
        }
    };
}
