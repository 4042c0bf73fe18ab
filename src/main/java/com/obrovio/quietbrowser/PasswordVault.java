/*
 * Keeps saved logins as one JSON array. The array is encrypted with an Android Keystore AES-GCM
 * key that needs screen-lock confirmation, and it is stored as a single preference string. Each
 * user action first goes through auth, which opens the device credential screen and parks the
 * follow-up in pending until authenticated reports the result. Loads and stores then run on the
 * single worker thread and post results back to the UI thread. Dialogs that show secrets are
 * tracked so pause and close can dismiss them, and closed stops late callbacks from touching the
 * UI.
 */
package com.obrovio.quietbrowser;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.view.autofill.AutofillManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.KeyGenerator;

import org.json.JSONArray;
import org.json.JSONObject;

final class PasswordVault {
    static final String ALIAS = "quiet.passwords.v1";

    final MainActivity activity;
    /**
     * One thread runs every load and store in order, so the load-modify-store inside a change
     * cannot interleave with another change.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ArrayList<android.app.Dialog> dialogs = new ArrayList<>();
    /**
     * Holds only one follow-up; calling auth again before a result arrives replaces the earlier
     * task.
     */
    Runnable pending;
    boolean authenticating = false;
    /**
     * Volatile so the flag set by close is seen by callbacks queued from the worker thread.
     */
    volatile boolean closed = false;

    PasswordVault(MainActivity activity) { this.activity = activity; }

    interface Task { void run() throws Exception; }
    interface Loaded { void accept(JSONArray rows) throws Exception; }

    void fail() { if (!closed) activity.textTools.error("The vault could not be unlocked. Unlock the device and try again. Changing or removing the screen lock can invalidate its key. Existing saved data has not been deleted."); }

