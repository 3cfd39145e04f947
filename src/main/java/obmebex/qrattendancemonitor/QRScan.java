/*
 * Runs a front-camera attendance screen in two stages. Camera frames first go to a barcode
 * scanner, a scanned code is looked up in the local database, and an accepted employee switches
 * the same ImageAnalysis use case to a face detector. That detector waits for a blink, or a smile
 * when enabled, before a photo is taken. Outcomes reach the UI through a main-looper Handler keyed
 * on arg1 codes held in int fields. The captured still is scaled, written to two files and shown
 * in a preview dialog whose submit returns the employee and image to the caller with RESULT_OK. In
 * user mode, once the camera is bound, the employee is also built from stored settings and sent to
 * the photo step.
 */
package obmebex.qrattendancemonitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.Image;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;
import com.google.mlkit.vision.face.FaceDetectorOptions;
import com.google.mlkit.vision.face.FaceLandmark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;

import obmebex.qrattendancemonitor.components.CustomButton;

/**
 * QR Scan
 * Only allows one employee to be processed at a time.
 * After an employee is found,
 * the greetings view and Take Photo show until an image is captured
 * or when <back> button is pressed.
 */
public class QRScan extends AppCompatActivity {

	public static final String TODO_UPDATE_USER_INFO = "update_user_info";

	/**
	 * Used both for live frames in FaceAnalyzer and for re-checking the captured still in CapCall.
	 */
	private FaceDetector detector;
	/**
	 * Closed in checkQRCode and proceedTakePhoto once an employee is accepted for the photo step.
	 */
	private BarcodeScanner scanner;
	/**
	 * A single ImageAnalysis use case carries either QRAnalyzer or FaceAnalyzer; stages change by
	 * swapping the analyzer, not by rebinding the camera.
	 */
	private ImageAnalysis image_analyzer;
	private AlertDialog log_confirm_dialog, not_allowed_dialog;
	private TextView txt_message1, txt_message2;
	private PreviewView previewView;
	private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
	private Camera camera;
	private FrameLayout frame;
	private ConstraintLayout.LayoutParams params;
	private CustomButton take_photo;
	private TextView take_photo_info;
	/**
	 * Bound together with the analyzer and preview; takePicture is called from the button or from
	 * auto-capture, and both deliver to CapCall.
	 */
	private androidx.camera.core.ImageCapture imageCapture;
	/**
	 * Shared pool from SplashScreen; every sound id played here also comes from SplashScreen.
	 */
	private SoundPool sound_effects;
	private TextView greetings_view_txt_1, greetings_view_txt_nm, greetings_view_txt_id;
	private ConstraintLayout greetings_view;
	/**
	 * Main-looper handler. Messages from checkQRCode and checkIfUserInUserMode are routed by arg1
	 * to a toast, a dialog or the photo step.
	 */
	private Handler handler;

	private TextView scan_text; // for disabling scan
	private CameraBoxOverlay cbo; // face scanner box

	/**
	 * Distinct arg1 codes for handler messages. TAKE_PHOTO is never assigned, so it keeps the int
	 * default 0; sendEmptyMessage(TAKE_PHOTO) sets only what, which leaves arg1 at 0, and that is
	 * how the TAKE_PHOTO branch matches.
	 */
	private int
			UNREGISTERED = 123123,
			NOTALLOWEDNOQRID = 321123,
			NOTALLOWEDUSERMODE = 321321,
			USERONDEVMODE = 123321,
			USERINACTIVE = 10101,
			TAKE_PHOTO;

	private QRphoDBHelper sql_db;
	/**
	 * Set by checkQRCode or checkIfUserInUserMode and read by CapCall for the file name and result
	 * bundle, so it must be non-null before any capture.
	 */
	private EmpData employee;
	private ImageView capture_preview_image;
	private TextView capture_preview_name;
	private AlertDialog capture_preview_dialog;
	private Button capture_preview_retry, capture_preview_submit;
	/**
	 * log_mode true means login and false means logout. It starts from the "log_mode" intent
	 * extra, and a scanned code's third line can change it.
	 */
	private boolean log_mode, check_blink, check_smile;
	/**
	 * Last recorded log mode from the database. The handler treats 0 as a previous login, 1 as a
	 * previous logout and -1 as no login today; last_log_str is the text shown with it.
	 */
	private int last_log;
	private String last_log_str;
	/**
	 * Each flag is read from app settings. A missing key counts as true; a present value goes
	 * through Boolean.parseBoolean, so only "true" in any letter case enables it.
	 */
	private boolean face_detect_auto_capture, allow_retry_on_auto_capture, show_preview_on_auto_capture;

