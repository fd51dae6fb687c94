import com.jalvifen.isecurity.SecurityUtil;
import com.jalvifen.isecurity.client.ClientEnv;

/**
 * Short example: hashes a text through the security server named in isecurity.properties.
 * Run: java -cp target/classes examples/Example.java [text]
 */
public class Example {
    public static void main(String[] args) throws Exception {
        byte[] data = (args.length > 0 ? args[0] : "hello").getBytes();
        byte[] sha1 = SecurityUtil.hash("SHA1", data, 0, data.length);
        System.out.println("SHA1(" + new String(data) + ") = " + new String(SecurityUtil.bin2Hex(sha1)));
        ClientEnv.close();
    }
}
