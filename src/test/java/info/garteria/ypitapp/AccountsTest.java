package info.garteria.ypitapp;

import static info.garteria.ypitapp.TestSupport.findFirst;
import static info.garteria.ypitapp.TestSupport.insertMember;
import static info.garteria.ypitapp.TestSupport.toastAfter;
import static info.garteria.ypitapp.TestSupport.unique;
import static info.garteria.ypitapp.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 1 to 6: log in, stay logged in, sign up, register with a mailed code, home and logout. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    /**
     * One server serves the whole class; the failure test stops it and starts a new one through
     * startMail, which replaces this field.
     */
    private static GreenMail mail;

    @BeforeClass
    public static void startMail() {
        // Mails reach the tests only if the app sends them to SMTP on this address and port.
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        // Registers the account GreenMail accepts when a sender logs in over SMTP.
        mail.setUser("YOUR_MAIL_USERNAME", "YOUR_MAIL_PASSWORD");
        mail.start();
    }

    @AfterClass
    public static void stopMail() {
        mail.stop();
    }

    /**
     * Opens the same preferences file login uses, through its SHARED_PREFS constant, so a test can
     * write a saved login before an activity starts or read what one left behind.
     */
    private static SharedPreferences savedLogin() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(login.SHARED_PREFS, Context.MODE_PRIVATE);
    }

    private static String logIn(login activity, String user, String pass) {
        ((EditText) activity.findViewById(R.id.idEdtUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.idEdtPassword)).setText(pass);
        // Returns the toast that the login click produced, which is how each test reads success or
        // the kind of refusal.
        return toastAfter(() -> activity.findViewById(R.id.idBtnLogin).performClick());
    }

    private static String register(Register activity, String user, String email, String pass, String confirm) {
        ((EditText) activity.findViewById(R.id.idEdtUserName)).setText(user);
        ((EditText) activity.findViewById(R.id.idEdtEmail)).setText(email);
        ((EditText) activity.findViewById(R.id.idEdtPassword)).setText(pass);
        ((EditText) activity.findViewById(R.id.confirmPassword)).setText(confirm);
        return toastAfter(() -> activity.findViewById(R.id.idBtnRegister).performClick());
    }

    /** Registers a new member and returns the code dialog, with the code from the received mail. */
    private static AlertDialog registerUntilCodeDialog(Register activity, String user, String[] code) throws Exception {
        // The address is built from the user name, so a user given by unique gets an address no
        // other test writes to.
        String email = user + "@example.org";
        assertEquals("Verification email sent.", register(activity, user, email, "pw1", "pw1"));
        // The wait is for exactly one message; a second mail to the same address would keep the
        // condition false.
        until(() -> mail.getReceivedMessagesForDomain(email).length == 1);
        MimeMessage message = mail.getReceivedMessagesForDomain(email)[0];
        // The code is the run of digits after "code is: "; a body ending "code is: 482913" gives
        // "482913".
        Matcher matcher = Pattern.compile("code is: (\\d+)").matcher(GreenMailUtil.getBody(message));
        assertTrue(matcher.find());
        code[0] = matcher.group(1);
        // The register click must have opened the code prompt, as it is taken to be the latest
        // dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String enterCode(AlertDialog dialog, String code) {
        // The code is typed into the first EditText in the dialog's view tree, since the dialog
        // has no field id to look up.
        findFirst(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        return toastAfter(() -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
    }

    @Test
    public void startOpensLoginWithItsFields() {
        // setup takes the activity through create, start and resume; with no saved login it must
        // stay open rather than finish.
        login activity = Robolectric.buildActivity(login.class).setup().get();
        assertNotNull(activity.findViewById(R.id.idEdtUserName));
        assertNotNull(activity.findViewById(R.id.idEdtPassword));
        assertNotNull(activity.findViewById(R.id.idBtnLogin));
        assertNotNull(activity.findViewById(R.id.idBtnSignUp));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void rightPasswordLogsInAndWrongOneIsRefused() throws Exception {
        String user = unique("ann");
        // The seeded password differs from the first attempt below only in case, so the refusal
        // shows the check is case-sensitive.
        insertMember(user, user + "@example.org", "Secret1");
        login activity = Robolectric.buildActivity(login.class).setup().get();

        assertEquals("Error: Login Failed. Check username or password.", logIn(activity, user, "secret1"));
        // A refused login must start no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertEquals("Login Successful!", logIn(activity, user, "Secret1"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user, next.getStringExtra("username"));
        assertEquals(user, savedLogin().getString(login.USERNAME_KEY, null));
        // Only the user name is saved on login; the password key stays absent.
        assertNull(savedLogin().getString(login.PASSWORD_KEY, null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void savedLoginSkipsToMainScreen() {
        // commit writes at once, so the value is there before login reads it while being created.
        savedLogin().edit().putString(login.USERNAME_KEY, "bob").commit();
        login activity = Robolectric.buildActivity(login.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The user name passed on comes from the saved login, as no one typed it.
        assertEquals("bob", next.getStringExtra("username"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void signUpOpensRegister() {
        login activity = Robolectric.buildActivity(login.class).setup().get();
        activity.findViewById(R.id.idBtnSignUp).performClick();
        assertEquals(Register.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void mailedCodeOpensHomeAndTakenEmailIsRefused() throws Exception {
        String user = unique("cleo");
        Register activity = Robolectric.buildActivity(Register.class).setup().get();
        String[] code = new String[1];
        AlertDialog dialog = registerUntilCodeDialog(activity, user, code);

        // A correct code leads to HomeActivity, not MainActivity as login does.
        assertEquals("You've successfully authenticated!", enterCode(dialog, code[0]));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(user, next.getStringExtra("username"));

        Register again = Robolectric.buildActivity(Register.class).setup().get();
        // A different user with the same email must be refused, so the first registration kept
        // that address.
        assertEquals("Email already exists!", register(again, unique("dora"), user + "@example.org", "pw", "pw"));
    }

    @Test
    public void homeWelcomesSavedUserAndLogoutClearsTheLogin() {
        // The password key is seeded too, so the empty map checked below shows logout removed both
        // keys, not only the user name.
        savedLogin().edit().putString(login.USERNAME_KEY, "eve").putString(login.PASSWORD_KEY, "pw").commit();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals("Welcome eve", ((TextView) home.findViewById(R.id.idLoggedInUser)).getText().toString());

        assertEquals("User Logged Out", toastAfter(() -> home.findViewById(R.id.idBtnLogout).performClick()));
        assertEquals(login.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        assertTrue(savedLogin().getAll().isEmpty());

        login activity = Robolectric.buildActivity(login.class).setup().get();
        // With the login cleared, a new login screen no longer skips ahead.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void incompleteInputAndWrongCodesAreRefused() throws Exception {
        login loginActivity = Robolectric.buildActivity(login.class).setup().get();
        // An empty password counts as incomplete input even with a user name typed.
        assertEquals("Please enter username and password", logIn(loginActivity, "ann", ""));

        Register activity = Robolectric.buildActivity(Register.class).setup().get();
        assertEquals("Please fill all fields", register(activity, "fay", "", "pw", "pw"));
        assertEquals("Passwords do not match", register(activity, "fay", "fay@example.org", "pw", "pw2"));

        // With no SMTP server the mail cannot be sent, and registration must report failure;
        // startMail then brings a fresh server up for the steps below.
        mail.stop();
        assertEquals("Registration failed. Please try again later.", register(activity, "fay", unique("fay") + "@example.org", "pw", "pw"));
        startMail();

        String[] code = new String[1];
        String gus = unique("gus");
        AlertDialog dialog = registerUntilCodeDialog(activity, gus, code);
        // Adding one to the mailed number always gives a different code, e.g. "482913" becomes
        // "482914"; even "0123" becomes "124".
        assertEquals("Incorrect code", enterCode(dialog, String.valueOf(Integer.parseInt(code[0]) + 1)));
        Register again = Robolectric.buildActivity(Register.class).setup().get();
        // After a wrong code the same user and email may register again, so a refused code leaves
        // no account behind.
        assertEquals("Verification email sent.", register(again, gus, gus + "@example.org", "pw1", "pw1"));
        // A fresh activity and user keep this empty-code check apart from gus's mails.
        dialog = registerUntilCodeDialog(Robolectric.buildActivity(Register.class).setup().get(), unique("hal"), code);
        assertEquals("Code cannot be empty!", enterCode(dialog, ""));
    }
}
