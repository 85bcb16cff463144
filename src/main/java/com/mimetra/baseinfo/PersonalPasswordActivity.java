/*
 * Asks for a password and compares it, ignoring case, with the Password stored in BaseInfo. A
 * match returns result code 20 to the caller and finishes; a mismatch shows a toast and keeps the
 * screen open for another try. The back button finishes without setting a result, so the caller
 * sees Android's default RESULT_CANCELED.
 */
package com.mimetra.baseinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ocx.MMImageButton;
import com.mimetra.common.DatabaseHelper;
import com.mimetra.wtgrid2.R;

public class PersonalPasswordActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.personal_password);

        this.initLoginTitle();

        Button save_password = (Button) this.findViewById(R.id.save_password);
        save_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText personal_password_edit = (EditText) findViewById(R.id.personal_password_edit);
                String password = personal_password_edit.getText().toString();

                DatabaseHelper databasehelper = new DatabaseHelper(PersonalPasswordActivity.this);
                // BaseInfo must yield a non-null password, since toLowerCase is called on it
                // below.
                String baseinfoPassword = databasehelper.executeScalarString("select Password from BaseInfo");
                databasehelper.close();

                // Both sides are lowercased with the default locale, so "AbC" and "abc" are
                // accepted alike.
                if (!password.toLowerCase().equals(baseinfoPassword.toLowerCase())) {
                    Toast.makeText(PersonalPasswordActivity.this, "密码错误", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent();
                    // The intent carries no data; the caller relies on code 20 alone.
                    setResult(20, intent);
                    finish();
                }
            }
        });
    }

    private void initLoginTitle() {
        MMImageButton leftBtn = (MMImageButton) this.findViewById(R.id.title_btn4);
        MMImageButton rightBtn = (MMImageButton) this.findViewById(R.id.title_btn1);
        ImageView view1 = (ImageView) this.findViewById(R.id.title_logo);

        TextView title_info = (TextView) this.findViewById(R.id.title);
        TextView title_info2 = (TextView) this.findViewById(R.id.chat_WarnNote);
        leftBtn.setVisibility(View.VISIBLE);
        leftBtn.setBackgroundResource(R.drawable.mm_title_btn_back);
        leftBtn.setTitle("返回");
        leftBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Hidden but still taking space; no action is wired to it.
        rightBtn.setVisibility(View.INVISIBLE);
        title_info.setText("输入密码");
        // GONE also removes the subtitle's space from the title bar.
        title_info2.setVisibility(View.GONE);
    }

}
