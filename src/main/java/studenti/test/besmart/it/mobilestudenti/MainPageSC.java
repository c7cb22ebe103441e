/*
 * Splash screen that shows the splash layout and waits three seconds on a background thread. It
 * then starts MainPage with this activity's intent extras copied over, such as the push action
 * data that processHTML reads.
 */
package studenti.test.besmart.it.mobilestudenti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MainPageSC extends Activity{

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.splash);

        Thread timerThread = new Thread(){
            public void run(){
                try{
                    sleep(3000);
                }catch(InterruptedException e){
                    e.printStackTrace();
                }finally{
                    Intent intent = new Intent(MainPageSC.this, MainPage.class);
                    intent.putExtras(getIntent());
                    startActivity(intent);
                }
            }
        };
        timerThread.start();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Finishing on pause removes the splash from the back stack once MainPage covers it.
        finish();
    }
}