    void auth(Runnable after) {
        if (closed) return; if (activity.privateMode()) { activity.textTools.error("Saved passwords are disabled in private sessions."); return; }
        KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        if (!km.isDeviceSecure()) {
            new android.app.AlertDialog.Builder(activity).setTitle("Screen lock required").setMessage("Set an Android PIN, pattern or password before saving logins.")
                .setPositiveButton("Security settings", (d,w) -> activity.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS))).setNegativeButton("Cancel", null).show();
            return;
        }
        Intent intent = km.createConfirmDeviceCredentialIntent("Unlock saved passwords", "Confirm your screen lock to use Quiet Browser's password vault.");
        if (intent == null) { fail(); return; }
        // The task is stored before the credential screen launches, because authenticated reads it
        // only after that screen returns.
        pending = after; authenticating = true;
        // If the launch throws, the parked task and flag are cleared so a later result cannot run
        // a stale action.
        try { activity.startActivityForResult(intent, 90); } catch (Exception e) { pending = null; authenticating = false; fail(); }
    }

    void authenticated(boolean ok) {
        // Pending is cleared before the task runs, so one confirmation runs the task at most once,
        // and a cancelled confirmation drops it.
        authenticating = false; Runnable task = pending; pending = null;
        if (ok && task != null && !closed) task.run();
    }

    javax.crypto.SecretKey key(boolean create) throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (ks.containsAlias(ALIAS)) return (javax.crypto.SecretKey) ks.getKey(ALIAS, null);
        // Load passes false, so a missing key is an error instead of a fresh key that could never
        // open the stored data.
        if (!create) throw new GeneralSecurityException("Missing key");
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true).setUserAuthenticationValidityDurationSeconds(60).build());
        return generator.generateKey();
    }

    JSONArray load() throws Exception {
        String joined = activity.getSharedPreferences("password-vault", MainActivity.MODE_PRIVATE).getString("sealed", null);
        // The stored form is two Base64 parts joined by a colon; the limit of -1 keeps an empty
        // trailing part, so "abc:" still yields two parts, while any other count is rejected.
        if (joined == null) return new JSONArray(); String[] parts = joined.split(":", -1); if (parts.length != 2) throw new GeneralSecurityException();
        byte[] data = VaultCrypto.open(key(false), Base64.decode(parts[0], Base64.NO_WRAP), Base64.decode(parts[1], Base64.NO_WRAP));
        // The decrypted bytes are zeroed once parsing finishes or fails.
        try { return new JSONArray(new String(data, "UTF-8")); } finally { java.util.Arrays.fill(data, (byte)0); }
    }

    void store(JSONArray rows) throws Exception {
        // The plaintext bytes are zeroed even when sealing throws.
        byte[] data = rows.toString().getBytes("UTF-8"); byte[][] sealed; try { sealed = VaultCrypto.seal(key(true), data); } finally { java.util.Arrays.fill(data, (byte)0); }
        String joined = Base64.encodeToString(sealed[0], Base64.NO_WRAP)+":"+Base64.encodeToString(sealed[1], Base64.NO_WRAP);
        // Commit writes synchronously and returns false on failure, which becomes an exception so
        // change reports fail instead of a success toast.
        if (!activity.getSharedPreferences("password-vault", MainActivity.MODE_PRIVATE).edit().putString("sealed", joined).commit()) throw new GeneralSecurityException();
    }

    void read(Loaded loaded) {
        // Decryption runs off the UI thread, and the callback runs on the UI thread only if the
        // vault is still open; an exception on either side ends in fail.
        worker.execute(() -> { try { JSONArray rows = load(); activity.runOnUiThread(() -> { if (!closed) { try { loaded.accept(rows); } catch (Exception e) { fail(); } } }); } catch (Exception e) { activity.runOnUiThread(this::fail); } });
    }

    void change(Task task) {
        // Success is reported with a toast, and any exception from the task, including the vault
        // limit, goes to fail.
        worker.execute(() -> { try { task.run(); activity.runOnUiThread(() -> { if (!closed) Toast.makeText(activity, "Saved passwords updated", Toast.LENGTH_SHORT).show(); }); } catch (Exception e) { activity.runOnUiThread(this::fail); } });
    }

    void secure(android.app.AlertDialog dialog) {
        // FLAG_SECURE keeps the dialog out of screenshots and screen recordings.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The dismiss listener removes the dialog from the list. Show is called here, and edit
        // depends on that because AlertDialog buttons exist only after show.
        dialogs.add(dialog); dialog.setOnDismissListener(d -> dialogs.remove(dialog)); dialog.show();
    }

    void menu() {
        if (activity.privateMode()) { activity.textTools.error("Saved passwords are disabled in private sessions."); return; }
        String[] choices = {"Save login from this page", "Fill a saved login", "Manage saved passwords", "Use Android autofill"};
        new android.app.AlertDialog.Builder(activity).setTitle("Passwords").setItems(choices, (d,i) -> {
            // Item 0 saves, items 1 and 2 both open the login list (true for filling, false for
            // managing), and item 3 asks Android autofill to act on the current tab.
            if (i == 0) savePage(); else if (i == 1 || i == 2) choose(i == 1);
            else {
                AutofillManager manager = activity.getSystemService(AutofillManager.class);
                if (manager != null && manager.isEnabled()) { activity.current.requestFocus(); manager.requestAutofill(activity.current); }
                else activity.textTools.error("Choose an autofill provider in Android's Passwords & autofill settings first. Support depends on the provider and website.");
            }
        }).setNeutralButton("About passwords", (d,w) -> new android.app.AlertDialog.Builder(activity).setTitle("Password vault")
            .setMessage("Encrypted on this device with an Android Keystore key. Screen lock is required. Saving is explicit: choose Save login from this page. Logins fill only after you choose one, on the exact HTTPS site, and are never automatically submitted. Passwords are excluded from backups and unavailable in private sessions. Uninstalling the app or invalidating its key can lose access to saved passwords.")
            .setPositiveButton("Close", null).show()).setNegativeButton("Close", null).show();
    }

    void savePage() {
        final android.webkit.WebView view = activity.current; final String origin = LoginOrigin.of(view.getUrl());
        // Pages without a login origin, or on the quiet.invalid host, are refused before any
        // authentication is requested.
        if (origin == null || activity.host(view.getUrl()).equals("quiet.invalid")) { activity.textTools.error("Open an HTTPS login page before saving a password."); return; }
        auth(() -> {
            // The credential screen can take time, so the tab and origin captured earlier are
            // checked again and the save is dropped if either changed.
            if (view != activity.current || !origin.equals(LoginOrigin.of(view.getUrl()))) return;
            try { view.evaluateJavascript(activity.readAsset("login-read.js"), raw -> {
                try { if (view != activity.current || !origin.equals(LoginOrigin.of(view.getUrl()))) return;
                    JSONObject data = new JSONObject(raw); if (data.has("error")) { activity.textTools.error("This login posts to another origin. Use your Android password manager for this form."); return; }
                    // The origin reported by the page script must equal the origin captured here,
                    // or nothing is offered for saving.
                    if (!origin.equals(data.optString("origin"))) return; edit(null, origin, data.optString("username"), data.optString("password"));
                } catch (Exception e) { activity.textTools.error("Could not read this login form. Use Android autofill for embedded or unusual login pages."); }
            }); } catch (Exception e) { fail(); }
        });
    }

    void edit(String id, String origin, String username, String value) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); layout.setPadding(activity.dp(20),0,activity.dp(20),0);
        // Excludes these fields from autofill services, so the shown password is not offered to
        // them.
        layout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        EditText user = new EditText(activity); user.setSingleLine(true); user.setHint("Username or email"); user.setText(username); layout.addView(user);
        EditText pass = new EditText(activity); pass.setSingleLine(true); pass.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); pass.setHint("Password"); pass.setText(value); layout.addView(pass);
        TextView info = new TextView(activity); info.setText("Saved for "+origin+" only. Saving does not submit the login."); info.setPadding(0,activity.dp(12),0,0); layout.addView(info);
        android.app.AlertDialog dialog = new android.app.AlertDialog.Builder(activity).setTitle(id == null ? "Save this login?" : "Edit saved login").setView(layout)
            .setPositiveButton("Save", null).setNeutralButton("Generate password", null).setNegativeButton("Cancel", null).create();
        // Assigning the listener after show replaces the default one, so Generate fills in a
        // password without closing the dialog.
        secure(dialog); dialog.getButton(android.app.AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> pass.setText(generate()));
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // An empty password keeps the dialog open with an error.
            String captured = user.getText().toString(); final String newValue = pass.getText().toString(); if (newValue.isEmpty()) { pass.setError("Enter a password"); return; }
            // The values were copied first, so the password field can be cleared before the dialog
            // closes.
            pass.setText(""); dialog.dismiss();
            // An edit replaces the row with the same id, and a new save replaces a row with the
            // same origin and username. If 500 other rows remain, the change throws. For example,
            // saving a new pair into a full vault of 500 rows fails, but overwriting one of those
            // 500 leaves 499 kept and succeeds.
            auth(() -> change(() -> { JSONArray rows = load(), kept = new JSONArray(); for (int i=0;i<rows.length();i++) { JSONObject item=rows.getJSONObject(i); boolean same=id!=null ? id.equals(item.optString("id")) : origin.equals(item.optString("origin"))&&captured.equals(item.optString("username")); if (!same) kept.put(item);} if (kept.length() >= 500) throw new GeneralSecurityException("Vault limit"); JSONObject row=new JSONObject(); row.put("id", id==null?UUID.randomUUID().toString():id); row.put("origin",origin); row.put("username",captured); row.put("password",newValue); kept.put(row); store(kept); }));
        });
    }

    static String generate() {
        SecureRandom random=new SecureRandom(); String chars="ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%*-_"; StringBuilder out=new StringBuilder();
        for (int i=0;i<24;i++) out.append(chars.charAt(random.nextInt(chars.length()))); return out.toString();
    }

    void choose(boolean filling) {
        // Managing needs no page, so only filling requires an origin.
        final String current = LoginOrigin.of(activity.current.getUrl()); if (filling && current == null) { activity.textTools.error("Open an HTTPS login page first."); return; }
        auth(() -> read(rows -> {
            ArrayList<String> labels=new ArrayList<>(); ArrayList<String> ids=new ArrayList<>();
            // Labels and ids are filled together, so a dialog item index selects the matching id;
            // when filling, only rows for this exact origin are listed.
            for (int i=0;i<rows.length();i++) { JSONObject row=rows.getJSONObject(i); if (!filling || current.equals(row.optString("origin"))) { labels.add(row.optString("origin")+"\n"+row.optString("username")); ids.add(row.optString("id")); } }
            if (ids.isEmpty()) { activity.textTools.error(filling ? "No login is saved for this exact site. Choose Save login from this page first." : "No passwords saved yet."); return; }
            secure(new android.app.AlertDialog.Builder(activity).setTitle(filling ? "Choose login to fill" : "Saved passwords").setItems(labels.toArray(new String[0]), (d,i) -> { String id=ids.get(i); if (filling) fill(id, current); else actions(id); }).setNegativeButton("Close", null).create());
        }));
    }

    void actions(String id) {
        // Each chosen action asks for the screen lock again before the vault is read or changed.
        secure(new android.app.AlertDialog.Builder(activity).setTitle("Saved login").setItems(new String[]{"Edit login", "Delete login"}, (d,i) -> auth(() -> {
            // Edit reopens the form with the stored id, so saving replaces that row rather than
            // adding one.
            if (i==0) read(rows -> { for (int p=0;p<rows.length();p++){JSONObject row=rows.getJSONObject(p); if (id.equals(row.optString("id"))) { edit(id,row.getString("origin"),row.optString("username"),row.optString("password")); return; }}});
            else change(() -> { JSONArray rows=load(), kept=new JSONArray(); for(int p=0;p<rows.length();p++) if(!id.equals(rows.getJSONObject(p).optString("id"))) kept.put(rows.get(p)); store(kept); });
        })).setNegativeButton("Cancel", null).create());
    }

    void fill(String id, String origin) {
        final android.webkit.WebView view = activity.current;
        auth(() -> read(rows -> {
            // Fills nothing if the user switched tabs or pages during authentication.
            if (view != activity.current || !origin.equals(LoginOrigin.of(view.getUrl()))) return;
            // The whole row, password included, replaces the {{LOGIN}} placeholder in the script.
            // evaluateJavascript returns a JSON value, so a script string result of filled arrives
            // as "\"filled\"".
            for (int i=0;i<rows.length();i++) { JSONObject row=rows.getJSONObject(i); if(id.equals(row.optString("id"))&&origin.equals(row.optString("origin"))) { view.evaluateJavascript(activity.readAsset("login-fill.js").replace("{{LOGIN}}", row.toString()), result -> { if(!closed) activity.textTools.error("\"filled\"".equals(result) ? "Login filled. Review it, then sign in." : "Could not fill this form. Embedded frames, cross-origin forms and unusual login layouts may need Android autofill."); }); return; }}
        }));
    }

    /**
     * While the credential screen is up the activity pauses, and dismissing then would close the
     * very dialog being confirmed; the list is copied because each dismissal removes itself from
     * it.
     */
    void pause() { if (!authenticating) for (android.app.Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); }
    /**
     * shutdownNow interrupts the worker, and closed keeps any callback that still arrives from
     * showing UI.
     */
    void close() { closed=true; pending=null; for (android.app.Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss(); worker.shutdownNow(); }
}
