/*
 * Checks that, with transaction logging switched off, none of the four OprtTxLog write calls
 * creates the txLog file from StandIn's state; the file is deleted first, so only these calls
 * count.
 */
package com.jalvifen.isecurity;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

/** Run by SignatureTest.txLogOff in a child JVM whose isecurity.properties has server.txlog=FALSE. */
public class TxLogOffScenario {
    @Test
    public void nothingIsSent() throws Exception {
        File log = StandIn.start().state.txLog;
        log.delete();
        OprtTxLog.write("a".getBytes(), "", "", true, "Sign", "off");
        OprtTxLog.writeFEDI("a".getBytes(), "", "", true, "Sign", "off");
        OprtTxLog.write("a".getBytes(), "", "", true, "Sign", "off", false);
        OprtTxLog.writeFEDI("a".getBytes(), "", "", true, "Sign", "off", false);
        // The half-second pause gives any delayed write time to create the file before the check.
        Thread.sleep(500);
        assertEquals(false, log.exists());
    }
}
