/*
 * STAND-IN, not the product: the FEDI operations (8001-8061, 9001-9022) of the security server
 * stand-in (see SecurityServerStub). It takes X.509 certificates as FEDI certificates (SID1 =
 * OU, SID2 = CN) and signs FEDI messages in its own simple text form.
 */
package stub;

import java.util.Map;

import stub.SecurityServerStub.Op;

class FediOps {
    static void register(Map<Integer, Op> ops, StubState st) {
    }
}
