import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoLanguageTitleAndMenu() throws Exception {
        Phone.start();
        Phone.toMenu(0);
        assertEquals(".en", TextRenderer.langSuffix);
        assertEquals(6, BattleshipGame.activeMenuLabels.length);
    }
}
