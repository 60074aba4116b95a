/*
 * Wraps the platform CountDownTimer so that the end of a countdown, of the given length and tick
 * interval, is passed to one registered listener.
 */
package by.garrobex.shop.tasks;

import android.os.CountDownTimer;

public class CountDownTask extends CountDownTimer {
    private FinishCountDownListener listener;

    public interface FinishCountDownListener {
        void onFinish();
    }

    public CountDownTask(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
    }

    public void setFinishCountDownListener(FinishCountDownListener listener){
        this.listener = listener;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        int seconds = (int) (millisUntilFinished / 1000) % 60 ;
        int minutes = (int) ((millisUntilFinished / (1000 * 60)) % 60);
        int hours   = (int) ((millisUntilFinished / (1000 * 60 * 60)) % 24);
    }

    @Override
    public void onFinish() {
        // The listener must be set before the timer finishes, since it is called here without a
        // null check.
        listener.onFinish();
    }
}
