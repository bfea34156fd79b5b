/*
 * Activity that accepts a 24-character activation code and passes it to TocosLok.Register, closing
 * itself when registration succeeds; it also shows a pre-activation code passed in by the
 * launching intent.
 */
package com.bravania;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

public class Registration extends Activity {

    /**
     * Handles clicks by view ID; only RegisterButton is handled, and each failed check shows a
     * message and leaves the activity open.
     */
    public void OnClick(View v) {
        switch (v.getId()) {
            case R.id.RegisterButton: {
                EditText et = (EditText)findViewById(R.id.RegistrationET);
                if (!Utilities.Validated(this, et, Utilities.DataTypeEnum.String, "كود التفعيل")) {
                    break;
                }
                // Any length other than exactly 24 characters, counting surrounding spaces, is
                // rejected before registration is tried.
                if (et.getText().toString().length() != 24) {
                    Utilities.MessageBox(this, "الكود المدخل غير مكتمل");
                    break;
                }
                TocosLok tocR = new TocosLok(this, 4, "FlyDroid", 32222);
                if (tocR.Register(et.getText().toString())) {
                    this.finish();
                }
                else {
                    Utilities.MessageBox(this, "Bad code");
                }
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
        // getExtras() is used directly, so this activity must be started with extras that hold
        // PreActivation.
        String PreActivation = getIntent().getExtras().getString("PreActivation");
        TextView PreA = (TextView)findViewById(R.id.PreActivationTV);
        PreA.setText(PreActivation);
        // restore the pre-activation code whenever its text is changed
        PreA.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {/*NOP*/}

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                try {
                    PreA.setText(PreActivation);
                } catch (StackOverflowError e) {e.printStackTrace();}
            }

            @Override
            public void afterTextChanged(Editable editable) {/*NOP*/}
        });
	}
}
