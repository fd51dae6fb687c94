/*
 * STAND-IN, not the product: the key server's operations (5003-5011, 5021-5029, 5031, 5034-5041,
 * 5044, 5045) of the security server stand-in (see SecurityServerStub), done with the JDK's
 * crypto on the keys StubState holds.
 */
package stub;

import static stub.SecurityServerStub.number;
import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.KeyInfo;
import com.jalvifen.isecurity.util.Utility;

import java.math.BigInteger;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;
import stub.StubState.HeldKey;

class KeyOps {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(Map<Integer, Op> ops, StubState st) {
        ops.put(5021, p -> {
            String method = text(p, 0);
            if (!method.equalsIgnoreCase("SHA1") && !method.equalsIgnoreCase("MD5"))
                throw new Fail(26, "Hash method not support: " + method);
            MessageDigest md = MessageDigest.getInstance(method.equalsIgnoreCase("SHA1") ? "SHA-1" : "MD5");
            md.update(p.get(1), number(p, 2), number(p, 3));
            return results(md.digest());
        });
        ops.put(5003, p -> {
            KeyInfo priv = new KeyInfo(p.get(0));
            KeyInfo pub = new KeyInfo(p.get(1));
            if (st.keys.containsKey("Public/" + pub.keyLabel))
                throw new Fail(30, "key exists: Public " + pub.keyLabel);
            KeyPair pair = StubState.rsa(priv.keyLength == 0 ? 1024 : priv.keyLength);
            boolean extractable = Boolean.parseBoolean(text(p, 2));
            st.put(held("Private", "RSA", priv.keyLabel, null, pair.getPrivate(), extractable));
            st.put(held("Public", "RSA", pub.keyLabel, null, pair.getPublic(), extractable));
            return results();
        });
        ops.put(5004, p -> {
            HeldKey k = st.keys.get("Public/" + new KeyInfo(p.get(0)).keyLabel);
            if (k == null)
                return results(Utility.pack(new byte[][] {null, null}));
            RSAPublicKey pub = (RSAPublicKey) k.key;
            return results(Utility.pack(new byte[][] {pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray()}));
        });
        ops.put(5005, p -> {
            KeyInfo ki = new KeyInfo(p.get(0));
            if (!"Secure".equals(ki.keyType))
                throw new Fail(25, "not a Secure key type: " + ki.keyType);
            st.put(held(ki.keyType, ki.algorithm, ki.keyLabel, random(desLength(ki.algorithm)), null,
                    Boolean.parseBoolean(text(p, 1))));
            return results();
        });
        ops.put(5006, p -> {
            int bits = number(p, 0);
            if (bits < 8)
                throw new Fail(2, "bit length too small: " + bits);
            return results(random(bits / 8));
        });
        ops.put(5007, p -> {
            KeyInfo ki = new KeyInfo(p.get(0));
            byte[] value = Utility.unpack(p.get(1), 1)[0];
            if (value == null || value.length != desLength(ki.algorithm))
                throw new Fail(27, "key length does not fit " + ki.algorithm);
            st.put(held(ki.keyType, ki.algorithm, ki.keyLabel, value, null, true));
            return results();
        });
        ops.put(5008, p -> {
            List<byte[]> res = new ArrayList<byte[]>();
            for (HeldKey k : st.keys.values()) {
                if (k.type.equalsIgnoreCase(text(p, 0)) && k.algorithm.equalsIgnoreCase(text(p, 1))) {
                    KeyInfo ki = new KeyInfo();
                    ki.keyType = k.type;
                    ki.algorithm = k.algorithm;
                    ki.keyLength = k.secret != null ? k.secret.length * 8 : ((RSAKey) k.key).getModulus().bitLength();
                    ki.keyLabel = k.label;
                    res.add(ki.getBytes());
                }
            }
            return res;
        });
        ops.put(5009, p -> {
            KeyInfo ki = new KeyInfo(p.get(0));
            st.key(ki.keyType, ki.keyLabel);
            st.keys.remove(ki.keyType + "/" + ki.keyLabel);
            return results();
        });
        ops.put(5010, p -> {
            HeldKey wrapping = secret(st, new KeyInfo(p.get(0)));
            KeyInfo ki = new KeyInfo(p.get(1));
            HeldKey k = extractable(st.key(ki.keyType, ki.keyLabel));
            return results(des(wrapping.algorithm, wrapping.secret, null, k.secret != null ? k.secret : k.key.getEncoded(), true));
        });
        ops.put(5011, p -> {
            HeldKey wrapping = secret(st, new KeyInfo(p.get(0)));
            KeyInfo ki = new KeyInfo(p.get(1));
            byte[] value = des(wrapping.algorithm, wrapping.secret, null, p.get(2), false);
            if ("Secure".equals(ki.keyType)) {
                if (value.length != desLength(ki.algorithm))
                    throw new Fail(27, "unwrapped key length does not fit " + ki.algorithm);
                st.put(held(ki.keyType, ki.algorithm, ki.keyLabel, value, null, true));
            } else {
                // zero padding: the DER object's own length says where the key ends
                byte[] der = new ASN1InputStream(value).readObject().getEncoded();
                KeyFactory rsa = KeyFactory.getInstance("RSA");
                Key key = "Private".equals(ki.keyType) ? rsa.generatePrivate(new PKCS8EncodedKeySpec(der))
                        : rsa.generatePublic(new X509EncodedKeySpec(der));
                st.put(held(ki.keyType, "RSA", ki.keyLabel, null, key, true));
            }
            return results();
        });
        ops.put(5022, p -> crypt(st, p, true));
        ops.put(5023, p -> crypt(st, p, false));
        ops.put(5024, p -> results(mac(text(p, 0), st.key("Secure", text(p, 1)).secret, p.get(2), slice(p, 3))));
        ops.put(5025, p -> {
            HeldKey k = extractable(secret(st, text(p, 0), text(p, 1)));
            HeldKey protector = st.key("Secure", text(p, 2));
            return results(des(protector.algorithm, protector.secret, null, k.secret, true));
        });
        ops.put(5026, p -> {
            HeldKey protector = st.key("Secure", text(p, 2));
            byte[] value = des(protector.algorithm, protector.secret, null, p.get(3), false);
            if (value.length != desLength(text(p, 0)))
                throw new Fail(27, "key length does not fit " + text(p, 0));
            st.put(held("Secure", text(p, 0), text(p, 1), value, null, true));
            return results();
        });
        ops.put(5027, p -> {
            HeldKey protector = st.key("Secure", text(p, 2));
            byte[] value = random(desLength(text(p, 0)));
            byte[] rnd = random(8);
            st.put(held("Secure", text(p, 0), text(p, 1), value, null, true));
            List<byte[]> res = results(des(protector.algorithm, protector.secret, null, value, true),
                    des(protector.algorithm, protector.secret, null, rnd, true));
            res.addAll(checkValues(value, rnd));
            return res;
        });
        ops.put(5028, p -> {
            HeldKey protector = st.key("Secure", text(p, 2));
            byte[] value = des(protector.algorithm, protector.secret, null, p.get(3), false);
            byte[] rnd = des(protector.algorithm, protector.secret, null, p.get(4), false);
            if (value.length != desLength(text(p, 0)))
                throw new Fail(27, "key length does not fit " + text(p, 0));
            if (rnd.length != 8)
                throw new Fail(2, "the random value is not 8 bytes");
            st.put(held("Secure", text(p, 0), text(p, 1), value, null, true));
            return checkValues(value, rnd);
        });
        ops.put(5029, p -> {
            int length = number(p, 0);
            if (length < 1)
                throw new Fail(2, "password length: " + length);
            HeldKey k = st.key("Secure", text(p, 1));
            byte[] pwd = new byte[length];
            for (int i = 0; i < length; i++)
                pwd[i] = (byte) ('0' + RANDOM.nextInt(10));
            return results(pwd, des(k.algorithm, k.secret, null, pwd, true));
        });
        ops.put(5031, p -> {
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify((PublicKey) st.key("Public", text(p, 0)).key);
            sig.update(p.get(2));
            try {
                return results(String.valueOf(sig.verify(p.get(1))));
            } catch (SignatureException ex) {
                return results("false");
            }
        });
        ops.put(5034, p -> {
            HeldKey k = secret(st, text(p, 0), text(p, 1));
            byte[] a = random(k.secret.length);
            byte[] b = new byte[a.length];
            for (int i = 0; i < b.length; i++)
                b[i] = (byte) (k.secret[i] ^ a[i]);
            return results(kcv(k.algorithm, k.secret), a, kcv(k.algorithm, a), b, kcv(k.algorithm, b));
        });
        ops.put(5035, p -> results(diverse(st, p, false)));
        ops.put(5041, p -> results(diverse(st, p, true)));
        ops.put(5036, p -> {
            byte[][] f = Utility.unpack(p.get(1), 2);
            if (f[0] == null || f[1] == null)
                throw new Fail(2, "RSAKeyValue without modulus or exponent");
            PublicKey pub = KeyFactory.getInstance("RSA").generatePublic(
                    new RSAPublicKeySpec(new BigInteger(1, f[0]), new BigInteger(1, f[1])));
            return results(rsa(Cipher.ENCRYPT_MODE, pub, slice(p, 2)));
        });
        ops.put(5037, p -> results(rsa(Cipher.DECRYPT_MODE, (PrivateKey) st.key("Private", text(p, 1)).key, slice(p, 2))));
        ops.put(5038, p -> results(des(text(p, 0), p.get(1), null, slice(p, 2), true)));
        ops.put(5039, p -> results(des(text(p, 0), p.get(1), null, slice(p, 2), false)));
        ops.put(5044, p -> results(des(text(p, 0), p.get(1), null, slice(p, 2), true, true)));
        ops.put(5045, p -> results(des(text(p, 0), p.get(1), null, slice(p, 2), false, true)));
        ops.put(5040, p -> results(mac(text(p, 0), p.get(1), p.get(2), slice(p, 3))));
    }

