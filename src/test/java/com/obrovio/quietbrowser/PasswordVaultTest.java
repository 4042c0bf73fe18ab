/*
 * Runs the password vault from the browser menu, with the host playing the Android keystore
 * provider and a secure screen lock. Each vault action asks for the screen lock, which unlock
 * answers through the last activity started for a result. save chains the menu choice, the page's
 * answer to the save script, the confirm dialog and the unlock, then waits because sealing
 * finishes in the background. Two tests call LoginOrigin and VaultCrypto directly.
 */
package com.obrovio.quietbrowser;

import static com.obrovio.quietbrowser.App.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.EditText;

import com.obrovio.quietbrowser.host.AndroidKeyStoreProvider;

import java.security.Security;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the password vault, from the menu, with the device's keystore and screen lock played by the host. */
@RunWith(RobolectricTestRunner.class)
public class PasswordVaultTest {
    /**
     * The shape of the page's answer to the save script: origin, username and password.
     */
    static final String LOGIN = "{\"origin\":\"https://login.example\",\"username\":\"ann\",\"password\":\"first-secret\"}";
    MainActivity activity;

    @Before public void host() {
        Security.addProvider(new AndroidKeyStoreProvider());
        // A secure keyguard is set before the activity starts, and the loaded page's origin
        // matches the origin in LOGIN.
        shadowOf((KeyguardManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        activity = start();
        load(activity.current, "https://login.example/sign-in");
    }

    void unlock(int result) {
        // Tests pass RESULT_OK for a passed screen lock and RESULT_CANCELED for a refused one.
        reply(activity, result, null);
    }

    void passwords(String choice) { menu(activity, "Passwords"); choose(choice); unlock(Activity.RESULT_OK); }

    /**
     * The login dialog's view holds the username field at index 0 and the password field at index
     * 1.
     */
    EditText field(int index) { return (EditText) ((ViewGroup) shadowOf(alert()).getView()).getChildAt(index); }

    JSONArray rows() throws Exception { return activity.vault.load(); }

    void save(String page) throws Exception {
        passwords("Save login from this page");
        answer(activity.current, page);
        assertEquals("Save this login?", title());
        ok();
        int before = activity.getSharedPreferences("password-vault", 0).getString("sealed", "").length();
        unlock(Activity.RESULT_OK);
        // The wait ends once the length of the sealed string under password-vault differs from its
        // length before the unlock.
        await(() -> activity.getSharedPreferences("password-vault", 0).getString("sealed", "").length() != before);
    }

    @Test public void saveStoresOneSealedRowPerOriginAndUser() throws Exception {
        save(LOGIN);
        String sealed = activity.getSharedPreferences("password-vault", 0).getString("sealed", null);
        // Neither the username nor the password appears in the stored text.
        assertFalse(sealed.contains("first-secret") || sealed.contains("ann"));
        save(LOGIN.replace("first-secret", "second-secret"));
        // A second save for the same origin and user replaces the row.
        assertEquals(1, rows().length());
        assertEquals("second-secret", rows().getJSONObject(0).getString("password"));

        passwords("Save login from this page");
        answer(activity.current, LOGIN);
        field(1).setText("");
        ok();
        // An empty password keeps the dialog open with an error. The neutral button then puts a
        // 24-character generated password in the field.
        assertTrue(alert().isShowing());
        assertEquals("Enter a password", field(1).getError().toString());
        button(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(24, field(1).getText().length());

        passwords("Save login from this page");
        // An error answer from the page script shows the cross-origin message instead of the save
        // dialog.
        answer(activity.current, "{\"error\":\"cross-origin form\"}");
        assertTrue(message().startsWith("This login posts to another origin."));
    }

    @Test public void fillRunsTheFillScriptWithTheSavedRowOnItsOrigin() throws Exception {
        save(LOGIN);
        passwords("Fill a saved login");
        await(() -> "Choose login to fill".equals(title()));
        // Rows read origin, newline, username. Filling asks for the screen lock again before the
        // script runs.
        choose("https://login.example\nann");
        unlock(Activity.RESULT_OK);
        await(() -> web(activity.current).getLastEvaluatedJavascript().contains("\"password\":\"first-secret\""));
        // The fill script carries the row as JSON, with no {{LOGIN}} placeholder left.
        assertFalse(web(activity.current).getLastEvaluatedJavascript().contains("{{LOGIN}}"));
        answer(activity.current, "\"filled\"");
        assertEquals("Login filled. Review it, then sign in.", message());

        // On another origin no row matches exactly, so filling stops with a message.
        load(activity.current, "https://other.example/");
        passwords("Fill a saved login");
        await(() -> message().startsWith("No login is saved for this exact site."));
    }

    @Test public void manageEditsAndDeletesLogins() throws Exception {
        save(LOGIN);
        passwords("Manage saved passwords");
        await(() -> "Saved passwords".equals(title()));
        choose("https://login.example\nann");
        // Editing and deleting each need their own unlock. The stored rows are polled because the
        // change lands in the background.
        choose("Edit login");
        unlock(Activity.RESULT_OK);
        await(() -> "Edit saved login".equals(title()));
        field(0).setText("anne");
        ok();
        unlock(Activity.RESULT_OK);
        await(() -> { try { return rows().getJSONObject(0).getString("username").equals("anne"); } catch (Exception e) { return false; } });
        assertEquals(1, rows().length());

        passwords("Manage saved passwords");
        await(() -> "Saved passwords".equals(title()));
        choose("https://login.example\nanne");
        choose("Delete login");
        unlock(Activity.RESULT_OK);
        await(() -> { try { return rows().length() == 0; } catch (Exception e) { return false; } });
    }

    @Test public void refusalsRunNothing() {
        menu(activity, "Passwords");
        choose("Save login from this page");
        String before = web(activity.current).getLastEvaluatedJavascript();
        // A refused screen lock runs no page script.
        unlock(Activity.RESULT_CANCELED);
        assertEquals(before, web(activity.current).getLastEvaluatedJavascript());

        menu(activity, "Passwords");
        choose("Use Android autofill");
        assertTrue(message().startsWith("Choose an autofill provider"));

        // Without a secure lock, the vault shows a screen lock dialog instead of asking to unlock.
        shadowOf(activity.getSystemService(KeyguardManager.class)).setIsDeviceSecure(false);
        menu(activity, "Passwords");
        choose("Manage saved passwords");
        assertEquals("Screen lock required", title());

        // A PrivateActivity session's menu refuses saved passwords.
        MainActivity privateSession = Robolectric.buildActivity(PrivateActivity.class).setup().get();
        menu(privateSession, "Passwords");
        assertEquals("Saved passwords are disabled in private sessions.", message());
    }

    @Test public void loginOriginMatchesThePageOrigin() {
        // The host is lowered and port 8443 is kept, while 443 is dropped. A "|" and braces in the
        // query and an underscore in the host still parse. http, null and an empty host give null.
        assertEquals("https://login.example:8443", LoginOrigin.of("https://Login.Example:8443/a?b"));
        assertEquals("https://login.example", LoginOrigin.of("https://login.example:443/"));
        assertEquals("https://a.example", LoginOrigin.of("https://a.example/login?next=a|b&q={}"));
        assertEquals("https://my_host.example", LoginOrigin.of("https://my_host.example/"));
        assertNull(LoginOrigin.of("http://login.example/"));
        assertNull(LoginOrigin.of(null));
        assertNull(LoginOrigin.of("https:///nohost"));
    }

    @Test public void sealedValuesOpenOnlyWithTheirKeyAadAndIv() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        SecretKey key = generator.generateKey(), other = generator.generateKey();
        // seal returns the IV at index 0, 12 bytes long, and the ciphertext at index 1. Opening
        // needs the same key and IV. A 16-byte IV is refused with IllegalArgumentException, and
        // one flipped ciphertext bit makes open fail.
        byte[][] sealed = VaultCrypto.seal(key, "secret".getBytes("UTF-8"));
        assertEquals(12, sealed[0].length);
        assertEquals("secret", new String(VaultCrypto.open(key, sealed[0], sealed[1]), "UTF-8"));
        assertThrows(Exception.class, () -> VaultCrypto.open(other, sealed[0], sealed[1]));
        assertThrows(IllegalArgumentException.class, () -> VaultCrypto.open(key, new byte[16], sealed[1]));
        sealed[1][0] ^= 1;
        assertThrows(Exception.class, () -> VaultCrypto.open(key, sealed[0], sealed[1]));
    }
}
