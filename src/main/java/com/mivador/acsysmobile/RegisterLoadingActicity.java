/*
 * Shows a loading layout for 3000 ms, then starts RegisterMainActivity and finishes itself. A back
 * click before then cancels the pending launch. Like the failure screen, it returns false from
 * isCheckUserSession.
 */
package com.mivador.acsysmobile;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

public class RegisterLoadingActicity extends BaseActivity {
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.register_loading_layout);
        // The runnable fires once after the delay on the handler's thread, the thread that built
        // this activity.
        handler.postDelayed(loadingRunnable, 3000);
    }

    @Override
    protected boolean isCheckUserSession(){
        return false;
    }

    Handler handler  = new Handler();
    private Runnable loadingRunnable = new Runnable() {
        @Override
        public void run() {
            startActivity(new Intent(RegisterLoadingActicity.this,
                    RegisterMainActivity.class));
            finish();
        }
    };

    @Override
    public boolean onBackClick(){
        // Removing the runnable keeps the main activity from opening after the user has already
        // left this screen.
        handler.removeCallbacks(loadingRunnable);
        return super.onBackClick();
    }
}
