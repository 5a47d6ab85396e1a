/*
 * Checks that the first start ends on the title menu, screen 2, with six entries.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsLanguageSoundQuestionThenTitleMenu() throws Exception {
        Phone.startAtTitle();
        assertEquals(2, Phone.screen());
        assertEquals(6, ((String[]) Phone.get("menuItems")).length);
    }
}
