/*
 * The shop app's start under Robolectric with the stand-ins (README): the user record comes from the
 * JSON file named by -Dshop.user, and what the info screen shows is printed, a view's text a line.
 */
package by.garrobex.shop.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopAppRun {

    @Test
    public void run() throws Exception {
        String user = new String(Files.readAllBytes(Paths.get(System.getProperty("shop.user", "stubs/user.json"))),
                StandardCharsets.UTF_8);
        try (ShopHost host = new ShopHost(user)) {
            host.login(3600);
            List<String> screen = host.infoScreen();
            if (screen == null) {
                throw new IllegalStateException("The info screen showed no user");
            }
            for (String line : screen) {
                System.out.println(line);
            }
        }
    }
}
