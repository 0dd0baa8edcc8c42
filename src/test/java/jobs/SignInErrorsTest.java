/*
 * Runs four sign-in failures in turn on one app: a user the server does not know, an empty id or
 * password, an id with a space, and a sign-in cancelled after the server has stopped. Each one
 * returns to the sign-in form.
 */
package jobs;

import static javax.microedition.lcdui.Phone.current;
import static javax.microedition.lcdui.Phone.press;
import static javax.microedition.lcdui.Phone.signIn;
import static javax.microedition.lcdui.Phone.text;
import static javax.microedition.lcdui.Phone.waitForText;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

import imserver.StandInServer;
import unnamed.MainController;

/** Sign-in error paths: unknown user, empty fields, a space in the id, cancel while signing in. */
public class SignInErrorsTest {

    @Test
    public void refusedAndCancelledSignIns() throws Exception {
        StandInServer server = Peer.serverAndApp();

        signIn("mallory", "secret");
        waitForText("Wrong user ID or password");
        press("OK");
        waitForText("User ID");

        // An empty field is refused at once, so the form must still be current right after signIn,
        // with no wait.
        signIn("", "secret");
        assertTrue(current() instanceof Form && text().contains("User ID"));
        signIn("alice", "");
        assertTrue(current() instanceof Form && text().contains("User ID"));

        signIn("al ice", "secret");
        waitForText("must not contain");
        press("OK");
        waitForText("User ID");

        // With the server stopped, the sign-in cannot finish, which leaves time to press Cancel.
        // Afterwards the controller's session must be idle.
        server.stop();
        signIn("alice", "secret");
        waitForText("Signing in alice");
        press("Cancel");
        waitForText("User ID");
        assertTrue(MainController.instance.session.isIdle());
    }
}
