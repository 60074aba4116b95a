/*
 * Describes one certificate as a data object whose fields map to JSON keys through Gson
 * annotations and which travels between components as a Parcelable. writeToParcel writes eleven
 * fields in a fixed order, with the issuer, subject and validity parts as nested Parcelables, and
 * the parcel constructor reads them back in that same order. Setters are package-private, so code
 * outside this package can only read a Cert through its own methods.
 */
package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Cert extends AbstractData {

    /**
     * Recreates a Cert from a parcel through the private constructor; newArray only allocates the
     * array.
     */
    public static final Parcelable.Creator<Cert> CREATOR = new Parcelable.Creator<Cert>() {

        @Override
        public Cert createFromParcel(Parcel source) {
            return new Cert(source);
        }

        @Override
        public Cert[] newArray(int size) {
            return new Cert[size];
        }
    };

    @Expose
    @SerializedName("pem")
    private String pem;
    @Expose
    @SerializedName("version")
    private String version;
    @Expose
    @SerializedName("serialNum")
    private String serialNum;
    @Expose
    @SerializedName("serialHex")
    private String serialHex;
    @Expose
    @SerializedName("issuerName")
    private String issuerName;
    @Expose
    @SerializedName("issuer")
    private Issuer issuer;
    @Expose
    @SerializedName("subjectName")
    private String subjectName;
    @Expose
    @SerializedName("subject")
    private Subject subject;
    @Expose
    @SerializedName("publicKeyAlgorithm")
    private String publicKeyAlgorithm;
    @Expose
    @SerializedName("signatureAlgorithm")
    private String signatureAlgorithm;
    /**
     * The JSON key is spelled validaty, so the incoming document must use that spelling for this
     * field to be filled.
     */
    @Expose
    @SerializedName("validaty")
    private CertValidaty validaty;

    private Cert(Parcel parcel) {
        // super(parcel) runs before these reads, but writeToParcel writes nothing for the
        // superclass, so the reads below line up only if that constructor consumes no data.
        super(parcel);
        this.pem = parcel.readString();
        this.version = parcel.readString();
        this.serialNum = parcel.readString();
        this.serialHex = parcel.readString();
        this.issuerName = parcel.readString();
        // Each nested object is read with its own class's loader, and readParcelable returns null
        // where null was written.
        this.issuer = parcel.readParcelable(Issuer.class.getClassLoader());
        this.subjectName = parcel.readString();
        this.subject = parcel.readParcelable(Subject.class.getClassLoader());
        this.publicKeyAlgorithm = parcel.readString();
        this.signatureAlgorithm = parcel.readString();
        this.validaty = parcel.readParcelable(CertValidaty.class.getClassLoader());
    }

    /**
     * The order of these writes is the parcel format, so adding or moving a field means changing
     * the constructor to match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.pem);
        dest.writeString(this.version);
        dest.writeString(this.serialNum);
        dest.writeString(this.serialHex);
        dest.writeString(this.issuerName);
        dest.writeParcelable(this.issuer, flags);
        dest.writeString(this.subjectName);
        dest.writeParcelable(this.subject, flags);
        dest.writeString(this.publicKeyAlgorithm);
        dest.writeString(this.signatureAlgorithm);
        dest.writeParcelable(this.validaty, flags);
    }

    public String getPem() {
        return pem;
    }

    void setPem(String pem) {
        this.pem = pem;
    }

    public String getVersion() {
        return version;
    }

    void setVersion(String version) {
        this.version = version;
    }

    public String getSerialNum() {
        return serialNum;
    }

    void setSerialNum(String serialNum) {
        this.serialNum = serialNum;
    }

    public String getSerialHex() {
        return serialHex;
    }

    void setSerialHex(String serialHex) {
        this.serialHex = serialHex;
    }

    public String getIssuerName() {
        return issuerName;
    }

    void setIssuerName(String issuerName) {
        this.issuerName = issuerName;
    }

    public Issuer getIssuer() {
        return issuer;
    }

    void setIssuer(Issuer issuer) {
        this.issuer = issuer;
    }

    public String getSubjectName() {
        return subjectName;
    }

    void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public Subject getSubject() {
        return subject;
    }

    void setSubject(Subject subject) {
        this.subject = subject;
    }

    public String getPublicKeyAlgorithm() {
        return publicKeyAlgorithm;
    }

    void setPublicKeyAlgorithm(String publicKeyAlgorithm) {
        this.publicKeyAlgorithm = publicKeyAlgorithm;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    void setSignatureAlgorithm(String signatureAlgorithm) {
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public CertValidaty getValidaty() {
        return validaty;
    }

    void setValidaty(CertValidaty validaty) {
        this.validaty = validaty;
    }

    /**
     * pem is printed in full, so the output grows with the certificate text.
     */
    @Override
    public String toString() {
        return "Cert{" +
                "pem='" + pem + '\'' +
                ", version='" + version + '\'' +
                ", serialNum='" + serialNum + '\'' +
                ", serialHex='" + serialHex + '\'' +
                ", issuerName='" + issuerName + '\'' +
                ", issuer=" + issuer +
                ", subjectName='" + subjectName + '\'' +
                ", subject=" + subject +
                ", publicKeyAlgorithm='" + publicKeyAlgorithm + '\'' +
                ", signatureAlgorithm='" + signatureAlgorithm + '\'' +
                ", validaty=" + validaty +
                '}';
    }
}
