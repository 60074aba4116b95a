package by.peltelin.sdk.oauth2.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parcelable base of the entities. It writes nothing of its own, so the Parcel constructor reads
 * nothing; subclasses write and read their fields.
 */
public abstract class AbstractData implements Parcelable {

    protected AbstractData() {
    }

    protected AbstractData(Parcel parcel) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads a map written by writeMap: its size, then each key and value.
     */
    protected Map<String, String> readMap(Parcel parcel) {
        int size = parcel.readInt();
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < size; i++) {
            map.put(parcel.readString(), parcel.readString());
        }
        return map;
    }

    protected void writeMap(Parcel parcel, Map<String, String> map) {
        parcel.writeInt(map.size());
        for (Map.Entry<String, String> entry : map.entrySet()) {
            parcel.writeString(entry.getKey());
            parcel.writeString(entry.getValue());
        }
    }

    /**
     * Returns null for a null value or one that does not match the pattern.
     */
    protected Date parseDate(String pattern, String value) {
        if (value == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
