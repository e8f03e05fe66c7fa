package info.garteria.ypitapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class HomeActivity extends AppCompatActivity {

    public static final String EMAIL_KEY = "email_key";
    public static final String PASSWORD_KEY = "password_key";
    public static final String SHARED_PREFS = "shared_prefs";

    private Button logoutBtn;
    private TextView loggedInUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // Retrieve the username from the Intent
        String username = getIntent().getStringExtra("username");

        logoutBtn = findViewById(R.id.idBtnLogout);
        loggedInUser = findViewById(R.id.idLoggedInUser);

        // When the Intent has no username, fall back to the username that login saved.
        if (username == null) {
            SharedPreferences sharedpreferences = getSharedPreferences(login.SHARED_PREFS, Context.MODE_PRIVATE);
            username = sharedpreferences.getString(login.USERNAME_KEY, null);
        }

        // Display the username if available
        if (username != null) {
            loggedInUser.setText("Welcome " + username);
        } else {
            loggedInUser.setText("Welcome, Please Login");
            // Logged only when both the Intent and the saved login give nothing.
            Log.e("HomeActivityDebug", "Username received from Intent is null!");
        }

        logoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Toast.makeText(HomeActivity.this, "User Logged Out", Toast.LENGTH_SHORT).show();

                SharedPreferences sharedpreferences = getSharedPreferences(login.SHARED_PREFS, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedpreferences.edit();
                // Removes every key in login's SHARED_PREFS, not just the username and password.
                editor.clear();
                // apply writes to disk in the background, but reads that follow already see the
                // cleared values.
                editor.apply();
                Log.d("Shared Prefs", "Cleared");

                // The activity finishes after opening login, so Back does not return to this
                // screen.
                Intent i = new Intent(HomeActivity.this, login.class);
                startActivity(i);

                finish();
            }
        });
    }
}
