/*
 * Shows the login layout; btnLogin_Click starts MainActivity and leaves this screen on the back
 * stack.
 */
package kz.quarador.manager.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import kz.quarador.manager.R;

public class LoginActivity extends AppCompatActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
	}

    /**
     * The public signature taking a View fits an android:onClick layout attribute; nothing in this
     * class registers it.
     */
    public void btnLogin_Click(View v)
    {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
    }

}
