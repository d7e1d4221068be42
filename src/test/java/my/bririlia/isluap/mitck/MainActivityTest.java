/*
 * Drives MainActivity through its user flows: the phone-state permission request, the stored
 * device id, the about dialog, menu enabling, password dialogs, code generation, and registration
 * by typed or received SMS. Helpers open a menu item, fill dialog fields and press the positive
 * button, then drain the main looper so that posted UI work finishes before anything is asserted.
 * Shown codes are checked against an HMAC-SHA1 HOTP computed here from the key and the time
 * window. Every test begins from a fresh activity built in start().
 */
package my.bririlia.isluap.mitck;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Forty hex digits that hex() turns into 20 key bytes; the refusal test shortens it by one
	 * digit or swaps in a non-hex letter to build bad inputs.
	 */
	private static final String KEY = "0123456789ABCDEF0123456789abcdef01234567";
	/**
	 * The one permission the activity requests, also passed back unchanged as the permissions
	 * array in onRequestPermissionsResult.
	 */
	private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};
	private MainActivity activity;

	@Before
	public void start() {
		// setup() runs create, start and resume, so views and the options menu exist; calling
		// start() again replaces the activity with a fresh one.
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@Test
	public void startsWithTheGenerateButtonsAndAsksForThePhoneState() {
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGenerate0).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGenerate1).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTCK).getVisibility());
		assertEquals(124, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertArrayEquals(PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
	}

	@Test
	public void grantedPermissionShowsAToast() {
		activity.onRequestPermissionsResult(124, PHONE, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals("Permission granted", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void refusedPermissionSendsToSettingsOrCloses() {
		activity.onRequestPermissionsResult(124, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
		// A denial with no rationale flag opens a dialog, and its OK both launches the app details
		// settings screen and finishes the activity.
		clickOk(latestDialog());
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:my.bririlia.isluap.mitck", settings.getDataString());
		assertTrue(activity.isFinishing());

		// Refused again after a rationale: the activity closes.
		start();
		// With the rationale flag set, the same denial takes the other branch: a toast and finish,
		// with no dialog to click.
		shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PHONE[0], true);
		activity.onRequestPermissionsResult(124, PHONE, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals("Some permission is not granted", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void deviceIdIsStoredOnceAndReturnedAfter() {
		String uuid = activity.getUuid();
		assertFalse(uuid.isEmpty());
		// The id is persisted under "uuid" in the "mitck_pref" preferences, and the second getUuid
		// call must return that stored value, not a new one.
		assertEquals(uuid, activity.getSharedPreferences("mitck_pref", 0).getString("uuid", ""));
		assertEquals(uuid, activity.getUuid());
	}

	@Test
	public void aboutShowsTheVersionAndThePrivacyLink() {
		shadowOf(activity).clickMenuItem(R.id.action_about);
		AlertDialog about = latestDialog();
		assertEquals("Version 1.0", text(about, R.id.version));
		TextView policy = about.findViewById(R.id.policy);
		assertEquals("Privacy Policy", policy.getText().toString());
		// The span range 0 to 14 covers exactly the fourteen characters of "Privacy Policy".
		URLSpan link = ((Spanned) policy.getText()).getSpans(0, 14, URLSpan.class)[0];
		assertEquals("https://app.example/policy/privacy_policy.htm", link.getURL());
	}

	@Test
	public void menuBeforeRegistrationOffersOnlyTheSms() {
		assertTrue(enabled(R.id.action_sms));
		assertTrue(enabled(R.id.action_about));
		assertFalse(enabled(R.id.action_reset_app));
		assertFalse(enabled(R.id.action_add_password));
		assertFalse(enabled(R.id.action_change_password));
		assertFalse(enabled(R.id.action_remove_password));
	}

	@Test
	public void newPasswordDialogKeepsOkDisabledUntilBothFieldsMatch() {
		shadowOf(activity).clickMenuItem(R.id.action_add_password);
		AlertDialog dialog = latestDialog();
		Button ok = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		EditText repeat = dialog.findViewById(R.id.editTextRepeatPassword);
		assertFalse(ok.isEnabled());
		type(dialog, R.id.editTextEnterPassword, "secret");
		repeat.setText("other");
		assertEquals("The passwords are not the same", text(dialog, R.id.textViewPasswordError));
		assertFalse(ok.isEnabled());
		// Emptying the first field also clears and disables the repeat field, and the error
		// changes to the empty-password message.
		type(dialog, R.id.editTextEnterPassword, "");
		assertEquals("The password is empty", text(dialog, R.id.textViewPasswordError));
		assertEquals("", repeat.getText().toString());
		assertFalse(repeat.isEnabled());
		assertFalse(ok.isEnabled());
	}

	@Test
	public void deviceCodeCountsDownTheFiveMinuteWindow() throws Exception {
		// Taken before the click, so assertOtp and the time check can accept either the window at
		// the click or the window when checked, if a boundary passes in between.
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.buttonGenerate0).performClick();
		idle();
		assertOtp(text(R.id.textViewTCK), activity.getUuid().getBytes(StandardCharsets.UTF_8), 300, 8, start);
		// The time left in the 5-minute window, at the start or now, and the arc for it.
		String time = text(R.id.textViewTime);
		// Parses "MM:SS" as minutes from characters 0 and 1 and seconds from character 3 on, for
		// example "04:10" gives 250.
		int left = Integer.parseInt(time.substring(0, 2)) * 60 + Integer.parseInt(time.substring(3));
		// Seconds left are 300 minus the seconds into the current 300-second window: at Unix
		// second 1000, 1000 % 300 is 100, leaving 200.
		assertTrue(time, left == 300 - start / 1000 % 300 || left == 300 - System.currentTimeMillis() / 1000 % 300);
		CountdownView countdown = activity.findViewById(R.id.countdownView1);
		// The angle grows from 0 to 180 as the window drains: with 200 left, (300 - 200) * 180 /
		// 300 gives 60, in integer arithmetic.
		assertEquals((300 - left) * 180 / 300, countdown.getAngle(), 0f);
		assertEquals(View.VISIBLE, countdown.getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.buttonGenerate0).getVisibility());

		// Advancing the main looper clock by the whole window lets the countdown run out and bring
		// the generate buttons back.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGenerate0).getVisibility());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTCK).getVisibility());

		activity.findViewById(R.id.buttonGenerate1).performClick();
		// After a code is requested, the first back press returns to the generate buttons rather
		// than leaving; only a second press finishes.
		activity.onBackPressed();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonGenerate1).getVisibility());
		assertFalse(activity.isFinishing());
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void typedSmsRegisters() {
		register();
		assertFalse(enabled(R.id.action_sms));
		assertTrue(enabled(R.id.action_reset_app));
		assertTrue(enabled(R.id.action_add_password));
		// Registration also switches the first button's background drawable from the yellow one to
		// the purple one, as the reset test shows in reverse.
		assertEquals(R.drawable.ic_tck_purple0,
				shadowOf(activity.findViewById(R.id.buttonGenerate0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void receivedSmsRegistersThroughTheService() {
		// Same key as register(), but delivered as an incoming SMS broadcast and handled by
		// MainService, which reports through a notification instead of a toast.
		receiveSms("Mi-TCKSMS://" + KEY);
		assertEquals("Registered, click to continue", notificationText());
		assertTrue(enabled(R.id.action_add_password));
		assertEquals(R.drawable.ic_tck_purple0,
				shadowOf(activity.findViewById(R.id.buttonGenerate0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void registeredCodeWithoutPasswordLastsSixtySeconds() throws Exception {
		register();
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.buttonGenerate0).performClick();
		idle();
		// Once registered, the code uses the decoded KEY bytes, a 60-second step and 6 digits
		// instead of the device id, 300 seconds and 8 digits.
		assertOtp(text(R.id.textViewTCK), hex(KEY), 60, 6, start);
		assertEquals("01:00", text(R.id.textViewTime));
	}

	@Test
	public void passwordGuardsTheCode() throws Exception {
		register();
		addPassword("secret");
		long start = System.currentTimeMillis();
		activity.findViewById(R.id.buttonGenerate0).performClick();
		enterPassword("secret");
		assertOtp(text(R.id.textViewTCK), hex(KEY), 60, 6, start);
	}

	@Test
	public void addingAPassword() {
		register();
		addPassword("secret");
		assertEquals("Password added", ShadowToast.getTextOfLatestToast());
		assertFalse(enabled(R.id.action_add_password));
		assertTrue(enabled(R.id.action_change_password));
		assertTrue(enabled(R.id.action_remove_password));
	}

	@Test
	public void changingThePassword() {
		register();
		addPassword("secret");
		shadowOf(activity).clickMenuItem(R.id.action_change_password);
		enterPassword("secret");
		newPassword("better");
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.buttonGenerate0).performClick();
		enterPassword("better");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewTCK).getVisibility());
	}

	@Test
	public void removingThePassword() {
		register();
		addPassword("secret");
		shadowOf(activity).clickMenuItem(R.id.action_remove_password);
		enterPassword("secret");
		assertEquals("Password removed", ShadowToast.getTextOfLatestToast());
		assertFalse(enabled(R.id.action_change_password));
		assertTrue(enabled(R.id.action_add_password));
	}

	@Test
	public void resetForgetsTheRegistrationAndThePassword() {
		register();
		addPassword("secret");
		shadowOf(activity).clickMenuItem(R.id.action_reset_app);
		clickOk(latestDialog());
		assertEquals("App reset", ShadowToast.getTextOfLatestToast());
		assertTrue(enabled(R.id.action_sms));
		assertFalse(enabled(R.id.action_change_password));
		assertEquals(R.drawable.ic_tck_yellow0,
				shadowOf(activity.findViewById(R.id.buttonGenerate0).getBackground()).getCreatedFromResId());
	}

	@Test
	public void wrongPasswordsAndBadKeysAreRefused() {
		// Three rejected typed SMS bodies: the key one digit short, the key with a non-hex letter,
		// and the key without its prefix.
		for (String sms : new String[] {"Mi-TCKSMS://" + KEY.substring(1), "Mi-TCKSMS://" + KEY.replace('F', 'g'), KEY}) {
			typeSms(sms);
			assertEquals("SMS verification failed", ShadowToast.getTextOfLatestToast());
		}
		// A received SMS with a short key produces the failure notification and leaves the SMS
		// menu item enabled.
		receiveSms("Mi-TCKSMS://1234");
		assertEquals("Registration failed", notificationText());
		assertTrue(enabled(R.id.action_sms));

		register();
		addPassword("secret");
		activity.findViewById(R.id.buttonGenerate0).performClick();
		enterPassword("wrong");
		// The invalid-password dialog message is wrapped in newlines, and no code is shown.
		assertEquals("\nInvalid password\n", shadowOf(latestDialog()).getMessage().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewTCK).getVisibility());

		// A wrong password in the change dialog is refused too, and the old password still unlocks
		// a code afterwards.
		shadowOf(activity).clickMenuItem(R.id.action_change_password);
		enterPassword("wrong");
		assertEquals("\nInvalid password\n", shadowOf(latestDialog()).getMessage().toString());
		activity.findViewById(R.id.buttonGenerate0).performClick();
		enterPassword("secret");
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewTCK).getVisibility());
	}

	private void register() {
		typeSms("Mi-TCKSMS://" + KEY);
	}

	/**
	 * Goes through the SMS menu dialog and its OK button, the same path a user takes, so failures
	 * surface as toasts.
	 */
	private void typeSms(String sms) {
		shadowOf(activity).clickMenuItem(R.id.action_sms);
		AlertDialog dialog = latestDialog();
		type(dialog, R.id.editTextSMS, sms);
		clickOk(dialog);
	}

	private void addPassword(String password) {
		shadowOf(activity).clickMenuItem(R.id.action_add_password);
		newPassword(password);
	}

	/**
	 * Both fields get the same text, because the OK button stays disabled until they match and are
	 * not empty.
	 */
	private void newPassword(String password) {
		AlertDialog dialog = latestDialog();
		type(dialog, R.id.editTextEnterPassword, password);
		type(dialog, R.id.editTextRepeatPassword, password);
		clickOk(dialog);
	}

	private void enterPassword(String password) {
		AlertDialog dialog = latestDialog();
		type(dialog, R.id.editTextEnterPassword, password);
		clickOk(dialog);
	}

	// An SMS-DELIVER PDU from +1234: no SMSC, 7-bit default alphabet, the body packed in septets.
	private void receiveSms(String body) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.writeBytes(new byte[] {0, 4, 4, (byte) 0x91, 0x21, 0x43, 0, 0, 0x62, 0x21, 0x61, 0x11, 0, 0, 0});
		// The length byte counts characters (septets), not the packed bytes that follow.
		pdu.write(body.length());
		int bits = 0, buffer = 0;
		for (char c : body.toCharArray()) {
			// Each character's seven bits go above the bits still pending; for "Mi", 0x4D waits
			// with 7 bits, then 0x69 << 7 makes 0x34CD and 14 bits.
			buffer |= c << bits;
			// Every full byte is emitted from the bottom: 0xCD is written from 0x34CD, leaving
			// 0x34 with 6 bits pending.
			for (bits += 7; bits >= 8; bits -= 8, buffer >>= 8) pdu.write(buffer & 0xff);
		}
		// Leftover bits become a final byte whose unused high bits are zero.
		if (bits > 0) pdu.write(buffer);
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED")
				.putExtra("pdus", new Object[] {pdu.toByteArray()}));
		idle();
		// The receiver is expected to start MainService; Robolectric only records that start, so
		// the service is built with the recorded intent and onStartCommand is run here.
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(MainService.class, service).create().startCommand(0, 1);
		idle();
	}

	private String notificationText() {
		NotificationManager manager = activity.getSystemService(NotificationManager.class);
		// Reads the notification the service posted under id 0.
		Notification notification = shadowOf(manager).getNotification(0);
		return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	private boolean enabled(int item) {
		// Idles first so that any queued menu invalidation finishes before the item state is read.
		idle();
		return shadowOf(activity).getOptionsMenu().findItem(item).isEnabled();
	}

	private String text(int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	private static String text(AlertDialog dialog, int view) {
		return ((TextView) dialog.findViewById(view)).getText().toString();
	}

	private static void type(AlertDialog dialog, int field, String text) {
		((EditText) dialog.findViewById(field)).setText(text);
	}

	private static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Draining after the click lets the button's handler and anything it posted finish before
		// the caller asserts.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static byte[] hex(String hex) {
		// Two hex digits per byte; an odd final digit would be dropped because the length is
		// halved with integer division.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return bytes;
	}

	// RFC 4226 HOTP of the counter Unix time / step, for the window at the start or the one now.
	private static void assertOtp(String shown, byte[] key, long step, int digits, long startMillis) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key, "HmacSHA1"));
		String[] expected = new String[2];
		long[] times = {startMillis, System.currentTimeMillis()};
		for (int i = 0; i < 2; i++) {
			// The counter is whole seconds divided by the step, written as 8 big-endian bytes;
			// 1,000,000 ms with a 60-second step gives counter 16.
			byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(times[i] / 1000 / step).array());
			// The low four bits of the last byte of the 20-byte SHA-1 result pick an offset from 0
			// to 15, so o + 3 stays within the array.
			int o = h[19] & 0x0f;
			// Masking the top bit keeps the 31-bit value non-negative before the modulo.
			int binary = (h[o] & 0x7f) << 24 | (h[o + 1] & 0xff) << 16 | (h[o + 2] & 0xff) << 8 | (h[o + 3] & 0xff);
			// Reduces modulo 10^digits and left-pads with zeros, for example 1234567890 with 6
			// digits gives "567890".
			expected[i] = String.format("%0" + digits + "d", binary % (int) Math.pow(10, digits));
		}
		assertTrue(shown + " is neither " + expected[0] + " nor " + expected[1],
				shown.equals(expected[0]) || shown.equals(expected[1]));
	}
}
