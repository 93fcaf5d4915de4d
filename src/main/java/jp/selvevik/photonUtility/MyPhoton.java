/*
 * Activity wrapping a native Photon load-balancing client from the "photonLoadBalancing" library.
 * init stores the listener, starts the client and calls run() every 100 ms through a Timer that
 * posts to a Handler; it also relaunches the calling activity with FLAG_ACTIVITY_SINGLE_TOP. The
 * nativeResponseres_ methods forward received data, game start and server errors to the Listner.
 * _destroy waits five seconds and then, on the UI thread, stops the ticks, leaves, destroys the
 * client and finishes. onDestroy only sets the destroy flag and cancels the timer.
 */
package jp.selvevik.photonUtility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public class MyPhoton extends Activity
{
    /**
     * Both tick paths check this flag, so run() is not called after _destroy or onDestroy has set
     * it.
     */
    boolean isDestroy = false;

    static{
        System.loadLibrary("photonLoadBalancing");
    }

    public abstract class Listner{
        public abstract void didReceiveData(byte[] data);
        public abstract void startGame();
        public abstract void serverError(int error);
    }

    public Listner mListner;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        System.out.println("MainActivity onCreate");
        super.onCreate(savedInstanceState);
        // mListner is null after onCreate. The forwarding methods dereference it without a check,
        // so a listener must be set through init before any callbacks arrive.
        init(null);
    }

    public native void destroy();

    public native void start();
    public native void run();
    public native void create(String id,String version,String name,String roomName,String playerName);
    public native void joinRandom();
    public native int getState();
    public native void leave();
    public native void sendUnreliableDataToOthers(byte[] data);
    public native void sendReliableDataToOthers(byte[] data);
    public native int getMyNo();
    public native int getPlayerID(int playerNo);
    public native int getConectedPeerNum();
    public native void consoleOff();

    /**
     * State constants range from -1 for Disconnected to 3 for Connected.
     */
    public static final int PhotonNonInstance = 0;
    public static final int Connecting = 1;
    public static final int WaitingInRoom = 2;
    public static final int Connected = 3;
    public static final int Disconnected = -1;

    private Handler mHandler;
    private Timer mTimer;

    public void init(Listner l){
        mListner = l;
        start();

        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only message code 1 is used, and it is sent by the timer below; other codes are
                // ignored.
                switch (msg.what) {
                    case 1:
                        if(!isDestroy) run();
                        break;
                    default:
                        break;
                }
            }
        };

        // drive the native client on the main thread every 100 ms
        mTimer = new Timer();
        // The delay and the period are both 100 ms. The TimerTask does no native work itself; it
        // only posts message 1, which the Handler turns into a run() call.
        mTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if(isDestroy)return;
                // _destroy sets mHandler to null, so this check stops posting after teardown.
                if(mHandler != null){
                    mHandler.sendMessage(mHandler.obtainMessage(1));
                }
            }
        }, 100, 100);

        // relaunch the calling activity on top
        if(getCallingActivity() != null){
            // getCallingActivity is non-null only when this activity was started for a result. The
            // class is loaded by name, and a missing class is only printed.
            String className = getCallingActivity().getClassName();
            try {
                System.out.println("intent " + className);
                Intent intent = new Intent(this,Class.forName(className));
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    public void nativeResponseres_didReceiveData(byte[] data){
        mListner.didReceiveData(data);
    }
    public void nativeResponseres_startGame(){
        mListner.startGame();
    }
    public void nativeResponseres_serverError(int error){
        mListner.serverError(error);
    }

    public void _destroy(){
        System.out.println("MainActivity destroy ");
        // A separate one-shot Timer delays teardown by 5000 ms and cancels itself after posting
        // the UI-thread work.
        final Timer timerSchedule = new Timer();
        timerSchedule.schedule(new TimerTask() {
            @Override
            public void run() {
                // on the main thread, so no queued or running tick reaches the destroyed client
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isDestroy = true;
                        mTimer.cancel();
                        mTimer = null;
                        mHandler = null;
                        // Ticking is stopped first, then the client leaves before destroy frees
                        // it, and finish ends the activity last.
                        leave();
                        destroy();
                        finish();
                    }
                });
                timerSchedule.cancel();
            }
        }, 5000);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // onDestroy calls neither leave nor destroy; only _destroy tears down the native client.
        isDestroy = true;
        if(mTimer != null) mTimer.cancel();
    }
}
