package by.peltelin.sdk.oauth2.entities;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Вхідні об'єкти процесу Складання ЕЦП від хмарного провайдера
 */
public class Response {
    @Expose
    @SerializedName("signature")
    private String signature;

    /**
     * Значення ЕЦП, представлене у вигляді байтового рядка, закодованого у Base64
     *
     * @return
     */
    public String getSignature() {
        // Returned exactly as received. It is still Base64 text, so callers must decode it to get
        // the signature bytes.
        return signature;
    }

    void setSignature(String signature) {
        this.signature = signature;
    }

    @Override
    public String toString() {
        return "Response{" +
                "signature='" + signature + '\'' +
                '}';
    }
}