    /** 5022 / 5023: [icv,] method, keyLabel, data, start, length. */
    private static List<byte[]> crypt(StubState st, List<byte[]> p, boolean encrypt) throws Exception {
        int i = p.size() == 6 ? 1 : 0;
        return results(des(text(p, i), st.key("Secure", text(p, i + 1)).secret, i == 1 ? p.get(0) : null,
                slice(p, i + 2), encrypt));
    }

    /** The Secure key of that label; keyType is "Secure" or the key's algorithm (DES, DES2, DES3). */
    private static HeldKey secret(StubState st, String keyType, String label) throws Fail {
        HeldKey k = st.key("Secure", label);
        if (!keyType.equals("Secure") && !keyType.equalsIgnoreCase(k.algorithm))
            throw new Fail(26, "key " + label + " is " + k.algorithm + ", not " + keyType);
        return k;
    }

    private static HeldKey secret(StubState st, KeyInfo ki) throws Fail {
        HeldKey k = st.key(ki.keyType, ki.keyLabel);
        if (k.secret == null)
            throw new Fail(25, "not a DES key: " + ki.keyLabel);
        return k;
    }

    private static HeldKey extractable(HeldKey k) throws Fail {
        if (!k.extractable)
            throw new Fail(4, "key not extractable: " + k.type + " " + k.label);
        return k;
    }

