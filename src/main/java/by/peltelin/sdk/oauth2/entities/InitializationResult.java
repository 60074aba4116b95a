/*
 * Holds the id and progress URL read from JSON through Gson annotations; its setters are
 * package-private, so other packages can only read it.
 */
package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Класс, содержащий информацию об инициализации.
 *
 */
public class InitializationResult {

    /**
     * Stays 0 when the JSON has no id, since an int field cannot be null.
     */
    @Expose
    @SerializedName("id")
    private int id;
    @Expose
    @SerializedName("progressUrl")
    private String progressUrl;

    public int getId() {
        return id;
    }

    void setId(int id) {
        this.id = id;
    }

    public String getProgressUrl() {
        return progressUrl;
    }

    void setProgressUrl(String progressUrl) {
        this.progressUrl = progressUrl;
    }

    @Override
    public String toString() {
        return "InitializationResult{" +
                "id=" + id +
                ", progressUrl='" + progressUrl + '\'' +
                '}';
    }
}
