/*
 * Runs the example program as a single source file in a child JVM with the argument "abc" and
 * checks that its output carries the JDK's SHA-1 of those bytes in hex.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertTrue;

import java.security.MessageDigest;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;

public class ExampleTest {
    @BeforeClass
    public static void startStandIn() throws Exception {
        StandIn.start();
    }

    @Test
    public void readmeExamplePrintsTheHash() throws Exception {
        String out = ChildJvm.run(Collections.EMPTY_MAP, "examples/Example.java", "abc");
        String sha1 = new String(SecurityUtil.bin2Hex(MessageDigest.getInstance("SHA-1").digest("abc".getBytes())));
        assertTrue(out, out.indexOf("SHA1(abc) = " + sha1) != -1);
    }
}
