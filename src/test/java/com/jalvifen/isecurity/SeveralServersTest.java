/*
 * Each test runs one scenario class in a child JVM through ChildJvm.junit, passing property files
 * built here. withBackup builds two files, each with only the key server enabled, on cert port +
 * 10 and + 11, linked by backup.server; the balance flag is the only difference between the
 * failover, refusal and balance runs. The pool checker test passes one file with a short check
 * interval and idle timeout.
 */
package com.jalvifen.isecurity;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Test;

/** Several servers (backup property file, balance), the pool checker, close and print. */
public class SeveralServersTest {
    /** A child configuration with only the key server, on cert port + offset, and short timeouts. */
    static Properties keyServerOn(int offset) throws Exception {
        Properties p = ChildJvm.config();
        String[] off = {"cert", "sec", "tcpip", "fedisec", "key_backup"};
        for (int i = 0; i < off.length; i++)
            p.setProperty("server." + off[i] + ".start", "FALSE");
        p.setProperty("server.key.listenPort", String.valueOf(StandIn.port("server.cert.listenPort") + offset));
        // Two-second socket and get-connection timeouts keep a dead or refusing server from
        // stalling a scenario for long.
        p.setProperty("server.key.soTimeoutSec", "2");
        p.setProperty("pool.conn.GetConnectionTimeoutSec", "2");
        return p;
    }

    /** isecurity on cert port + 10, the backup file isecurity_bk on cert port + 11. */
    static Map withBackup(String balance) throws Exception {
        Properties first = keyServerOn(10);
        first.setProperty("backup.server", "isecurity_bk");
        first.setProperty("backup.server.balance", balance);
        Map files = new HashMap();
        files.put("isecurity", first);
        // isecurity_bk, the name backup.server points to, gets its own entry so the child sees it
        // as a second property file.
        files.put("isecurity_bk", keyServerOn(11));
        return files;
    }

    @Test
    public void callsCarryOnThroughTheBackupFile() throws Exception {
        ChildJvm.junit(FailoverScenario.class, withBackup("false"));
    }

    @Test
    public void backupRefusingTheLoginTakesNoCall() throws Exception {
        ChildJvm.junit(RefusedBackupScenario.class, withBackup("false"));
    }

    @Test
    public void balanceHandsOutFromTheLeastLoadedPool() throws Exception {
        ChildJvm.junit(BalanceScenario.class, withBackup("true"));
    }

    @Test
    public void poolCheckerClosesIdleAndRebuilds() throws Exception {
        Properties p = keyServerOn(10);
        p.setProperty("debug.pool.check.IntervalMin", "100");
        p.setProperty("pool.check.IdleConnectionTimeoutSec", "1");
        Map files = new HashMap();
        files.put("isecurity", p);
        ChildJvm.junit(PoolCheckScenario.class, files);
    }
}
