package com.jalvifen.isecurity;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Test helper: runs a command in a new JVM whose classpath puts the given property files first,
 * since the static ClientEnv reads isecurity.properties once per JVM.
 */
public class ChildJvm {
    /** The shipped isecurity.properties, to change and hand to run. */
    public static Properties config() throws Exception {
        Properties props = new Properties();
        InputStream in = ChildJvm.class.getResourceAsStream("/isecurity.properties");
        props.load(in);
        in.close();
        return props;
    }

    /**
     * Runs java with args; files maps a bundle name (e.g. "isecurity") to its properties. Fails
     * the calling test when the child exits non-zero; returns what it printed.
     */
    public static String run(Map files, String... args) throws Exception {
        File dir = Files.createTempDirectory("isec-child").toFile();
        for (Iterator it = files.keySet().iterator(); it.hasNext();) {
            String name = (String) it.next();
            OutputStream out = new FileOutputStream(new File(dir, name + ".properties"));
            ((Properties) files.get(name)).store(out, null);
            out.close();
        }
        List cmd = new ArrayList(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
                dir + File.pathSeparator + System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"))));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0;)
            output.write(buf, 0, n);
        int rc = p.waitFor();
        assertEquals(output.toString(), 0, rc);
        return output.toString();
    }

    /** Runs the JUnit class scenario (named *Scenario, so Surefire leaves it to this) in a child JVM. */
    public static String junit(Class scenario, Map files) throws Exception {
        return run(files, "org.junit.runner.JUnitCore", scenario.getName());
    }
}
