package de.melnevia.syght;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void mainScreenLogsIn() throws Exception {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        call("42", "uploadUser", "userName", "Bob", "email", "bob@example.org", "firebaseId", "t");
        String img = uploadPicture("42", 8.5, 47.3, 1700000000L, "#Zurich");
        assertTrue(call("42", "downloadImageDetails", "imgPath", img, "increaseViews", "false").contains("Zurich"));
        ActivityMain main = startMain();
        assertEquals(5, ActivityMain.tabs.getTabCount());
        waitUntil("uploadUser", () -> { synchronized (server) { return server.users.containsKey(id) && server.users.get(id).name.equals("Ada Lovelace"); } });
    }
}
