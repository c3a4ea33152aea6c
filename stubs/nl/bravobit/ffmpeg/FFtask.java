/* Stand-in for FFmpeg for Android (not served): hands the work to the machine's ffmpeg program. */
package nl.bravobit.ffmpeg;

public interface FFtask {
    boolean isProcessCompleted();
}
