package mark.robertsonvideoapps.calculatorvaultgallerylock;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

/**
 * Listens for a fingerprint and reports the outcome to the screen's listener. Screens call
 * startAuth in onCreate and again in onResume, stopListening in onPause and resumeListening
 * before the next startAuth.
 */
@TargetApi(Build.VERSION_CODES.M)
public class Mark_Rob_FingerprintHandler extends FingerprintManager.AuthenticationCallback {

    private Context context;
    private CancellationSignal cancellationSignal;
    /** True between stopListening and resumeListening: late results are then dropped. */
    private boolean paused;
    public onFingerScanListener mListener;

    public Mark_Rob_FingerprintHandler(Context context) {
        this.context = context;
    }

    public void startAuth(FingerprintManager manager, FingerprintManager.CryptoObject cryptoObject,
                          onFingerScanListener listener) {
        // an authentication still running (from onCreate) is cancelled before a new one starts
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
        mListener = listener;
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        cancellationSignal = new CancellationSignal();
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    public void stopListening() {
        paused = true;
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }

    public void resumeListening() {
        paused = false;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // a cancel of our own also ends here; only other errors (e.g. too many attempts) are shown
        if (!paused && errMsgId != FingerprintManager.FINGERPRINT_ERROR_CANCELED) {
            Toast.makeText(context, errString, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAuthenticationFailed() {
        if (!paused && mListener != null) {
            mListener.onAuthFailed();
        }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        if (!paused && mListener != null) {
            mListener.onAuthSucceed();
        }
    }

    public interface onFingerScanListener {
        void onAuthSucceed();

        void onAuthFailed();
    }
}
