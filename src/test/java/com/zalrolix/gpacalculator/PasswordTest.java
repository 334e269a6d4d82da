/*
 * Robolectric tests of the password lock. They set the lock preferences directly or through the
 * Settings screens, launch the app from its launcher intent, and drive the keypad lock, the
 * number-picker lock, the settings dialogs and the recovery mail. In @Before, sounds are allowed
 * and every media player created is recorded, so played can tell whether a given raw sound was
 * started. A dialog is reached by tapping a preference row and taking the latest dialog shown.
 * Each click is followed by idling the main looper so posted work runs. The mail test polls in
 * real time for toasts posted from a background thread, and starts a local GreenMail SMTP server
 * for its last attempt.
 */
package com.zalrolix.gpacalculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;

@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    /**
     * Toast text for a wrong key, shared by both lock styles and the settings key check.
     */
    private static final String WRONG = "Wrong Password. Please try again.";
    /**
     * Picker IDs on the number-picker lock and in the dialog that sets a new key.
     */
    private static final int[] PICKERS = {R.id.number_picker_1, R.id.number_picker_2,
            R.id.number_picker_3, R.id.number_picker_4};
    /**
     * Picker IDs in the dialog that asks for the current key in Settings.
     */
    private static final int[] ASK = {R.id.first_num_picker, R.id.second_num_picker,
            R.id.third_num_picker, R.id.fourth_num_picker};
    /**
     * Filled by the create listener, with one shadow for each MediaPlayer created during a test.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void sounds() {
        App.allowSounds();
        // Registered before any screen starts, so no player is missed.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @Test
    public void passwordSetInSettingsLocksTheApp() {
        // With first_time false the launch is expected to end in MainActivity.
        App.preferences().edit().putBoolean("first_time", false).commit();
        MainActivity main = App.launch();
        shadowOf(main).clickMenuItem(R.id.settings);
        SettingsActivity settings = App.next(main);
        PreferenceFragment settingsPrefs = fragment(settings);
        // Tapping the row before the switch is on only shows a toast.
        tap(settingsPrefs, "password_enabled");
        assertEquals("Please turn password on first", ShadowToast.getTextOfLatestToast());

        // The switch lies inside a settings list row, so passwordSwitch searches the list's view
        // tree for it.
        passwordSwitch(settings).performClick();
        assertTrue(App.preferences().getBoolean("password_enabled", false));
        tap(settingsPrefs, "password_enabled");
        PasswordActivity screen = App.next(settings);
        PreferenceFragment prefs = fragment(screen);

        Dialog dialog = tap(prefs, "password_key");
        // Setting 4, 7, 0, 2 on the pickers in order makes key 4702, as the summary check below
        // confirms.
        pick(dialog.getWindow().getDecorView(), PICKERS, 4, 7, 0, 2);
        ok(dialog);
        dialog = tap(prefs, "password_hint");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText("year");
        ok(dialog);
        dialog = tap(prefs, "password_style");
        // Item 1 of the style list; the lock that opens after relaunch is the number-picker
        // screen, the same style that lockWith stores as "2".
        shadowOf((AlertDialog) dialog).clickOnItem(1);
        App.idle();
        dialog = tap(prefs, "password_recovery_email");
        ((EditText) dialog.findViewById(R.id.email_edit_text)).setText("first_last+gpa@example.com");
        ok(dialog);
        assertEquals("4702", prefs.findPreference("password_key").getSummary());

        // android.R.id.home is the up arrow, which onSupportNavigateUp turns into back.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        // With the password now on, launching shows the lock, with the hint typed earlier.
        Activity lock = App.launch();
        assertTrue(lock instanceof PasswordNumberPickerActivity);
        assertEquals("Hint: year", ((TextView) lock.findViewById(R.id.hint)).getText().toString());
    }

    @Test
    public void keypadRightKeyOpensMain() {
        // Style "1" is the keypad lock; the key is 1234.
        lockWith("1", "me@example.com", "year");
        PasswordKeypadActivity lock = App.launch();
        assertEquals("Hint: year", ((TextView) lock.findViewById(R.id.hint)).getText().toString());
        // The sequence 1, 9, delete, 2, 3 leaves 1 2 3 entered, so three of the four dots are
        // filled.
        press(lock, R.id.button_1, R.id.button_9, R.id.button_delete, R.id.button_2, R.id.button_3);
        assertEquals("●●●○", dots(lock));
        // The fourth digit completes 1234, which opens MainActivity, finishes the lock and plays
        // green_pill.
        press(lock, R.id.button_4);
        assertTrue(App.next(lock) instanceof MainActivity);
        assertTrue(lock.isFinishing());
        assertTrue(played(R.raw.green_pill));
    }

    @Test
    public void keypadRefusesWrongKeyAndCloses() {
        // An empty hint hides the hint view.
        lockWith("1", "me@example.com", "");
        PasswordKeypadActivity lock = App.launch();
        assertEquals(View.GONE, lock.findViewById(R.id.hint).getVisibility());
        press(lock, R.id.button_4, R.id.button_3, R.id.button_2, R.id.button_1);
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        // The dots are cleared by delayed work, so looper time is advanced 100 ms before they are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("○○○○", dots(lock));
        assertFalse(lock.isFinishing());

        // Close finishes the lock without opening anything.
        press(lock, R.id.button_close);
        assertTrue(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());
    }

    @Test
    public void numberPickerRightKeyOpensMain() {
        lockWith("2", "me@example.com", "");
        PasswordNumberPickerActivity lock = App.launch();
        // All four pickers are set before Unlock is pressed.
        pick(lock.getWindow().getDecorView(), PICKERS, 1, 2, 3, 4);
        press(lock, R.id.button_unlock);
        assertTrue(App.next(lock) instanceof MainActivity);
        assertTrue(played(R.raw.green_pill));
    }

    @Test
    public void numberPickerRefusesWrongKeyAndCloses() {
        lockWith("2", "me@example.com", "");
        PasswordNumberPickerActivity lock = App.launch();
        // A last digit of 5 instead of 4 is refused, and the lock stays open.
        pick(lock.getWindow().getDecorView(), PICKERS, 1, 2, 3, 5);
        press(lock, R.id.button_unlock);
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertFalse(lock.isFinishing());
        assertNull(shadowOf(lock).getNextStartedActivity());

        press(lock, R.id.exit_button);
        assertTrue(lock.isFinishing());
    }

    @Test
    public void recoveryKeyIsMailed() throws Exception {
        lockWith("2", "me@example.com", "");
        PasswordNumberPickerActivity lock = App.launch();
        ConnectivityManager network = lock.getSystemService(ConnectivityManager.class);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network, the request ends in the network error toast.
        shadowOf(network).setActiveNetworkInfo(null);
        askForKey(lock);
        assertEquals("Network Error. Please check your internet connection.", awaitToast());

        // The network is back but no SMTP server runs yet, so the send fails with MailClient's
        // failure text.
        shadowOf(network).setActiveNetworkInfo(connected);
        askForKey(lock);
        assertTrue(awaitToast().startsWith("Sending failed. Reason: "));

        // Started only for this attempt. The mail must carry key 1234 to the recovery address, and
        // the success toast follows it.
        GreenMail smtp = new GreenMail(ServerSetupTest.SMTP);
        smtp.start();
        try {
            askForKey(lock);
            assertTrue(smtp.waitForIncomingEmail(10000, 1));
            MimeMessage mail = smtp.getReceivedMessages()[0];
            assertEquals("me@example.com", mail.getAllRecipients()[0].toString());
            assertTrue(GreenMailUtil.getBody(mail).contains("Your password recovery key is: 1234"));
            assertEquals("The password recovery key was sent to me@example.com", awaitToast());
        } finally {
            smtp.stop();
        }
    }

    @Test
    public void invalidRecoveryEmailIsRefused() {
        lockWith("1", "not-an-email", "");
        // Started directly instead of through launch, since only the recovery button is under
        // test.
        PasswordKeypadActivity lock = App.start(new Intent(App.context(), PasswordKeypadActivity.class));
        press(lock, R.id.recovery_button);
        assertEquals("No valid recovery email set.", ShadowToast.getTextOfLatestToast());

        PasswordActivity screen = App.start(new Intent(App.context(), PasswordActivity.class));
        Dialog dialog = tap(fragment(screen), "password_recovery_email");
        View okButton = dialog.findViewById(android.R.id.button1);
        // The stored invalid address leaves OK disabled and the warning shown when the dialog
        // opens. A full address enables OK, and one whose domain has no dot disables it again.
        assertFalse(okButton.isEnabled());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.invalid_email_layout).getVisibility());
        ((EditText) dialog.findViewById(R.id.email_edit_text)).setText("first_last+gpa@example.com");
        assertTrue(okButton.isEnabled());
        ((EditText) dialog.findViewById(R.id.email_edit_text)).setText("me@example");
        assertFalse(okButton.isEnabled());
    }

    @Test
    public void settingsPasswordRowAsksCurrentKey() {
        lockWith("1", "me@example.com", "");
        SettingsActivity settings = App.start(new Intent(App.context(), SettingsActivity.class));
        PreferenceFragment prefs = fragment(settings);
        // With a password set, tapping the row asks for the current key. A wrong key shows a toast
        // and opens nothing; the right one opens PasswordActivity.
        Dialog ask = tap(prefs, "password_enabled");
        pick(ask.getWindow().getDecorView(), ASK, 4, 3, 2, 1);
        ok(ask);
        assertEquals(WRONG, ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(settings).getNextStartedActivity());

        ask = tap(prefs, "password_enabled");
        pick(ask.getWindow().getDecorView(), ASK, 1, 2, 3, 4);
        ok(ask);
        assertTrue(App.next(settings) instanceof PasswordActivity);

        // The read defaults to true, so only a stored false passes this check.
        passwordSwitch(settings).performClick();
        assertFalse(App.preferences().getBoolean("password_enabled", true));
    }

    private static void lockWith(String style, String email, String hint) {
        // commit writes synchronously, so the next screen started reads these values.
        App.preferences().edit().putBoolean("first_time", false).putBoolean("password_enabled", true)
                .putString("password_key", "1234").putString("password_style", style)
                .putString("password_recovery_email", email).putString("password_hint", hint).commit();
    }

    private static PreferenceFragment fragment(Activity activity) {
        // Both preference screens put their PreferenceFragment in android.R.id.content.
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row and returns the dialog shown last. */
    private static Dialog tap(PreferenceFragment fragment, String key) {
        // Idling lets the dialog the click shows appear before the latest one is fetched.
        fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
        App.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static View passwordSwitch(Activity settings) {
        View view = find((ViewGroup) settings.findViewById(android.R.id.list), R.id.password_switch);
        if (view == null)
            throw new AssertionError("no password switch shown");
        return view;
    }

    private static View find(ViewGroup group, int id) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // Depth-first: a child with the id wins; otherwise that child's subtree is searched
            // before the next sibling.
            View found = child.getId() == id ? child
                    : child instanceof ViewGroup ? find((ViewGroup) child, id) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    private static void pick(View root, int[] pickers, int... digits) {
        // Exactly four digits are expected, one for each picker id in the array.
        for (int i = 0; i < 4; i++)
            ((NumberPicker) root.findViewById(pickers[i])).setValue(digits[i]);
    }

    private static void ok(Dialog dialog) {
        // button1 is the dialog's positive button.
        dialog.findViewById(android.R.id.button1).performClick();
        App.idle();
    }

    private static void press(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Idles after each click, so work posted by one press runs before the next press.
            App.idle();
        }
    }

    private static void askForKey(Activity lock) {
        press(lock, R.id.recovery_button);
        // The recovery button opens a dialog whose OK sends the request.
        ok(ShadowDialog.getLatestDialog());
    }

    /** Waits for the toast that a mail thread posts, and forgets it. */
    private static String awaitToast() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s, idling each round so a toast posted from the mail thread runs. The
        // result is null if no toast came.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            App.idle();
        }
        String text = ShadowToast.getTextOfLatestToast();
        // Reset, so the next call waits for a new toast instead of returning this one.
        ShadowToast.reset();
        return text;
    }

    private static String dots(Activity lock) {
        String dots = "";
        // Concatenates the four key indicators, each filled ● or empty ○.
        for (int id : new int[]{R.id.key_1, R.id.key_2, R.id.key_3, R.id.key_4})
            dots += ((TextView) lock.findViewById(id)).getText();
        return dots;
    }

    private boolean played(int sound) {
        for (ShadowMediaPlayer player : players)
            if (player.getSourceResId() == sound && player.getState() == ShadowMediaPlayer.State.STARTED)
                return true;
        return false;
    }
}
