package AlvoVik;

import java.math.BigInteger;

/**
 * The values of one SRP exchange with the authenticator server: the group (hash, N, g, proto; the
 * server may name others), the user's credentials, the client's secret a and public A, the server's
 * public B and salt, and the key K with the proofs M1 and M2 that SrpProtocolUtil computes.
 */
class SrpSession {
    /** The group the client starts with (2048-bit, generator 2), as hex. */
    static final class SrpGroup {
        static final String prime = new BigInteger(
                "AC6BDB41324A9A9BF166DE5E1389582FAF72B6651987EE07FC3192943DB56050A37329CBB4A099ED8193E0757767A13DD52312AB4B03310D"
                + "CD7F48A9DA04FD50E8083969EDB767B0CF6095179A163AB3661A05FBD5FAAAE82918A9962F0B93B855F97993EC975EEAA80D740ADBF4FF74"
                + "7359D041D5C33EA71D281E446B14773BCA97B43A23FB801676BD207A436C6481F1D2B9078717461A5B9D32E688F87748544523B524B0D57D"
                + "5EA77A2775D2ECFA032CFBDBF52FB3786160279004E57AE6AF874E7303CE53299CCC041C7BC308D82A5698F3A8D0C38271AE35F8E9DBFBB6"
                + "94B5C803D89F7AE435DE236D525F54759B65E372FCD68EF20FA7111F9E4AFF73", 16).toString(16);
        static final String generator = "2";
        static final String hash = "SHA-1";
        static final String proto = "SRP6";
    }

    private String hash = SrpGroup.hash;
    private String n = SrpGroup.prime;
    private String g = SrpGroup.generator;
    private String proto = SrpGroup.proto;
    private String username;
    private String password;
    private String salt;
    private BigInteger clientSecret;
    private String clientPublicHex;
    private BigInteger serverPublic;
    private BigInteger k;
    private BigInteger m1;
    private BigInteger clientM2;

    /** The accessor the flows hand in is not needed for the values. */
    SrpSession(IbKeyAccessor accessor) {
    }

    String getHash() { return hash; }
    void setHash(String hash) { this.hash = hash; }
    String getN() { return n; }
    void setN(String n) { this.n = n; }
    String getG() { return g; }
    void setG(String g) { this.g = g; }
    String getProto() { return proto; }
    void setProto(String proto) { this.proto = proto; }
    String getUsername() { return username; }
    void setUsername(String username) { this.username = username; }
    String getPassword() { return password; }
    void setPassword(String password) { this.password = password; }
    String getSalt() { return salt; }
    void setSalt(String salt) { this.salt = salt; }

    /** a */
    BigInteger getClientSecret() { return clientSecret; }
    void setClientSecret(BigInteger a) { clientSecret = a; }

    /** A, set as hex */
    void setClientPublic(String hex) { clientPublicHex = hex; }
    String getClientPublicHex() { return clientPublicHex; }
    BigInteger getClientPublic() { return new BigInteger(clientPublicHex, 16); }

    /** B */
    BigInteger getServerPublic() { return serverPublic; }
    void setServerPublic(BigInteger b) { serverPublic = b; }

    BigInteger getK() { return k; }
    void setK(BigInteger k) { this.k = k; }
    BigInteger getM1() { return m1; }
    void setM1(BigInteger m1) { this.m1 = m1; }
    BigInteger getClientM2() { return clientM2; }
    void setClientM2(BigInteger m2) { clientM2 = m2; }
}
