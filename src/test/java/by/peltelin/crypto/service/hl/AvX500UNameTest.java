/*
 * Builds a DER-encoded X.500 name with Bouncy Castle and checks that AvX500UName, built from those
 * bytes, returns each attribute through its named getters and through getDN by dotted OID. The
 * helper rdn wraps one type-and-value pair in a SEQUENCE inside a SET, which is the shape of one
 * relative distinguished name. Eight of these go into an outer SEQUENCE.
 */
package by.peltelin.crypto.service.hl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBMPString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERT61String;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ASN1Encodable;
import org.junit.Test;

public class AvX500UNameTest {

    private static DERSet rdn(String oid, ASN1Encodable value) {
        return new DERSet(new DERSequence(new ASN1Encodable[]{new ASN1ObjectIdentifier(oid), value}));
    }

    @Test
    public void readsEachAttributeOfADerName() throws Exception {
        // The 7-character prefix plus 200 padding characters gives 207 bytes. That is over 127, so
        // DER must use the long length form for this value.
        String street = "Street " + "x".repeat(200);
        // Values use PrintableString, T61String, BMPString and UTF8String, so the getters are
        // checked across string encodings, including non-ASCII text.
        byte[] der = new DERSequence(new ASN1Encodable[]{
                rdn("2.5.4.6", new DERPrintableString("BY")),
                rdn("2.5.4.8", new DERT61String("Minsk region")),
                rdn("2.5.4.7", new DERBMPString("Мінск")),
                rdn("2.5.4.10", new DERUTF8String("Организация")),
                rdn("2.5.4.11", new DERUTF8String("Unit")),
                rdn("2.5.4.9", new DERUTF8String(street)),
                rdn("2.5.4.3", new DERUTF8String("Иван Петров")),
                rdn("1.2.112.1.2.1.1.1.1.2", new DERPrintableString("AB1234567")),
        }).getEncoded();

        AvX500UName name = new AvX500UName(der);

        assertEquals("Иван Петров", name.getCommonName());
        assertEquals("Организация", name.getOrganization());
        assertEquals("Unit", name.getOrgUnit());
        assertEquals("Мінск", name.getLocality());
        assertEquals("Minsk region", name.getState());
        assertEquals("BY", name.getCountry());
        assertEquals(street, name.getStreet());
        assertEquals("AB1234567", name.getDN("1.2.112.1.2.1.1.1.1.2"));
        // A type that is absent from the name yields null.
        assertNull(name.getDN("2.5.4.12"));
    }
}
