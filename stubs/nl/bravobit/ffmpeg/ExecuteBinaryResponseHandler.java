/* Stand-in for FFmpeg for Android (not served): hands the work to the machine's ffmpeg program. */
package nl.bravobit.ffmpeg;

/** Called on the main thread: onStart, onProgress for each output line, onSuccess or onFailure with the whole output, onFinish. */
public class ExecuteBinaryResponseHandler {
    public void onStart() {
    }

    public void onProgress(String message) {
    }

    public void onSuccess(String message) {
    }

    public void onFailure(String message) {
    }

    public void onFinish() {
    }
}
