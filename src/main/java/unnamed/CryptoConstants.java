package unnamed;

import java.math.BigInteger;

/**
 * The Diffie-Hellman group shared by the phone and the desktop side: the 1024-bit MODP group of
 * RFC 2409 (Oakley group 2) with generator 2. These are published values, not a key.
 */
public interface CryptoConstants {

    /** The prime modulus p of RFC 2409's second Oakley group. */
    BigInteger DH_P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD1"
        + "29024E088A67CC74020BBEA63B139B22514A08798E3404DD"
        + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245"
        + "E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE65381"
        + "FFFFFFFFFFFFFFFF", 16);

    /** The generator g. */
    BigInteger DH_G = BigInteger.valueOf(2);
}
