/*
 * Registers two users through a server, ages one user's profile file and the _default profile past
 * 120 days, then runs UserProfile's main and checks which profiles and users.txt entries remain.
 */
package ixnotia.sa.dsearch;

import static org.junit.Assert.*;

import ixnotia.sa.TestServer;
import java.nio.file.Files;
import org.junit.Test;

/* UserProfile's main run from server/, as README runs it, on users the server registered. */
public class UserCleanUpTest {
    @Test
    public void usersNotSeenFor120DaysAreRemoved() throws Exception {
        TestServer s = TestServer.start();
        try {
            s.login("old", "pw");
            s.login("recent", "pw");
        } finally {
            s.stop();
        }
        // 121 days in milliseconds is 10,454,400,000, which is beyond int's range, so the long
        // literal 121L keeps the product exact.
        long aged = System.currentTimeMillis() - 121L * 24 * 3600 * 1000;
        assertTrue(s.file("Data/profiles/old").setLastModified(aged));
        assertTrue(s.file("Data/profiles/_default").setLastModified(aged));

        // The server is stopped before this, so the cleanup runs on the files alone.
        s.run("ixnotia.sa.dsearch.UserProfile");

        assertFalse(s.file("Data/profiles/old").exists());
        assertTrue(s.file("Data/profiles/recent").exists());
        // the default profile is nobody's and stays
        assertTrue(s.file("Data/profiles/_default").exists());
        String users = Files.readString(s.file("Data/admin/users.txt").toPath());
        // Users are matched with commas on both sides so that one name cannot match inside
        // another.
        assertTrue(users.contains(",recent,") && !users.contains(",old,"));
    }
}