	/**
	 * Builds the three dialogs, the message handler, the face detector and the barcode scanner,
	 * then binds the camera asynchronously. The user-mode check only runs after binding succeeds,
	 * so its TAKE_PHOTO message cannot reach proceedTakePhoto before image_analyzer exists.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is only set for OFFICE usage, and every findViewById call below depends on
		// it.
		if(SplashScreen.app_usage == SplashScreen.APP_USAGE.OFFICE) {
			setContentView(R.layout.activity_qr_scan);
		}
		sql_db = QRphoDBHelper.getInstance(this);

		// Blink is the required liveness gesture; smile checking is off.
		check_blink = true;
		check_smile = false;

		sound_effects = SplashScreen.sound_effects;
		// Dialogs are built around custom views so that txt_message1 can be filled with styled
		// text just before each show.
		View custom_dialog_view = getLayoutInflater().inflate(R.layout.activity_log_confirm_dialog, null);
		txt_message1 = custom_dialog_view.findViewById(R.id.txt_message1);
		txt_message2 = custom_dialog_view.findViewById(R.id.txt_message2);
		log_confirm_dialog = new AlertDialog.Builder(this).setView(custom_dialog_view).create();
		log_confirm_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
		// Not Allowed Dialog
		custom_dialog_view = getLayoutInflater().inflate(R.layout.activity_log_not_allowed, null);
		not_allowed_dialog = new AlertDialog.Builder(this).setView(custom_dialog_view).create();
		not_allowed_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));

		//Get mode in effect
		log_mode = getIntent().getBooleanExtra("log_mode", false);

		// Camera view size from dimens
		float w_res = getResources().getDimensionPixelSize(R.dimen.take_photo_cam_width);
		float h_res = getResources().getDimensionPixelSize(R.dimen.take_photo_cam_height);
		View capture_preview_container = getLayoutInflater().inflate(R.layout.activity_photo_capture_preview, null);
		capture_preview_container.setBackgroundColor(Color.TRANSPARENT);
		capture_preview_image = capture_preview_container.findViewById(R.id.capture_preview_image);
		capture_preview_name = capture_preview_container.findViewById(R.id.capture_preview_name);
		capture_preview_dialog = new AlertDialog.Builder(this).setView(capture_preview_container).create();
		// Not cancelable and not closed by outside touches, so the dialog only closes through the
		// retry or submit listeners set in CapCall.
		capture_preview_dialog.setCancelable(false);
		capture_preview_dialog.setCanceledOnTouchOutside(false);
		capture_preview_dialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background_no_padding));
		capture_preview_retry = capture_preview_container.findViewById(R.id.capture_preview_retry);
		capture_preview_submit = capture_preview_container.findViewById(R.id.capture_preview_submit);
		params = new ConstraintLayout.LayoutParams(Math.round(w_res), Math.round(h_res));

		// Prepare Handler
		handler = new Handler(getMainLooper()){
			// One toast instance serves every branch, and each toast branch is skipped while it is
			// still showing, so a code seen in many consecutive frames does not stack messages or
			// replay sounds.
			final CustomToast my_toast = CustomToast.notifyApp(QRScan.this);
			@Override
			public void handleMessage(@NonNull Message msg) {
				// Branches compare arg1 only and ignore msg.what, so senders must put their code
				// in arg1.
				if(msg.arg1 == UNREGISTERED){
					if(!my_toast.isShowing()) {
						sound_effects.play(SplashScreen.not_registered_sound, 1f, 1f, 1, 0, 1f);
						my_toast.showMessage(msg.obj+"", Toast.LENGTH_LONG);
					}
				} else if(msg.arg1 == NOTALLOWEDNOQRID){
					if(!my_toast.isShowing()) {
						Log.e("QRScan", "NOTALLOWEDNOQRID");
						my_toast.showMessage(msg.obj+"", Toast.LENGTH_LONG);
					}
				} else if(msg.arg1 == USERONDEVMODE){
					// Shows a fixed dialog; msg.obj is not used in this branch.
					if(!not_allowed_dialog.isShowing()) {
						sound_effects.play(SplashScreen.not_allowed_sound, 1f, 1f, 1, 0, 1f);
						not_allowed_dialog.show();
					}
				} else if(msg.arg1 == NOTALLOWEDUSERMODE){
					if(!my_toast.isShowing()) {
						sound_effects.play(SplashScreen.not_allowed_um_sound, 1f, 1f, 1, 0, 1f);
						my_toast.showMessage(msg.obj+"", Toast.LENGTH_LONG);
					}
				} else if(msg.arg1 == USERINACTIVE){
					if(!my_toast.isShowing()) {
						sound_effects.play(SplashScreen.inactive_status, 1f, 1f, 1, 0, 1f);
						my_toast.showMessage(msg.obj+"", Toast.LENGTH_LONG);
					}
				} else if(msg.arg1 == TAKE_PHOTO){
					// True when the last record already matches the requested action: log_mode
					// true with last_log 0, or log_mode false with last_log 1. For example, a
					// login request with last_log 0 shows "You have a previous login - " followed
					// by last_log_str.
					boolean cons_log = (log_mode && last_log == 0) || (!log_mode && last_log == 1);
					if(cons_log){
						if(!log_confirm_dialog.isShowing()) {
							sound_effects.play(last_log == 0 ? SplashScreen.oops_login : SplashScreen.oops_logout, 1f, 1f, 1, 0, 1f);
							String word = last_log == 0? "login":"logout";
							SpannableStringBuilder str = new SpannableStringBuilder("You have a previous ");
							// Each span starts at the new length minus the appended word's length,
							// so only "login" or "logout" is bold and red.
							str.append(word).setSpan(new StyleSpan(Typeface.BOLD), str.length() - word.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qrpho_red)), str.length() - word.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							// The span range comes from last_log_str.length(), so last_log_str
							// must be non-null in this branch.
							str.append(" - ").append(last_log_str).setSpan(new StyleSpan(Typeface.BOLD), str.length() - last_log_str.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qrpho_red)), str.length() - last_log_str.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
							txt_message1.setText(str);
							log_confirm_dialog.show();
						}
					} else {
						// no login recorded yet, therefore cannot log out
						if(!log_mode && last_log == -1){
							// The same dialog and txt_message1 serve both warnings, and the
							// isShowing check keeps repeated messages from replaying the sound.
							if(!log_confirm_dialog.isShowing()) {
								sound_effects.play(SplashScreen.oops_no_login, 1f, 1f, 1, 0, 1f);
								String word = "Login";
								SpannableStringBuilder str = new SpannableStringBuilder("You have no existing ");
								str.append(word).setSpan(new StyleSpan(Typeface.BOLD), str.length() - word.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								str.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.qrpho_red)), str.length() - word.length(), str.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
								str.append(" data on this device today.");
								txt_message1.setText(str);
								log_confirm_dialog.show();
							}
						} else {
							// TAKE PHOTO
							proceedTakePhoto();
						}
					}
				}
			}
		};

		// Accurate mode with all landmarks and classifications provides the eye-open and smiling
		// probabilities that FaceAnalyzer needs. Min face size 0.65 ignores faces narrower than
		// 65% of the image width, so the person must fill most of the frame.
		FaceDetectorOptions fd_options = new FaceDetectorOptions.Builder()
				.setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_ACCURATE)
				.setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_ALL)
				.setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL)
				.setMinFaceSize(0.65f)
				.build();
		detector = FaceDetection.getClient(fd_options);

		// Only these four 2D formats are decoded; codes in any other format produce no result.
		BarcodeScannerOptions options = new BarcodeScannerOptions.Builder()
				.setBarcodeFormats(
						Barcode.FORMAT_QR_CODE,
						Barcode.FORMAT_AZTEC,
						Barcode.FORMAT_DATA_MATRIX,
						Barcode.FORMAT_PDF417)
				.build();

		scanner = BarcodeScanning.getClient(options);
		previewView = findViewById(R.id.take_photo_preview);
		cbo = findViewById(R.id.camera_box_overlay);

		// Loaded once; read by the camera callback for user mode and below for the auto-capture
		// flags.
		final HashMap<String, String> settings = sql_db.loadAppSettings();

		cameraProviderFuture = ProcessCameraProvider.getInstance(this);

		// Runs on the main executor once the provider is ready, so the views and the handler can
		// be used directly.
		cameraProviderFuture.addListener(new Runnable() {
			@Override
			public void run() {
				try {
					ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
					Preview preview = new Preview.Builder().build();
					preview.setSurfaceProvider(previewView.getSurfaceProvider());
					// If no front camera matches, bindToLifecycle throws IllegalArgumentException,
					// which is logged, and the user-mode check does not run.
					CameraSelector cameraSelector = new CameraSelector.Builder().requireLensFacing(CameraSelector.LENS_FACING_FRONT).build();
					// KEEP_ONLY_LATEST drops frames that arrive while one is being analyzed, and
					// no new frame is delivered until the current ImageProxy is closed, which is
					// why each analyzer closes it in onComplete.
					image_analyzer = new ImageAnalysis.Builder()
							.setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
							.setTargetResolution(new Size(640, 480))
							.build();
					image_analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), new QRAnalyzer());
					imageCapture = new androidx.camera.core.ImageCapture.Builder()
							.setTargetRotation(getWindowManager().getDefaultDisplay().getRotation())
							.build();
					// Binding to this activity's lifecycle lets CameraX stop the use cases when
					// the activity stops.
					camera = cameraProvider.bindToLifecycle(QRScan.this, cameraSelector, imageCapture, image_analyzer, preview);
					// Success, implicitly, begin to implement mode business logic
					checkIfUserInUserMode(settings);
				} catch (IllegalArgumentException | ExecutionException | InterruptedException e) {
					ErrorLogger.writeToErrorLog("StartCamera: "+e.toString());
				}
			}
		}, ContextCompat.getMainExecutor(this));

		frame = findViewById(R.id.take_photo_frame);
		scan_text = findViewById(R.id.scan_text);

		take_photo_info = findViewById(R.id.take_photo_info);
		take_photo_info.setVisibility(View.INVISIBLE);
		take_photo = findViewById(R.id.take_photo_button);
		take_photo.setVisibility(View.INVISIBLE);
		if(log_mode){
			take_photo.setLogStateLogin();
		} else {
			take_photo.setLogStateLogout();
		}
		// The button is disabled before capture so that repeated taps cannot queue extra captures;
		// only FaceAnalyzer re-enables it, and only when auto-capture is off.
		take_photo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				take_photo.setEnabled(false);
				take_photo.setText("Please wait...");
				imageCapture.takePicture(Executors.newSingleThreadExecutor(), new CapCall());
			}
		});

		greetings_view = findViewById(R.id.greetings_view);
		greetings_view_txt_1 = findViewById(R.id.greetings_view_txt_1);
		greetings_view_txt_nm = findViewById(R.id.greetings_view_emp_nm);
		greetings_view_txt_id = findViewById(R.id.greetings_view_emp_id);
		String fdac = settings.get("face_detect_auto_capture");
		face_detect_auto_capture = fdac == null || Boolean.parseBoolean(fdac);
		String aroc = settings.get("allow_retry_on_auto_capture");
		allow_retry_on_auto_capture = aroc == null || Boolean.parseBoolean(aroc);
		String spoc = settings.get("show_preview_on_auto_capture");
		show_preview_on_auto_capture = spoc == null || Boolean.parseBoolean(spoc);

		// Create a callback to the onBackPressed event.
		OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
			@Override
			public void handleOnBackPressed() {
				// Handle the back button event
				setResult(RESULT_CANCELED);     //send RESULT_CANCELED on BACK (RESULT_CODE: 0)
				finish();                       //Go back to main activity
			}
		};
		getOnBackPressedDispatcher().addCallback(this, callback);
	}

	/**
	 * Acts only when MainActivity.OP_MODE is "user_mode"; otherwise it returns and the flow relies
	 * on scanned codes. It builds the employee from stored op_mode settings, then finishes with a
	 * user-info request when getE_id is null, shows a blocking warning when logging is not
	 * allowed, or sets the log state and greeting and sends TAKE_PHOTO.
	 */
	private void checkIfUserInUserMode(HashMap<String, String> settings) {
		if(MainActivity.OP_MODE != null && MainActivity.OP_MODE.equals("user_mode")){
			employee = new EmpData( "0",
									settings.get("op_mode_id"),
									settings.get("op_mode_name"),
									"","","", "", "",
									settings.get("qr_entry_id"), 1 );
			Log.e("EMP INFO", employee.getE_id()==null?"NULL":"");
			if(employee.getE_id() == null){
				// IF E_ID IS NULL, defaults to not allowed (scan not specific to the right user mode register id)
				Message m = Message.obtain();
				m.obj = employee.getName().toUpperCase() + "'s QR ID not found. Please wait while the app updates user info.";
				m.arg1 = NOTALLOWEDNOQRID;
				handler.sendMessage(m);
				// Ask main activity to update user info
				Intent intent = new Intent();
				intent.putExtra("todo", TODO_UPDATE_USER_INFO);
				setResult(RESULT_CANCELED, intent);
				finish();
			} else {
				// Supplies the allowed flag, the last log mode and the last log text used by the
				// handler's consistency checks.
				QRphoDBHelper.EmpLogInfo inf = sql_db.getLogInfoByEmp(employee);
				if(!inf.isAllowed()){
					AlertDialog d = new AlertDialog
											.Builder(this)
											.setTitle("Warning")
											.setMessage("You are not allowed to Login/Logout in User Mode!")
											.setPositiveButton("BACK", (dialogInterface, i) -> {
												dialogInterface.dismiss();
												setResult(RESULT_CANCELED);     //send RESULT_CANCELED on BACK (RESULT_CODE: 0)
												finish();                       //Go back to main activity
											})
											.create();
					// Not cancelable, so BACK is the only way out, and it finishes with
					// RESULT_CANCELED.
					d.setCancelable(false);
					d.setCanceledOnTouchOutside(false);
					d.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.dialog_background));
					d.show();
				} else {
					// set the last log mode for usage in mode safety matching
					last_log = inf.getLogMode();
					last_log_str = inf.getLastLog();

					// Display attractive Greeting message
					String greetings = "";
					// A ParseException leaves the greeting blank instead of stopping the flow.
					try {
						greetings = MainActivity.getGreeting(log_mode);
					} catch(ParseException ignored){}
					greetings_view_txt_1.setText(greetings);
					greetings_view_txt_nm.setText(employee.getName());
					greetings_view_txt_id.setText("ID No. " + employee.getId());

					Log.e("QRScan", "Take Photo");
					// Routed through the handler so the log-mode consistency checks run before the
					// photo step.
					handler.sendEmptyMessage(TAKE_PHOTO);
				}
			}
		}
	}

	private void checkQRCode(final Barcode qr) {
		String[] lines = qr.getDisplayValue().split("\n");
		String staff = lines[0].toLowerCase().trim();
		QRphoDBHelper.EmpLogInfo inf;
		// optional third line overrides the log mode
		if(lines.length > 2) {
			// Any other third-line value keeps the current log_mode, and an override stays in
			// effect for later scans because log_mode is a field.
			log_mode = lines[2].equals("login") ? true : lines[2].equals("logout") ? false : log_mode;
		}
		if(lines.length > 1){
			inf = sql_db.getEmpLogInfo(staff, lines[1]);
		}
		else
			inf = sql_db.getEmpLogInfo(staff);
		// These fields are overwritten by every scanned code, including one that is then rejected.
		employee = inf.getEmp();
		last_log = inf.getLogMode();
		last_log_str = inf.getLastLog();

		// A null employee from the lookup means the staff key is unknown; the message shows it
		// upper-cased.
		if(employee == null) {
			Message m = Message.obtain();
			m.obj = "Cannot " + (log_mode ? "Login" : "Logout") + " " + staff.toUpperCase() + ". Not yet registered!";
			m.arg1 = UNREGISTERED;
			handler.sendMessage(m);
			return;
		}

		String greetings = "";
		// An e_stat of 0 is treated as inactive.
		if(employee.getE_stat() == 0) {
			Message m = Message.obtain();
			m.obj = "Your status is set to Inactive. Contact your HR Admin for details.";
			m.arg1 = USERINACTIVE;
			handler.sendMessage(m);
			return;
		} else if(!inf.isAllowedUserLog()){
			Message m = Message.obtain();
			m.obj = "You are assigned to login/logout to a specific device. For questions, contact your HR Admin.";
			m.arg1 = USERONDEVMODE;
			handler.sendMessage(m);
			return;
		} else if(employee.getAbsenceNote() != null){
			// This message goes to MainActivity.handler using what, not to this activity's handler
			// using arg1.
			Message m = Message.obtain();
			m.obj = "You have an active absence note, you cannot Log In!";
			m.what = MainActivity.TOAST_ERROR_NOTIFY;
			MainActivity.handler.sendMessage(m);
			return;
		}

		// Display attractive Greeting message
		try {
			greetings = MainActivity.getGreeting(log_mode);
		} catch(ParseException ignored){}
		greetings_view_txt_1.setText(greetings);

		greetings_view_txt_nm.setText(employee.getName());
		greetings_view_txt_id.setText("ID No. " + employee.getId());
		boolean photo_capture = true;	// photo capture is always on
		if (photo_capture) {
			// Show Take Photo screen
			scanner.close();
			// Routed through the handler so the log-mode consistency checks run before
			// proceedTakePhoto.
			handler.sendEmptyMessage(TAKE_PHOTO);
		} else {
			Bundle b = new Bundle();
			b.putParcelable("employee", employee);
			b.putString("image_path", "");
			Intent intent = new Intent();
			intent.putExtras(b);
			setResult(RESULT_OK, intent);
			finish(); //back to main
		}
	}

	/**
	 * Switches from scanning to face capture. It closes the scanner, replaces the analyzer with a
	 * new FaceAnalyzer, plays the hello or goodbye sound, resizes the camera frame, and shows the
	 * overlay, the button and the greeting. A SecurityException raised anywhere in this sequence
	 * is logged and the remaining steps are skipped.
	 */
	private void proceedTakePhoto(){
		scanner.close();    //STOP QR SCANNING
		// Change UI to accommodate face detection
		//WRAP IN TRY CATCH FOR SECURITY EXCEPTION!
		try {
			cbo.setVisibility(View.VISIBLE);
			take_photo_info.setVisibility(View.VISIBLE);
			// Stop QR scan; start Face Analyzer
			image_analyzer.clearAnalyzer();
			image_analyzer.setTargetRotation(Surface.ROTATION_0);
			// Each FaceAnalyzer starts with its blink, smile and movement flags false, so every
			// entry here restarts the liveness checks.
			image_analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), new FaceAnalyzer());
			sound_effects.play(log_mode ? SplashScreen.hello_sound : SplashScreen.goodbye_sound, 1f, 1f, 1, 0, 1f);
			// Resize camera view
			boolean landscape = MainActivity.isLandscape(getApplicationContext());
			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			// The frame becomes a square whose side is the display height in landscape or the
			// width otherwise, reduced by 50% or 45%. For example, a portrait width of 1080 gives
			// 1080 - 486 = 594 px per side.
			int display_side = landscape ? displayMetrics.heightPixels : displayMetrics.widthPixels;
			float
					w_res = display_side - display_side * (landscape ? 0.50f : 0.45f),
					h_res = display_side - display_side * (landscape ? 0.50f : 0.45f);

			((ConstraintLayout.LayoutParams) frame.getLayoutParams()).width = Math.round(w_res);
			((ConstraintLayout.LayoutParams) frame.getLayoutParams()).height = Math.round(h_res);
			((ConstraintLayout.LayoutParams) frame.getLayoutParams()).matchConstraintPercentWidth = 0.6f;
			((ConstraintLayout.LayoutParams) frame.getLayoutParams()).matchConstraintPercentHeight = 0.6f;

			take_photo.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
			take_photo.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;

			scan_text.setVisibility(View.GONE);
			take_photo.setVisibility(View.VISIBLE);
			greetings_view_txt_nm.setVisibility(View.VISIBLE);
			greetings_view_txt_id.setVisibility(View.VISIBLE);
			greetings_view.setVisibility(View.VISIBLE);
			// Delay playing this a moment after login sound
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					sound_effects.play(SplashScreen.take_photo_sound, 1f, 1f, 1, 0, 1f);
				}
			}, 900);
		} catch(SecurityException e){
			ErrorLogger.writeToErrorLog("TakePhoto: "+e.toString());
		}
	}

	/**
	 * Takes a View, the signature Android uses for layout onClick handlers, and continues to the
	 * photo step despite the log-mode warning.
	 */
	public void positiveAction(View view) {
		log_confirm_dialog.dismiss();
		//CONTINUE TO TAKE PHOTO
		proceedTakePhoto();
	}

	/**
	 * Leaves without a photo and without an intent, the same result as back.
	 */
	public void negativeAction(View view) {
		setResult(RESULT_CANCELED);     //send RESULT_CANCELED on BACK (RESULT_CODE: 0)
		finish();                       //Go back to main activity
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		setResult(RESULT_CANCELED);     //send RESULT_CANCELED on BACK (RESULT_CODE: 0)
	}

	/**
	 * Runs on its own analysis thread. ML Kit task listeners added without an executor run on the
	 * main thread, so checkQRCode and its UI updates happen there. Only the first barcode in each
	 * frame is checked, and a code held in view triggers checkQRCode again on every frame it is
	 * decoded in.
	 */
	public class QRAnalyzer implements ImageAnalysis.Analyzer {
		@Override
		public void analyze(@NonNull ImageProxy imageProxy) {
			@SuppressLint("UnsafeExperimentalUsageError")
			Image mediaImage = imageProxy.getImage();
			if(mediaImage != null) {
				// Passing the frame's rotation lets the scanner read the image upright whatever
				// the sensor orientation.
				InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
				scanner.process(image)
						.addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
							@Override
							public void onSuccess(List<Barcode> barcodes) {
								if(barcodes.size() > 0) {
									Barcode barcode = barcodes.get(0);  //GRAB ONLY THE FIRST BARCODE
									checkQRCode(barcode);
								}
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
							}
						})
						.addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
							@Override
							public void onComplete(@NonNull Task<List<Barcode>> task) {
								imageProxy.close();
							}
						});
			}
		}
	}

	/**
	 * Liveness gate applied to each camera frame. It tracks movement of the face center, a blink
	 * (both eye-open probabilities below 0.05 in one frame) and, when check_smile is set, a smile
	 * above 0.9. Once the gate passes it either captures automatically or enables the button. All
	 * of this state lives in the instance, so installing a new FaceAnalyzer restarts every check.
	 */
	public class FaceAnalyzer implements ImageAnalysis.Analyzer {

		/**
		 * Distance in pixels between face centers in consecutive frames that counts as movement.
		 * For example, a shift of (6, 8) is exactly 10 and sets has_movements.
		 */
		private double MOTION_THRESHOLD = 10d;
		private PointF prev_point = null;
		private boolean has_blinked = false,
						has_smiled = false,
						has_face_in_position = true,
						has_movements = false,
						capture_success = false;

		private boolean has_face_movements = false;

		private int _checklist = 1;

		private int blink_count = 0;

		public void resetCapture(){
			// reset everything
			has_movements = false;
			if(check_smile)	has_smiled = false;
			if(check_blink)	has_blinked = false;
		}

		/**
		 * Euclidean distance between the two points.
		 */
		private double distanceBetweenPoints(PointF a, PointF b){
			return Math.sqrt(Math.pow(a.x - b.x, 2) + Math.pow(a.y - b.y, 2));
		}

		/**
		 * Builds a centered rect covering 70% of the width and 90% of the height. For 640x480 the
		 * size is 448x432, left is 96 and top is 24, giving Rect(96, 24, 544, 456).
		 */
		private Rect getImageRect(InputImage image){
			int
					width = image.getWidth(),
					height = image.getHeight(),
					rect_width = width - (int)Math.round(width * 0.30),
					rect_height = height - (int)Math.round(height * 0.10),
					_left = (width - rect_width)/2,
					_top = (height - rect_height)/2,
					_right = _left + rect_width,
					_bottom = _top + rect_height;
			return new Rect(_left, _top, _right, _bottom);
		}

		/**
		 * Check if all landmarks (left eye, right eye, nose base,
		 * mouth left, mouth right) are within the frame.
		 *
		 * @param image_bounds bounds the landmarks must lie in
		 * @param face detected face
		 *
		 * @return index that lacks in bounds, 0 if all are in bounds
		 */
		private int landmarksAreInBounds (RectF image_bounds, Face face) {
			// Landmarks are checked in a fixed order, and the first missing or outside one decides
			// the result: 1 for the left eye, 2 for the right eye, 3 for the nose base or either
			// mouth corner.
			FaceLandmark
					le = face.getLandmark(FaceLandmark.LEFT_EYE),
					re = face.getLandmark(FaceLandmark.RIGHT_EYE),
					nb = face.getLandmark(FaceLandmark.NOSE_BASE),
					ml = face.getLandmark(FaceLandmark.MOUTH_LEFT),
					mr = face.getLandmark(FaceLandmark.MOUTH_RIGHT);

			if (le != null) {
				PointF pos = le.getPosition();
				if (!image_bounds.contains(pos.x, pos.y)) return 1;
				if (re != null) {
					pos = re.getPosition();
					if (!image_bounds.contains(pos.x, pos.y)) return 2;
					if (nb != null) {
						pos = nb.getPosition();
						if (!image_bounds.contains(pos.x, pos.y)) return 3;
						if (ml != null) {
							pos = ml.getPosition();
							if (!image_bounds.contains(pos.x, pos.y)) return 3;
							if (mr != null) {
								pos = mr.getPosition();
								if (!image_bounds.contains(pos.x, pos.y)) return 3;
							} else {
								return 3;
							}
						} else {
							return 3;
						}
					} else {
						return 3;
					}
				} else {
					return 2;
				}
			} else {
				return 1;
			}
			return 0;
		}

		@Override
		public void analyze(@NonNull ImageProxy imageProxy) {
			@SuppressLint("UnsafeExperimentalUsageError")
			Image mediaImage = imageProxy.getImage();
			if (mediaImage != null) {
				// The frame's rotation is passed so that landmark and probability results match an
				// upright face.
				InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());
				getImageRect(image);
				detector.process(image)
						.addOnSuccessListener(new OnSuccessListener<List<Face>>() {
							@Override
							public void onSuccess(List<Face> faces) {
								//ON A PERSON BASIS
								if(faces.isEmpty()) {
									// With no face in view the button is disabled and the prompt
									// says so.
									take_photo.setEnabled(false);
									take_photo_info.setText("No Face detected...");
									take_photo_info.setVisibility(View.VISIBLE);
									Log.e("Face Detection", "No face detected");

								} else {
									//Prioritize detection info
									if(!has_blinked) {
										//blink first
										take_photo_info.setText("Please blink...");
									} else if(check_smile && !has_smiled){
										//then, if smile is checked, smile
										take_photo_info.setText("Please smile...");
									} else if(!has_face_in_position){
										take_photo_info.setText("Position your face inside the circle");
									}
								}

								// Every detected face updates the same shared flags, so a blink by
								// any face in view counts. The prompts above use flags left by
								// earlier frames, because this frame's checks run afterwards.
								for (Face face : faces) {
									// Get bounding box
									Rect bounds = face.getBoundingBox();

									// Check if face is in position
									has_face_in_position = true;
									// prev_point is replaced on every frame until movement is
									// first seen; after that, centers are no longer tracked.
									if(!has_movements){
										if(prev_point == null){
											// init prev point
											prev_point = new PointF(bounds.exactCenterX(), bounds.exactCenterY());
										} else {
											PointF np = new PointF(bounds.exactCenterX(), bounds.exactCenterY());
											double distance = distanceBetweenPoints(prev_point, np);
											prev_point = np;
											has_movements = distance >= MOTION_THRESHOLD;
										}
									}

									// Set Smiling Probability
									if(check_smile && !has_smiled){
										// A missing smiling probability counts as 0, so a smile is
										// never inferred without data.
										float smileProb = 0;
										if (face.getSmilingProbability() != null)
											smileProb = face.getSmilingProbability();
										has_smiled = smileProb > 0.9;
									}
									// Set Eye open Probability
									if(!has_blinked) {
										// Missing eye probabilities default to 1.0, meaning open,
										// so a face without eye classification never counts as a
										// blink.
										float rightEyeOpenProb = 1.0f, leftEyeOpenProb = 1.0f;
										if (face.getRightEyeOpenProbability() != null)
											rightEyeOpenProb = face.getRightEyeOpenProbability();
										if (face.getLeftEyeOpenProbability() != null)
											leftEyeOpenProb = face.getLeftEyeOpenProbability();
										// Both eyes must read below 0.05 in the same frame, and
										// once set the flag stays true for this analyzer.
										if (leftEyeOpenProb < 0.05 && rightEyeOpenProb < 0.05)
											has_blinked = true;
									}

									// With check_smile false, and has_face_in_position set true
									// just above, this gate reduces to whether a blink has been
									// seen.
									if(!has_face_in_position || !(has_blinked || (check_smile && has_smiled))){
										take_photo.setEnabled(false);
										take_photo_info.setVisibility(View.VISIBLE);
									} else {
										take_photo_info.setText("");
										take_photo_info.setVisibility(View.INVISIBLE);
										//Automatic Pre-processing
										if(face_detect_auto_capture){
											// Capture image immediately
											image_analyzer.clearAnalyzer();
											imageCapture.takePicture(Executors.newSingleThreadExecutor(), new CapCall());
										} else {
											// Manual mode enables the button; its click handler
											// disables it again before capturing.
											take_photo.setEnabled(true);
										}
									}

								}
							}
						})
						.addOnFailureListener(new OnFailureListener() {
							@Override
							public void onFailure(@NonNull Exception e) {
							}
						})
						.addOnCompleteListener(new OnCompleteListener<List<Face>>() {
							@Override
							public void onComplete(@NonNull Task<List<Face>> task) {
								// Closing in onComplete releases the frame whether detection
								// succeeded or failed, which lets the next frame arrive.
								imageProxy.close();
							}
						});
			}

		}
	}

    /**
     * Handles a captured still on its own executor. It names the file from the current time plus
     * the employee name and e_id, decodes the image, rotates it for one device brand, scales it to
     * 175x175, and writes the same JPEG bytes to the app picture directory and the files dir. It
     * then checks the still for a face: with a face the preview dialog offers submit, which
     * returns RESULT_OK with a bundle, or retry; without one, face analysis restarts.
     */
    public class CapCall extends androidx.camera.core.ImageCapture.OnImageCapturedCallback {
		@Override
		public void onCaptureSuccess(ImageProxy proxy) {
			// The time prefix comes from TimeKeeper in yyyy_MM_dd_HH_mm_ss form; appending the
			// employee name and e_id keeps two employees capturing in the same second from sharing
			// a name.
			StringBuilder sbd = new StringBuilder(new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(TimeKeeper.getTime()));
			sbd.append(employee.getName()).append(employee.getE_id());
			//To avoid duplicate issues, names must contain employee id number
			final String
					fname = MainActivity.obfuscate(sbd.toString().getBytes());
			// fname is the result of MainActivity's helper applied to those bytes, and it names
			// the file in both directories.
			final File image = new File(QRphoDataSync.APP_PIC_DIR.getPath(), fname);
			try {
				sound_effects.play(SplashScreen.success_sound, 1f, 1f, 1, 0, 1f);
				// Write public copy to the app picture directory and a private copy to files dir
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				FileOutputStream out = new FileOutputStream(image);
				FileOutputStream out2 = new FileOutputStream(new File(getApplicationContext().getFilesDir(), fname));
				// Only plane 0 is decoded, which suits ImageCapture's default JPEG output, a
				// single compressed plane.
				Bitmap bitmap = imageProxyToBitmap(proxy);
				// The face check uses the bitmap as decoded, before any rotation below, together
				// with the proxy's rotation degrees.
				InputImage inputImage = InputImage.fromBitmap(bitmap, proxy.getImageInfo().getRotationDegrees());
				// ROTATION COMPENSATION
				String brand = android.os.Build.BRAND.toLowerCase();
				// This extra rotation applies to one brand only: ROTATION_0 gives -90, ROTATION_90
				// gives 0 and ROTATION_270 gives 180 degrees.
				if (brand.contains("samsung")) {
					// SPECIAL CASE : SAMSUNG;
					//  the captured image is rotated by the display rotation minus 90 degrees
					int degree = 0;
					switch (getWindowManager().getDefaultDisplay().getRotation()) {
						case Surface.ROTATION_0:
							degree = 0;
							break;
						case Surface.ROTATION_90:
							degree = 90;
							break;
						case Surface.ROTATION_270:
							degree = 270;
							break;
					}
					degree -= 90;
					Matrix matrix = new Matrix();
					matrix.postRotate(degree);
					bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				}
				// Both files and the bundle hold the 175x175 copy, while the preview dialog shows
				// the full-size, possibly rotated bitmap.
				Bitmap scaled_bitmap = Bitmap.createScaledBitmap(bitmap, 175, 175, true);
				scaled_bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
				// The same compressed bytes go to both files, so the two copies are identical.
				out2.write(baos.toByteArray());
				out2.flush();
				out2.close();

				out.write(baos.toByteArray());
				out.flush();
				out.close();
				image.setReadable(true, false); // External copy is always readable.
				final Bundle b = new Bundle();
				b.putParcelable("employee", employee);
				b.putString("image_path", image.getPath());
				b.putParcelable("image_data", scaled_bitmap);
				b.putBoolean("log_mode", log_mode);
				// "cc" holds the public file's length as decimal text bytes; a 12345-byte file
				// gives the bytes of "12345".
				b.putByteArray("cc", ("" + image.length()).getBytes());
				// Prepare the preview dialog
				capture_preview_image.setImageBitmap(bitmap);
				capture_preview_name.setText(employee.getName());
				// Retry installs a new FaceAnalyzer, so blink and smile must be shown again before
				// the next capture.
				capture_preview_retry.setOnClickListener(v -> {
					image_analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), new FaceAnalyzer());
					capture_preview_dialog.dismiss();
				});
				// Submit is the only path that returns RESULT_OK, carrying the employee, the image
				// path, the scaled bitmap, log_mode and "cc".
				capture_preview_submit.setOnClickListener(v -> {
					capture_preview_dialog.dismiss();
					Intent intent = new Intent();
					intent.putExtras(b);
					setResult(RESULT_OK, intent);
					finish(); //back to main
				});
				// The listener runs on the main thread, where the dialog is shown. With no face in
				// the still, the photo files stay written and analysis restarts.
				detector.process(inputImage).addOnSuccessListener(new OnSuccessListener<List<Face>>() {
					@Override
					public void onSuccess(List<Face> faces) {
						if (!faces.isEmpty()) {
							Log.e("PhotoCapture:", "Face Detected");
							capture_preview_dialog.show();
						} else {
							// No face in the captured image; restart face analysis
							Log.e("PhotoCapture:", "No Face Detected");
							image_analyzer.setAnalyzer(Executors.newSingleThreadExecutor(), new FaceAnalyzer());
						}
					}
				});
			} catch (Exception e) {
				Message m = Message.obtain();
				m.obj = "An Error occurred, check Error Log for info...";
				m.what = MainActivity.TOAST_ERROR_NOTIFY;
				MainActivity.handler.sendMessage(m);
				ErrorLogger.writeToErrorLog("PhotoCapture: "+e.toString());
			} finally {
				proxy.close();
			}
		}

		@Override
		public void onError(ImageCaptureException exception) {
			try {
				sound_effects.play(SplashScreen.fail_sound, 1f, 1f, 1, 0, 1f);
			} catch (Exception e){
				ErrorLogger.writeToErrorLog("PhotoCapture: "+e.toString());
			}
		}
	}

	/**
	 * Copies the remaining bytes of plane 0 and decodes them with BitmapFactory, which suits JPEG
	 * captures; decodeByteArray returns null for bytes it cannot decode.
	 */
	public static Bitmap imageProxyToBitmap(ImageProxy image) {
		ImageProxy.PlaneProxy planeProxy = image.getPlanes()[0];
		ByteBuffer buffer = planeProxy.getBuffer();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}
}
