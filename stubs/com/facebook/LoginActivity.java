// Stand-in for the Facebook Android SDK 3's login screen. Its one button answers RESULT_OK, which
// the stand-in Session turns into an opened session; leaving the screen answers cancelled. In a
// run, whoever presses the button plays Facebook's part.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class LoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Button loginButton = new Button(this);
        loginButton.setText("Log in");
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setContentView(loginButton);
    }
}
