package cn.gd.seismology.liss.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LissUserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A user added with LissUserManagerUI is read back from the password file by the server's manager. */
    @Test
    public void passwordSetThroughLissUserVerifies() throws Exception {
        File passwd = new File(tmp.getRoot(), "passwd");
        new LissUserManagerUI(passwd.getPath()).ui(new String[] {
            "--add", "alice:127.0.0.1:Alice Liu:s3cret: GD : GD :2:5:0:0:1:ST01$7"});
        String line = new String(Files.readAllBytes(passwd.toPath())).trim();
        String stored = line.split(":")[3];
        assertEquals(27, stored.length()); // 3 salt characters, then the Base64 of 16 MD5 bytes
        assertTrue(!line.contains("s3cret"));

        LissUserManager users = new LissUserManager(passwd.getPath());
        users.checkLogin("alice@127.0.0.1", "s3cret");
        try {
            users.checkLogin("alice@127.0.0.1", "s3cres");
            fail("a wrong password must not verify");
        } catch (LissAuthenticationException expected) {
        }
    }
}
