/*
 * STAND-IN, not the product: the key server's operations (5003-5045) of the security server
 * stand-in (see SecurityServerStub), done with the JDK's crypto on the keys StubState holds.
 */
package stub;

import static stub.SecurityServerStub.number;
import static stub.SecurityServerStub.results;
import static stub.SecurityServerStub.text;

import com.jalvifen.isecurity.KeyInfo;
import com.jalvifen.isecurity.util.Utility;

import java.security.Key;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Map;

import stub.SecurityServerStub.Fail;
import stub.SecurityServerStub.Op;
import stub.StubState.HeldKey;

class KeyOps {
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
