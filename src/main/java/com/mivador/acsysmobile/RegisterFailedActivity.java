/*
 * Shows the registration failure reason taken from the intent extra "error_message", and finishes
 * when the back view is tapped. Its isCheckUserSession override returns false, the same as the
 * loading screen's.
 */
package com.mivador.acsysmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class RegisterFailedActivity extends BaseActivity implements View.OnClickListener{
    private TextView reasonTv;
    private Context mContext;
    private View backLl;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_failed_layout);
        mContext =this;
        init();
    }

    private void init(){
        reasonTv = (TextView) findViewById(R.id.rf_tv_reason);
        backLl = findViewById(R.id.rm_tv_register11);
        backLl.setOnClickListener(this);
        // Whoever starts this activity must put the reason under exactly this extra key.
        String reasonString =getIntent().getStringExtra("error_message");
        reasonTv.setText(reasonString);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rm_tv_register11:
                // Finishing returns to whatever screen started this one.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected boolean isCheckUserSession(){
        return false;
    }

}