    /** data[start, start+length) of the parameters i, i+1, i+2. */
    private static byte[] slice(List<byte[]> p, int i) throws Fail {
        byte[] data = p.get(i);
        int start = number(p, i + 1);
        int length = number(p, i + 2);
        if (start < 0 || length <= 0 || start + length > data.length)
            throw new Fail(2, "start " + start + ", length " + length + " outside the data (" + data.length + ")");
        return Arrays.copyOfRange(data, start, start + length);
    }

    static int desLength(String algorithm) throws Fail {
        if ("DES".equalsIgnoreCase(algorithm))
            return 8;
        if ("DES2".equalsIgnoreCase(algorithm))
            return 16;
        if ("DES3".equalsIgnoreCase(algorithm))
            return 24;
        throw new Fail(26, "Algorithm not support: " + algorithm);
    }

    static byte[] des(String method, byte[] key, byte[] icv, byte[] data, boolean encrypt) throws Exception {
        return des(method, key, icv, data, encrypt, false);
    }

    /**
     * DES, DES2 (K1 K2 K1) or DES3 by method; ECB without an ICV, CBC with it; zero padding to 8
     * bytes, or PKCS5.
     */
    static byte[] des(String method, byte[] key, byte[] icv, byte[] data, boolean encrypt, boolean pkcs5) throws Exception {
        int length = desLength(method);
        if (key == null || key.length != length)
            throw new Fail(27, "key length does not fit " + method);
        if (icv != null && icv.length != 8)
            throw new Fail(2, "the ICV is not 8 bytes");
        byte[] k = length == 16 ? concat(key, Arrays.copyOf(key, 8)) : key;
        String alg = length == 8 ? "DES" : "DESede";
        Cipher c = Cipher.getInstance(alg + (icv == null ? "/ECB/" : "/CBC/") + (pkcs5 ? "PKCS5Padding" : "NoPadding"));
        int mode = encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
        if (icv == null)
            c.init(mode, new SecretKeySpec(k, alg));
        else
            c.init(mode, new SecretKeySpec(k, alg), new IvParameterSpec(icv));
        if (encrypt && !pkcs5 && data.length % 8 != 0)
            data = Arrays.copyOf(data, data.length + 8 - data.length % 8);
        return c.doFinal(data);
    }

