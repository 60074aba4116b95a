/*
 * Reads single attribute values from a DER-encoded distinguished name parsed by the superclass;
 * each named getter passes a fixed attribute OID to one shared lookup.
 */
package by.peltelin.crypto.service.hl;

import by.peltelin.crypto.service.AvX500Principal;

public final class AvX500UName extends AvX500Principal {

    public AvX500UName(byte[] derData) {
        super(derData);
    }

    /**
     * Scans getPairs in order and returns the value of the first pair whose OID equals the
     * argument, or null when none matches, so a repeated attribute yields only its first value.
     */
    public String getDN(String oid) {
        for (RDN p : getPairs()) {
            if (p.getOid().equals(oid)) {
                return p.getValue();
            }
        }
        return null;
    }

    public String getCommonName() {
        return getDN("2.5.4.3");
    }

    public String getLocality() {
        return getDN("2.5.4.7");
    }

    public String getState() {
        return getDN("2.5.4.8");
    }

    public String getOrganization() {
        return getDN("2.5.4.10");
    }

    public String getOrgUnit() {
        return getDN("2.5.4.11");
    }

    public String getCountry() {
        return getDN("2.5.4.6");
    }

    public String getStreet() {
        return getDN("2.5.4.9");
    }
}
