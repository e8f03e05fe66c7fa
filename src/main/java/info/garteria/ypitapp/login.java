/*
 * Signs a member in against the members table and remembers the user name in SharedPreferences.
 * onCreate first looks for a stored name and, if one exists, goes straight to MainActivity;
 * otherwise the login button runs LoginUserTask, which looks for a row matching both name and
 * password. On a match onPostExecute stores the name, clears any stored password and opens
 * MainActivity, while the sign-up button opens Register.
 */
package info.garteria.ypitapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import info.garteria.ypitapp.utils.NetworkUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

public class login extends AppCompatActivity {
    private EditText editUsername, editPassword;
    /**
     * Written in the background task and read in onPostExecute, which runs after the task
     * completes.
     */
    private String loggedInUser;
    String savedUsername, savedPassword;
    public static final String SHARED_PREFS = "SHARED_PREFS";
    public static final String USERNAME_KEY = "USERNAME_KEY";
    public static final String PASSWORD_KEY = "PASSWORD_KEY";

    SharedPreferences sharedpreferences;

    final String db_username = "YOUR_DB_USERNAME";
    final String db_password = "YOUR_DB_PASSWORD";
    String db_URL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        db_URL = NetworkUtils.getDatabaseUrl(this);
        Log.d("Login", "Using database URL: " + db_URL);

        editUsername = findViewById(R.id.idEdtUserName);
        editPassword = findViewById(R.id.idEdtPassword);
        Button logIn = findViewById(R.id.idBtnLogin);
        Button signUp = findViewById(R.id.idBtnSignUp);

        // Only the stored user name decides whether the form is skipped; the stored password is
        // read but not used for that choice.
        sharedpreferences = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        savedUsername = sharedpreferences.getString(USERNAME_KEY, null);
        savedPassword = sharedpreferences.getString(PASSWORD_KEY, null);

        // finish() closes this screen, yet onCreate still goes on to set the listeners below
        // before returning.
        if (savedUsername != null) {
            Intent i = new Intent(login.this, MainActivity.class);
            i.putExtra("username", savedUsername);
            startActivity(i);
            finish();
        }

        signUp.setOnClickListener(v -> {
            Intent i = new Intent(login.this, Register.class);
            startActivity(i);
        });

        logIn.setOnClickListener(v -> {
            String userName = editUsername.getText().toString();
            String password = editPassword.getText().toString();

            // Both fields must be non-empty before the database is queried.
            if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(password)) {
                Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show();
            } else {
                new LoginUserTask().execute(userName, password);
            }
        });
    }

    /**
     * Params are user name and password; the single key in the result map tells onPostExecute
     * whether the match succeeded, failed or raised an error.
     */
    private class LoginUserTask extends AsyncTask<String, Void, Map<String, String>> {
        private String inputPassword;

        @Override
        protected Map<String, String> doInBackground(String... params) {
            String userName = params[0];
            this.inputPassword = params[1]; // Save the password entered

            Map<String, String> resultMap = new HashMap<>();

            try (Connection conn = DriverManager.getConnection(db_URL, db_username, db_password)) {
                // BINARY makes the comparison case-sensitive
                String query = "SELECT user, email FROM members WHERE BINARY user=? AND BINARY pass=?;";
                try (PreparedStatement stmt = conn.prepareStatement(query)) {
                    stmt.setString(1, userName);
                    stmt.setString(2, inputPassword);

                    try (ResultSet rs = stmt.executeQuery()) {
                        if (rs.next()) {
                            // With the case-sensitive match the stored name equals the typed one;
                            // this row value is what gets saved and passed on.
                            loggedInUser = rs.getString("user");
                            resultMap.put("loginSuccess", "true");
                        } else {
                            resultMap.put("loginFail", "true");
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("LoginUserTask", "Database error", e);
                // An exception leaves only this key, and its message is shown in the error toast.
                resultMap.put("errorMessage", e.getMessage());
            }

            return resultMap;
        }

        @Override
        protected void onPostExecute(Map<String, String> resultMap) {
            if (resultMap.containsKey("loginSuccess")) {
                // apply() writes in the background; the stored name makes the next onCreate skip
                // the form.
                SharedPreferences.Editor editor = sharedpreferences.edit();
                editor.putString(USERNAME_KEY, loggedInUser);
                editor.remove(PASSWORD_KEY); // The password is not kept on the device
                editor.apply();

                Toast.makeText(login.this, "Login Successful!", Toast.LENGTH_SHORT).show();
                Intent i = new Intent(login.this, MainActivity.class);
                i.putExtra("username", loggedInUser);
                startActivity(i);
                finish();
            } else if (resultMap.containsKey("loginFail")) {
                Toast.makeText(login.this, "Error: Login Failed. Check username or password.", Toast.LENGTH_SHORT).show();
            } else if (resultMap.containsKey("errorMessage")) {
                Toast.makeText(login.this, "Error: " + resultMap.get("errorMessage"), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
