/*
 * Registers a new member in two passes of the same background task, with an emailed numeric code
 * checked in between. A tap on the register button clears codeVerified and runs RegisterUserTask,
 * which looks up the email in the members table and, if it is absent, mails a random code and
 * reports success. onPostExecute then opens the code dialog, and entering the matching code sets
 * codeVerified and runs the task again, which now inserts the row and opens HomeActivity. The
 * authCode and codeVerified fields carry state between the passes, so the dialog is only
 * meaningful after a completed send.
 */
package info.garteria.ypitapp;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import info.garteria.ypitapp.utils.NetworkUtils;

import jakarta.mail.Authenticator;
import jakarta.mail.Message;
import jakarta.mail.Multipart;
import jakarta.mail.PasswordAuthentication;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Register extends AppCompatActivity {

    final String db_username = "YOUR_DB_USERNAME";
    final String db_password = "YOUR_DB_PASSWORD";

    /**
     * Set in onCreate from NetworkUtils and read by the background task, so the task must not run
     * before onCreate has filled it.
     */
    String db_URL;

    // Email credentials
    final String mailUsername = "YOUR_MAIL_USERNAME";
    final String mailPassword = "YOUR_MAIL_PASSWORD";

    private EditText userNameEdt, editConfirm, emailEdt, passwordEdt;
    private Button registerBtn;
    /**
     * Written by sendVerificationEmail on the background thread and compared in the dialog's OK
     * handler; it holds 0 until the first send.
     */
    int authCode;
    /**
     * Chooses the task's branch: false means the next run mails a code, true means it inserts the
     * member.
     */
    boolean codeVerified;
    /**
     * Kept so the timer's onFinish can close the code dialog; it is assigned at the end of
     * showInputDialog, long before the timer can fire.
     */
    private AlertDialog codeDialog;

    /**
     * Shows a number-only entry dialog for the mailed code while a non-cancelable progress dialog
     * and a one-minute timer run behind it.
     */
    private void showInputDialog() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Enter Verification Code");
        alertDialog.setMessage("Please enter the verification code sent to your email. This window will close in 1 minute.");

        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setHint("Enter code here");
        alertDialog.setView(input);

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();

        // onFinish fires after 60000 ms and the per-second ticks do nothing; since the
        // accepted-code path dismisses the progress dialog, its still showing tells onFinish that
        // no code was accepted.
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    codeDialog.dismiss();
                    Toast.makeText(Register.this, "Time is up! Please try again.", Toast.LENGTH_LONG).show();
                }
            }
        }.start();

        alertDialog.setPositiveButton("OK", (dialog, which) -> {
            String userInput = input.getText().toString();
            if (TextUtils.isEmpty(userInput)) {
                Toast.makeText(this, "Code cannot be empty!", Toast.LENGTH_SHORT).show();
            } else {
                // Comparing as numbers ignores leading zeros: with authCode 42, typing 0042 gives
                // BigInteger 42 and matches.
                BigInteger enteredCode = new BigInteger(userInput);
                if (enteredCode.equals(BigInteger.valueOf(authCode))) {
                    // Cancelling stops the timer from closing dialogs or showing the time-up
                    // message after success.
                    timer.cancel();
                    progressDialog.dismiss();
                    // The account is created only now that the mailed code is verified
                    codeVerified = true;
                    // The task runs again with the fields as they are now; with codeVerified true
                    // it rechecks the email and inserts instead of mailing.
                    new RegisterUserTask().execute(userNameEdt.getText().toString(),
                            emailEdt.getText().toString(), passwordEdt.getText().toString());
                } else {
                    Toast.makeText(this, "Incorrect code", Toast.LENGTH_SHORT).show();
                }
            }
        });

        alertDialog.setNegativeButton("Cancel", (dialog, which) -> dialog.cancel());
        // show() returns the created dialog, which is stored for the timer's onFinish.
        codeDialog = alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        db_URL = NetworkUtils.getDatabaseUrl(this);
        Log.d("Register", "Using database URL: " + db_URL);
        // initializing our edittext and buttons
        userNameEdt = findViewById(R.id.idEdtUserName);
        emailEdt = findViewById(R.id.idEdtEmail);
        passwordEdt = findViewById(R.id.idEdtPassword);
        registerBtn = findViewById(R.id.idBtnRegister);
        editConfirm = findViewById(R.id.confirmPassword);

        // Only non-empty fields whose password and confirmation match exactly, case included,
        // start the first pass.
        registerBtn.setOnClickListener(v -> {
            String userName = userNameEdt.getText().toString();
            String password = passwordEdt.getText().toString();
            String email = emailEdt.getText().toString();
            String confirmPassword = editConfirm.getText().toString();

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(email)
                    && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(confirmPassword)) {

                if (!confirmPassword.equals(password)) {
                    Toast.makeText(this, "Passwords do not match", Toast.LENGTH_SHORT).show();
                } else {
                    // Reset so a repeated tap mails a fresh code rather than inserting with a
                    // stale verification.
                    codeVerified = false;
                    new RegisterUserTask().execute(userName, email, password);
                }
            } else {
                Toast.makeText(this, "Please fill all fields", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Runs on the task's background thread and stores a new code in authCode before building the
     * message, so any earlier code stops matching. Errors are logged and rethrown so the task
     * reports a failure.
     */
    private void sendVerificationEmail(final String toEmail) throws Exception {
        try {
            SecureRandom random = new SecureRandom();
            // nextInt(10000) yields 0 to 9999, and the code is sent without padding, so 7 is
            // mailed as 7.
            authCode = random.nextInt(10000);

            Properties prop = new Properties();
            // SMTP login with STARTTLS; the Authenticator below supplies the mail account's
            // credentials.
            prop.put("mail.smtp.auth", true);
            prop.put("mail.smtp.starttls.enable", "true");
            prop.put("mail.smtp.host", "mail.example");
            prop.put("mail.smtp.port", "25");
            prop.put("mail.smtp.ssl.checkserveridentity", true);

            Session mailSession = Session.getInstance(prop, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailUsername, mailPassword);
                }
            });

            Message message = new MimeMessage(mailSession);
            message.setFrom(new InternetAddress("noreply@mail.example"));
            message.setRecipients(
                    Message.RecipientType.TO,
                    InternetAddress.parse(toEmail)
            );
            message.setSubject("YPIT App Verification Code");

            String msg = "Your verification code is: " + authCode;
            MimeBodyPart mimeBodyPart = new MimeBodyPart();
            // The body is a single HTML part holding only the code text.
            mimeBodyPart.setContent(msg, "text/html; charset=utf-8");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(mimeBodyPart);

            message.setContent(multipart);
            Transport.send(message);
            Log.i("Register", "Verification email sent to " + toEmail);
        } catch (Exception e) {
            Log.e("Register", "Failed to send email", e);
            throw e;
        }
    }

    /**
     * Serves both passes; params are user name, email and password in that order, and the result
     * map holds one key naming the outcome for onPostExecute.
     */
    private class RegisterUserTask extends AsyncTask<String, Void, Map<String, String>> {

        @Override
        protected Map<String, String> doInBackground(String... params) {
            String userName = params[0];
            String email = params[1];
            String password = params[2];

            Map<String, String> resultMap = new HashMap<>();

            // Try-with-resources closes the connection and statements on every path, including
            // when mailing throws.
            try (Connection conn = DriverManager.getConnection(db_URL, db_username, db_password)) {
                // Use PreparedStatement for safe queries
                String checkEmailQuery = "SELECT * FROM members WHERE email=?;";
                try (PreparedStatement checkEmailStmt = conn.prepareStatement(checkEmailQuery)) {
                    checkEmailStmt.setString(1, email);
                    try (ResultSet rsUser = checkEmailStmt.executeQuery()) {
                        // An existing row for the email ends both passes here, so no insert
                        // happens if the email was taken between the passes.
                        if (rsUser.next()) {
                            resultMap.put("existingEmail", "true");
                        } else if (!codeVerified) {
                            // The code is mailed first; a failure to send it reaches the catch below
                            sendVerificationEmail(email);
                            resultMap.put("success", "true");
                        } else {
                            String insertQuery =  "INSERT INTO members (user, email, pass) VALUES (?,?,?)";
                            try (PreparedStatement insertStmt = conn.prepareStatement(insertQuery)) {
                                insertStmt.setString(1, userName);
                                insertStmt.setString(2, email);
                                insertStmt.setString(3, password);

                                insertStmt.executeUpdate();
                            }
                            resultMap.put("registered", "true");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("RegisterUserTask", "Database or mail error", e);
                // An exception leaves only this key, which onPostExecute treats as a general
                // failure.
                resultMap.put("errorMessage", e.getMessage());
            }
            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> resultMap) {
            // Keys are tested in this order; a map holding only errorMessage falls through to the
            // last branch.
            if (resultMap.containsKey("existingEmail")) {
                Toast.makeText(Register.this, "Email already exists!", Toast.LENGTH_SHORT).show();
            } else if (resultMap.containsKey("registered")) {
                Toast.makeText(Register.this, "You've successfully authenticated!", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(Register.this, HomeActivity.class);
                // The name passed on is read from the input field, not from the database.
                i.putExtra("username", userNameEdt.getText().toString());
                startActivity(i);
                finish();
            } else if (resultMap.containsKey("success")) {
                Toast.makeText(Register.this, "Verification email sent.", Toast.LENGTH_SHORT).show();
                showInputDialog();
            } else {
                Toast.makeText(Register.this, "Registration failed. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
