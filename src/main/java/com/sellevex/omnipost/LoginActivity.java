package com.sellevex.omnipost;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

import org.json.JSONObject;

/**
 * Start screen of the postroom app: Login, Sync and Settings. The logged-in user is kept in the
 * static UserID and Username that the other screens read.
 */
public class LoginActivity extends ActionBarActivity {

    public static String UserID = "";
    public static String Username = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // A sync from here uses the service address that the web shell's config holds.
        MainActivity.GetServiceURL(this);

        ((Button) findViewById(R.id.LoginCmd)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivityForResult(new Intent(LoginActivity.this, SelectUserActivity.class), 1);
            }
        });
        ((Button) findViewById(R.id.LoginSyncCmd)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, SyncActivity.class));
            }
        });
        ((Button) findViewById(R.id.LoginSettingsCmd)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, AppSettings.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 1 || resultCode != RESULT_OK || data == null) return;
        Bundle b = data.getExtras();
        // SelectUserActivity flags Attempt "1" for a user without a password.
        if ("1".equals(b.getString("Attempt"))) {
            LogIn(b.getString("UserID"), b.getString("UserName"));
        } else {
            AskPassword(b.getString("UserID"), b.getString("UserName"), "Enter the password for " + b.getString("UserName") + ":");
        }
    }

    private void AskPassword(final String ID, final String Name, String Message) {
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("Password");
        ad.setMessage(Message);
        ad.setView(input);
        ad.setNegativeButton("Cancel", null);
        ad.setPositiveButton("Login", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (input.getText().toString().equals(GetPassword(ID))) {
                    LogIn(ID, Name);
                } else {
                    AskPassword(ID, Name, "Wrong password. Try again:");
                }
            }
        });
        ad.show();
    }

    private String GetPassword(String ID) {
        List<Object> Users = Database.Execute(this, "select UserID, Password from tbluser");
        for (Object user : Users) {
            JSONObject u = (JSONObject) user;
            if (u.optString("UserID").equals(ID)) return u.optString("Password");
        }
        return null;
    }

    private void LogIn(String ID, String Name) {
        UserID = ID;
        Username = Name;
        startActivity(new Intent(this, OpsActivity.class));
    }
}
