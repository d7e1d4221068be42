/*
 * Main screen: a tap on either generate button asks the native library for a code and shows it
 * with an mm:ss timer and a CountdownView bar. It goes back to the pulsing buttons when the timer
 * ends or Back is pressed. The flag registered, set in refreshState from methodThree, decides
 * whether generating goes through onGenerateRequested and how long the code lasts. The options
 * menu opens dialogs for password add, change and remove, SMS verification and reset; reset, SMS
 * verification and password add or change end by calling refreshState. Every native call that
 * takes an identifier gets it from getUuid, which stores it in shared preferences on first use and
 * reads it back afterwards.
 */
package my.bririlia.isluap.mitck;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
	private CountdownView countdownView;
	private TextView codeView;
	private TextView timeView;
	private TextView remainingView;
	private TextView passwordErrorView;
	/**
	 * Set only by refreshState from methodThree; it chooses the generate path, the bar colour and
	 * the code lifetime.
	 */
	private boolean registered;
	private Button generateButtonFirst;
	private Button generateButtonSecond;
	private View tckLineTop;
	private View tckLineBottom;

	private String code = "";
	/**
	 * True while a code is on screen; Back then returns to the buttons instead of closing the
	 * activity.
	 */
	private boolean showingCode;
	/**
	 * Null until the first code is shown; resetView cancels it so a code that has been hidden does
	 * not get a later onFinish.
	 */
	private CountDownTimer timer;
	private BroadcastReceiver refreshReceiver;
	private EditText passwordInput;
	private EditText repeatPasswordInput;
	/**
	 * Holds the most recently built password or SMS dialog; the new-password watchers reach its OK
	 * button through this field.
	 */
	private AlertDialog dialog;
	private EditText smsInput;
	private Animation buttonAnim;
	/**
	 * These lists hold readable labels such as "Read Phone State", not permission constants.
	 * pendingPermissions gets those needing a rationale at checkPermissions time, and
	 * deniedPermissions gets those needing one after the request returns.
	 */
	private List<String> pendingPermissions;
	private List<String> deniedPermissions;

	/**
	 * Implemented in the native library loaded below. From the callers: methodTen and
	 * methodNineWithParam1 return the code to display, and an empty string is reported as an
	 * error. methodFour being true forces a password prompt before a registered user generates,
	 * and methodThree decides registered.
	 */
	private native String methodTen(String uuid);
	private native boolean methodFour();
	private native String methodNineWithParam1(String password, String uuid);
	private native boolean methodFiveWithParam1(String password, String uuid);
	private native boolean methodThirteenWithParam1(String sms, String uuid);
	
	private native boolean methodSevenWithParam1(String oldPassword, String uuid);
	private native boolean methodTwoWithParam1(String newPassword, String uuid);
	private native boolean methodSixWithParam1(String oldPassword, String newPassword, String uuid);
	/**
	 * methodEight is called by reset with its result ignored; methodTwelve gives the seconds left
	 * for an unregistered code, as used in showCode.
	 */
	private native boolean methodEight();
	private native boolean methodThree();
	private native int methodTwelve();
	
	static {
        // Runs when the class is initialised, before any native method can be called; a missing
        // library fails here with UnsatisfiedLinkError.
        System.loadLibrary("mitck");
    }

	/**
	 * Path for unregistered users: there is no password prompt, and showCode reports an empty
	 * result as an error.
	 */
	private void generateCode() {
		code = methodTen(getUuid());
		
		Log.d("DEBUG", "code generated");

		showCode();
	}

	/**
	 * Path for registered users. Type 4 is neither 1 nor 2, so showPasswordDialog treats it as the
	 * generate case and passes the entered password to methodNineWithParam1; without a password an
	 * empty one is passed here.
	 */
	private void onGenerateRequested() {
		if (methodFour()) {
			// ask for the password before showing the code
			showPasswordDialog(4);
		} else {
			code = methodNineWithParam1("", getUuid());
			showCode();
		}
	}
	
	private boolean verifySmsCode(String sms) {
		String[] parts = sms.split("://");
		
		if(parts.length > 1)
			return methodThirteenWithParam1(parts[1], getUuid());
		
		return false;
	}


	/**
	 * Returns to the button screen: it hides the code widgets, restarts the button pulse and
	 * cancels any running countdown. It is called on Back, when the timer finishes and at the end
	 * of every refreshState.
	 */
	private void resetView() {
		codeView.setVisibility(View.INVISIBLE);
		remainingView.setVisibility(View.INVISIBLE);
		timeView.setVisibility(View.INVISIBLE);
		countdownView.setVisibility(View.INVISIBLE);
		tckLineTop.setVisibility(View.INVISIBLE);
		tckLineBottom.setVisibility(View.INVISIBLE);
		generateButtonFirst.setVisibility(View.VISIBLE);
		generateButtonSecond.setVisibility(View.VISIBLE);
		generateButtonFirst.startAnimation(buttonAnim);
		showingCode = false;
		if (timer != null)
			timer.cancel();
	}

	@Override
	public void onBackPressed() {
		if (showingCode) {
			resetView();
		} else {
			finish();
		}
	}
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 124 is the request code used by both requestPermissions calls in this class.
        switch (requestCode) {
        	case 124 : {
	    		Map<String, Integer> perms = new HashMap<String, Integer>();
	            // Seeded as granted, so if the result arrays leave READ_PHONE_STATE out it counts
	            // as granted rather than unboxing a null.
	            perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
	    		
	            for (int i = 0; i < permissions.length; i++) {
	                perms.put(permissions[i], grantResults[i]);
	            }
	
	            if(perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
	                Toast.makeText(this, R.string.permission_granted, Toast.LENGTH_SHORT).show();
	            }
	            else {
	            	List<String> missingPermissions = new ArrayList<String>();
	            	
	                // collectPermission adds the permission to missingPermissions and returns
	                // false when a rationale is still wanted; that case is recorded as denied.
	                if (! collectPermission(missingPermissions, Manifest.permission.READ_PHONE_STATE)) { deniedPermissions.add("Read Phone State"); }
	                
	                // The settings dialog appears when the permission is still missing and no
	                // rationale was wanted either before or after the request, or when a rationale
	                // was wanted both times. Otherwise, if it is still missing, the activity
	                // closes. Example: on a first denial where a rationale is now wanted, denied
	                // is non-empty and pending is empty, so neither test holds and the toast plus
	                // finish run.
	                if((!missingPermissions.isEmpty() && deniedPermissions.isEmpty() && pendingPermissions.isEmpty())
	                		|| (pendingPermissions.contains("Read Phone State") && deniedPermissions.contains("Read Phone State"))) { 
	                	showPermissionDialog (getString(R.string.some_permission_not_granted), R.string.goto_settings, R.string.cancel, true, null);
	                }
	                else if (!missingPermissions.isEmpty()) {
	                	Toast.makeText(this, R.string.some_permission_not_granted, Toast.LENGTH_SHORT).show();
	                    finish();
	                }
	            }
	            break;
            }
	        default:
	        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void checkPermissions() {
		// Both lists are rebuilt on every check, and they must already exist when this runs, as
		// onCreate ensures.
		pendingPermissions.clear();
		deniedPermissions.clear();
		List<String> missingPermissions = new ArrayList<String>();
		
		if (! collectPermission(missingPermissions, Manifest.permission.READ_PHONE_STATE)) { pendingPermissions.add("Read Phone State"); }
		
		// If a rationale is wanted, the explanation dialog comes first and its OK button makes the
		// request; otherwise the system prompt is shown directly.
		if (missingPermissions.size() > 0) {
			if(pendingPermissions.size() > 0) {
				// Joins labels as "A", "A and B" or "A, B and C"; with the single permission
				// checked here it is just one label.
				String list = "You need to grant access to " + pendingPermissions.get(0);
				for (int i = 1; i < pendingPermissions.size(); i++) {
					list = list + (i == pendingPermissions.size()-1 ? " and " : ", ") + pendingPermissions.get(i);
				}
				
				showPermissionDialog(list, R.string.ok, R.string.cancel, false, missingPermissions);
			}
			else
				requestPermissions(missingPermissions.toArray(new String[missingPermissions.size()]), 124);
		}
	}
	
	// Adds a missing permission to the list; returns false when a rationale should be shown
	@TargetApi(Build.VERSION_CODES.M)
	private boolean collectPermission (List<String> permissions, String androidPermission) {
		// A granted permission returns true without being added, so an empty list means nothing is
		// missing.
		if (checkSelfPermission(androidPermission) != PackageManager.PERMISSION_GRANTED) {
			permissions.add(androidPermission);
			if (shouldShowRequestPermissionRationale(androidPermission)) {
				return false;
			}
		}
		
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private void showPermissionDialog(String message, int textRight, int textLeft, final boolean gotoSettings, final List<String> permissions) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);

		alert.setTitle(R.string.permission);
		alert.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(textRight, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// gotoSettings opens this app's system settings page and closes the activity;
				// otherwise permissions must be non-null, since it is turned into the request
				// array.
				if(gotoSettings) {
					Intent settingsIntent = new Intent();
					settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
					settingsIntent.setData(Uri.parse("package:" + getPackageName()));
					startActivity(settingsIntent);
					finish();
				}
				else {
					requestPermissions(permissions.toArray(new String[permissions.size()]), 124);
				}
			}
		});

		alert.show();
	}
	
	private void showAbout() {
		String version = "";
		try {
			// If the lookup fails, the version shown is left empty.
			version = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		View messageView = getLayoutInflater().inflate(R.layout.about, null);
		((TextView) messageView.findViewById(R.id.version)).setText(getString(R.string.version) + " " + version);
		
		TextView policy = messageView.findViewById(R.id.policy);
		policy.setClickable(true);
		policy.setMovementMethod(LinkMovementMethod.getInstance());
		String text = "<a href='https://app.example/policy/privacy_policy.htm'>Privacy Policy</a>";
		// The flag form of Html.fromHtml exists from Android N; older versions use the
		// single-argument form.
		policy.setText(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? 
				Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(text));

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(messageView);
		builder.show();
	}

	@SuppressLint("SimpleDateFormat")
	private void showCode() {
		Log.d("DEBUG", "showcode");
		// An empty code shows an error dialog and leaves the buttons on screen.
		if(!code.equals("")) {
			generateButtonFirst.setVisibility(View.INVISIBLE);
			generateButtonSecond.setVisibility(View.INVISIBLE);
			generateButtonFirst.clearAnimation();
			codeView.setVisibility(View.VISIBLE);
			remainingView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);
			codeView.setText(code);
			// setColor alone does not request a redraw; the first setAngle tick of the countdown
			// draws the new colour.
			countdownView.setColor(registered);
			countdownView.setVisibility(View.VISIBLE);
			tckLineTop.setVisibility(View.VISIBLE);
			tckLineBottom.setVisibility(View.VISIBLE);
			showingCode = true;
			// Once registered, the code lasts 60 s of a 60 s bar. Otherwise methodTwelve gives
			// seconds of a 5 minute bar. For example, 120 seconds starts the arc at 108 degrees.
			long timeoutMs = registered ? 60000 : methodTwelve()*1000;
			long totalMs = registered ? 60000 : 5*60000;
			startCountdown(timeoutMs, totalMs);
		}
		else {
			new AlertDialog.Builder(this)
			.setMessage("\n"+getString(R.string.tck_error_msg)+"\n")
			.show();
		}
	}
	
	private void showSmsDialog() {
		// The click listener reads smsInput when OK is pressed, so it sees the field taken from
		// the layout inflated below; that layout also replaces the view given to the builder.
		dialog = new AlertDialog.Builder(this)
				.setView(smsInput)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On success the menu and the registered state are refreshed; on failure
						// only a toast appears, and the dialog still closes.
						if (verifySmsCode(smsInput.getText().toString())) {
							invalidateOptionsMenu();
							refreshState();
						}
						else {
							Toast.makeText(getApplicationContext(), getString(R.string.sms_verification_failed), Toast.LENGTH_SHORT).show();
						}
					}
				})
				.setNegativeButton(R.string.cancel, null).setCancelable(true)
				.create();
		
		View content = getLayoutInflater().inflate(R.layout.dialog_verify_sms, null, false);
		smsInput = content.findViewById(R.id.editTextSMS);
		dialog.setTitle(R.string.sms_verification);
		dialog.setView(content);
		dialog.show();
    }
	
	// type: 1 = change password, 2 = remove password, otherwise show the code
	private void showPasswordDialog(final int type) {
		dialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String tmpPassword = passwordInput.getText().toString();
						// Every type first checks the entered password with methodFiveWithParam1;
						// a wrong one shows an error dialog and nothing else happens.
						if (methodFiveWithParam1(tmpPassword, getUuid())) {
							if(type == 1) {
								// Type 1 passes the checked password on as oldPassword, so the
								// setup dialog takes its change branch.
								showPasswordSetupDialog(type, tmpPassword);
							}
							else if(type == 2) {
								if (methodSevenWithParam1(tmpPassword, getUuid())) {
									invalidateOptionsMenu();
									Toast.makeText(getApplicationContext(), getString(R.string.password_removed), Toast.LENGTH_SHORT).show();
								}
							}
							else {
								// Any other type, such as 4 from onGenerateRequested, generates
								// the code with the password.
								code = methodNineWithParam1(tmpPassword, getUuid());
								showCode();
							}
						} else {
							new AlertDialog.Builder(MainActivity.this)
									.setMessage("\n"+getString(R.string.invalid_password)+"\n")
									.show();
						}

					}
				})
				.setNegativeButton(R.string.cancel, null).setCancelable(true)
				.create();
		
		View content = getLayoutInflater().inflate(R.layout.dialog_password, null, false);
		// passwordInput is shared with showPasswordSetupDialog; each dialog reassigns it, and
		// listeners read it only when clicked.
		passwordInput = content.findViewById(R.id.editTextEnterPassword);
		dialog.setTitle(R.string.enter_existing_password);
		dialog.setView(content);
		dialog.show();
	}
	
	// type: 0 = add password, otherwise change oldPassword to the new one
	public void showPasswordSetupDialog(final int type, final String oldPassword) {
		dialog = new AlertDialog.Builder(this)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String newPassword = passwordInput.getText().toString();
						String newPasswordRepeat = repeatPasswordInput.getText().toString();
						// Empty or mismatched entries return without a message, and the dialog
						// closes.
						if (newPassword.equals("") || !newPassword.equals(newPasswordRepeat))
							return;

						// Type 0 adds a password; any other type changes oldPassword, which
						// showPasswordDialog(1) has already checked.
						if (type == 0) {
							if (methodTwoWithParam1(newPassword, getUuid())) {
								invalidateOptionsMenu();
								Toast.makeText(getApplicationContext(), getString(R.string.password_added), Toast.LENGTH_SHORT).show();
							}
							else {
								return;
							}
						}
						else { // change password
							if (methodSixWithParam1(oldPassword, newPassword, getUuid())) {
								invalidateOptionsMenu();
								Toast.makeText(getApplicationContext(), getString(R.string.password_changed), Toast.LENGTH_SHORT).show();
							}
							else {
								Toast.makeText(getApplicationContext(), getString(R.string.change_password_failed), Toast.LENGTH_SHORT).show();
								return;
							}
						}
						
						// Reached only after a successful add or change.
						refreshState();
					}
				})
				.setNegativeButton(R.string.cancel, null).setCancelable(false)
				.create();
		
		View content = getLayoutInflater().inflate(R.layout.dialog_new_password, null, false);
		passwordErrorView = content.findViewById(R.id.textViewPasswordError);

		passwordInput = content.findViewById(R.id.editTextEnterPassword);
		passwordInput.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
						
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
						
			}
			
			@Override
			public void afterTextChanged(Editable pw) {
				String password = pw.toString();
				
				if(password.equals("")) {
					passwordErrorView.setText(getString(R.string.password_empty));
					// Emptying the first field clears and locks the repeat field, which runs the
					// repeat watcher and so disables OK.
					repeatPasswordInput.setText("");
					repeatPasswordInput.setEnabled(false);
				}
				else {
					passwordErrorView.setText("");
					repeatPasswordInput.setEnabled(true);
				}
			}	
		});
		
		repeatPasswordInput = content.findViewById(R.id.editTextRepeatPassword);
		repeatPasswordInput.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
					if (passwordInput.getText().toString().equals("")) {
						passwordErrorView.setText(getString(R.string.password_empty));
					}
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					
				}
				
				@Override
				public void afterTextChanged(Editable rpw) {
					String repeatPassword = rpw.toString();
					
					// Only this watcher changes the OK button, so editing the first field after a
					// match can leave OK enabled; the click handler compares both fields again.
					if (passwordInput.getText().toString().equals("")) {
						passwordErrorView.setText(getString(R.string.password_empty));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
					else if (repeatPassword.equals(passwordInput.getText().toString())) {
						passwordErrorView.setText("");
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					}
					else {
						passwordErrorView.setText(getString(R.string.password_not_same));
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				}	
			});
		
		dialog.setTitle(R.string.add_password);
		dialog.setView(content);
		dialog.show();
		// getButton returns the button only after show, so OK is disabled here and enabled later
		// by the repeat watcher once both fields match.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	}

	protected void startCountdown(long millis, final long totalMillis) {
		// Ticks every second from millis down to zero; onFinish hands back to the button screen.
		timer = new CountDownTimer(millis, 1000) {
			@SuppressLint("DefaultLocale")
			@Override
			public void onTick(long millisUntilFinished) {
				// Minutes and seconds left: for example, 125000 ms shows "02:05".
				timeView.setText(String.format("%02d:%02d", millisUntilFinished / 60000, (millisUntilFinished / 1000) % 60));
				// Long arithmetic with integer division moves the bar in whole degrees: a
				// registered code with 45000 ms left gives (60000 - 45000) * 180 / 60000 = 45.
				countdownView.setAngle((totalMillis - millisUntilFinished) * 180L / totalMillis);
			}

			@Override
			public void onFinish() {
				resetView();
			}
		};
		
		timer.start();
	}

	protected String getUuid() {
		// The identifier is read from the private mitck_pref file and created only when none is
		// stored, so later calls return the stored value.
		SharedPreferences pref = getSharedPreferences("mitck_pref", Context.MODE_PRIVATE);
		String uuid = pref.getString("uuid", "");
		if ("".equals(uuid)) {

			// Up to Android P the telephony device id is tried, but only when
			// PermissionManager.hasPermission reports READ_PHONE_STATE; a SecurityException is
			// logged and leaves the value empty.
			if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
				TelephonyManager tManager = (TelephonyManager) getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
				PermissionManager pManager = new PermissionManager(this);
				if(pManager.hasPermission(Manifest.permission.READ_PHONE_STATE))
					try {
						uuid = tManager.getDeviceId();
					} catch (SecurityException e) {
						Log.e("MainActivity", e.getMessage());
					}
			}

			// A null or empty device id falls back to a random UUID; apply saves it in the
			// background.
			if(uuid == null || "".equals(uuid))
				uuid = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("uuid", uuid);
			editor.apply();
		}
		return uuid;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		countdownView = findViewById(R.id.countdownView1);
		countdownView.setVisibility(View.INVISIBLE);
		codeView = findViewById(R.id.textViewTCK);
		timeView = findViewById(R.id.textViewTime);
		remainingView = findViewById(R.id.textViewRemaining);
		generateButtonFirst = findViewById(R.id.buttonGenerate0);
		generateButtonSecond = findViewById(R.id.buttonGenerate1);
		tckLineTop = findViewById(R.id.tck_line1);
		tckLineBottom = findViewById(R.id.tck_line2);
		// Loaded before resetView, which starts this animation on the first button.
		buttonAnim = AnimationUtils.loadAnimation(this, R.anim.button_anim);
		generateButtonFirst.setAnimation(buttonAnim);
		resetView();
		Typeface typeFace = Typeface.createFromAsset(getAssets(), "gothic.ttf");
        codeView.setTypeface(typeFace);
        timeView.setTypeface(typeFace);
        remainingView.setTypeface(typeFace);

		Log.d("Mi-TCK", "dir:"+getFilesDir());

		// Registered in onResume and unregistered in onPause, so refresh broadcasts are handled
		// only while the activity is in front.
		refreshReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshState();
			}
		};

		// Both buttons behave alike: registered users may be asked for a password, others generate
		// directly.
		generateButtonFirst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(registered)
					onGenerateRequested();
				else
					generateCode();
			}
		});
		
		generateButtonSecond.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(registered)
					onGenerateRequested();
				else
					generateCode();
			}
		});
		
		// These lists must exist before checkPermissions, which clears and fills them, and before
		// any permission result arrives.
		pendingPermissions = new ArrayList<String>();
		deniedPermissions = new ArrayList<String>();
		
		// Runtime permissions apply from Android M, the first version above LOLLIPOP_MR1.
		if(Build.VERSION.SDK_INT> Build.VERSION_CODES.LOLLIPOP_MR1) 
			checkPermissions();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public void confirmReset() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.confirmation)
		.setMessage(R.string.reset_app_msg)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The result is ignored; the toast and refreshState run either way.
				methodEight();
				invalidateOptionsMenu();
				Toast.makeText(getApplicationContext(), getString(R.string.app_reset), Toast.LENGTH_SHORT).show();
				refreshState();
			}
		})
		.setNegativeButton(R.string.cancel, null).setCancelable(true)
		.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		switch (item.getItemId()) {
			case R.id.action_about:
				showAbout();
				break;
			case R.id.action_reset_app:
				confirmReset();
				break;
			case R.id.action_sms:
				showSmsDialog();
				break;
			case R.id.action_add_password:
				showPasswordSetupDialog(0, "");
				break;
			case R.id.action_change_password:
				showPasswordDialog(1);
				break;
			case R.id.action_remove_password:
				showPasswordDialog(2);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The action string must match the one senders of the refresh broadcast use; refreshState
		// also runs here, so changes made while paused are picked up.
		IntentFilter intentFilter = new IntentFilter("android.intent.action.bririlia_refresh");
		registerReceiver(refreshReceiver, intentFilter);
		refreshState();
	}

	@Override
	protected void onPause() {
		unregisterReceiver(refreshReceiver);
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Add is enabled only when methodThree is true and methodFour false; change and remove
		// follow methodFour.
		if(methodThree() && !methodFour())
			menu.findItem(R.id.action_add_password).setEnabled(true);
		else
			menu.findItem(R.id.action_add_password).setEnabled(false);

		if(methodFour()) {
			menu.findItem(R.id.action_change_password).setEnabled(true);
			menu.findItem(R.id.action_remove_password).setEnabled(true);
		}
		else {
			menu.findItem(R.id.action_change_password).setEnabled(false);
			menu.findItem(R.id.action_remove_password).setEnabled(false);
		}

		// When methodThree is false, reset is left untouched and SMS is enabled.
		if(methodThree()) {
			menu.findItem(R.id.action_reset_app).setEnabled(true);
			menu.findItem(R.id.action_sms).setEnabled(false);
		}
		else {
			menu.findItem(R.id.action_sms).setEnabled(true);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	public void refreshState() {
		invalidateOptionsMenu();
		// Sets registered, which decides whether generating asks for a password and how long a
		// code lasts.
		if (methodThree()) {
			registered = true;
			generateButtonFirst.setBackgroundResource(R.drawable.ic_tck_purple0);
			generateButtonSecond.setBackgroundResource(R.drawable.ic_tck_purple);
		}
		else {
			registered = false;
			generateButtonFirst.setBackgroundResource(R.drawable.ic_tck_yellow0);
			generateButtonSecond.setBackgroundResource(R.drawable.ic_tck_yellow);
		}
		// Always ends on the button screen, so a code on display is hidden and its countdown
		// cancelled.
		resetView();
	}

}
