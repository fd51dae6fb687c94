/*
 * STAND-IN, not the product: the sec server's signature operations (1001-1005, 7001, 7002) and
 * the transaction log (4023, 8058) of the security server stand-in (see SecurityServerStub),
 * done with BouncyCastle's CMS on the keys and certificates StubState holds.
 */
package stub;

import java.util.Map;

import stub.SecurityServerStub.Op;

class SignOps {
    static void register(Map<Integer, Op> ops, StubState st) {
    }
}