    /** CBC-MAC from the ICV: the last 8-byte block. */
    private static byte[] mac(String method, byte[] key, byte[] icv, byte[] data) throws Exception {
        if (icv == null || icv.length == 0)
            icv = new byte[8];
        byte[] enc = des(method, key, icv, data, true);
        return Arrays.copyOfRange(enc, enc.length - 8, enc.length);
    }

    /** The key encrypting a zero block. */
    private static byte[] kcv(String algorithm, byte[] key) throws Exception {
        return des(algorithm, key, null, new byte[8], true);
    }

    /** E_K1(R), E_K2(R): K1 / K2 the key's first / second 8 bytes (both K for DES). */
    private static List<byte[]> checkValues(byte[] key, byte[] rnd) throws Exception {
        byte[] k1 = Arrays.copyOf(key, 8);
        byte[] k2 = key.length > 8 ? Arrays.copyOfRange(key, 8, 16) : k1;
        return results(des("DES", k1, null, rnd, true), des("DES", k2, null, rnd, true));
    }

    /** 5035 / 5041: data, keyLabel, length -> E_K(d), or E_K(d) E_K(not d) for 16; odd parity if asked. */
    private static byte[] diverse(StubState st, List<byte[]> p, boolean odd) throws Exception {
        HeldKey k = st.key("Secure", text(p, 1));
        int length = number(p, 2);
        if (length != 8 && length != 16)
            throw new Fail(27, "diversified key length: " + length);
        byte[] d = Arrays.copyOf(p.get(0), 8);
        byte[] key = des(k.algorithm, k.secret, null, d, true);
        if (length == 16) {
            for (int i = 0; i < 8; i++)
                d[i] = (byte) ~d[i];
            key = concat(key, des(k.algorithm, k.secret, null, d, true));
        }
        if (odd) {
            for (int i = 0; i < key.length; i++)
                key[i] = (byte) ((key[i] & 0xFE) | (Integer.bitCount(key[i] & 0xFE) % 2 == 0 ? 1 : 0));
        }
        return key;
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(mode, key);
        return c.doFinal(data);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] c = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }

    static HeldKey held(String type, String algorithm, String label, byte[] secret, Key key, boolean extractable) {
        HeldKey k = new HeldKey();
        k.type = type;
        k.algorithm = algorithm;
        k.label = label;
        k.secret = secret == null ? null : Arrays.copyOf(secret, secret.length);
        k.key = key;
        k.extractable = extractable;
        return k;
    }
}
