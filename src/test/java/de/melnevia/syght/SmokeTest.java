package de.melnevia.syght;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SmokeTest extends AppTest {
    @Test
    public void mainScreenLogsIn() {
        String id = signIn("Ada", "Lovelace", "ada@example.org");
        ActivityMain main = startMain();
        assertEquals(5, ActivityMain.tabs.getTabCount());
        waitUntil("uploadUser", () -> { synchronized (server) { return server.users.containsKey(id) && server.users.get(id).name.equals("Ada Lovelace"); } });
    }
}
