import org.junit.Test;

public class StartTest extends PhoneTest {
    @Test
    public void reachesTheMainMenu() throws Exception {
        toMainMenu();
    }
}
