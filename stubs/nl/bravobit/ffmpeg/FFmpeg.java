/* Stand-in for FFmpeg for Android (not served): hands the work to the machine's ffmpeg program. */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {
    private static final FFmpeg instance = new FFmpeg();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * The context is ignored, where the library uses it to find its bundled binary.
     */
    public static FFmpeg getInstance(Context context) {
        return instance;
    }

    /** Whether the ffmpeg program is on the PATH. */
    public boolean isSupported() {
        return program() != null;
    }

    /**
     * This looks up the machine's ffmpeg on PATH, where the library runs a binary shipped with the
     * app.
     */
    private static String program() {
        for (String dir : System.getenv().getOrDefault("PATH", "").split(File.pathSeparator)) {
            File file = new File(dir, "ffmpeg");
            if (file.canExecute()) return file.getAbsolutePath();
        }
        return null;
    }

    public FFtask execute(String[] cmd, final ExecuteBinaryResponseHandler handler) {
        final List<String> command = new ArrayList<>();
        command.add(program());
        command.add("-nostdin");
        for (String arg : cmd) command.add(arg);
        final Task task = new Task();
        mainHandler.post(new Runnable() {
            public void run() {
                handler.onStart();
            }
        });
        task.thread = new Thread(new Runnable() {
            public void run() {
                final StringBuilder output = new StringBuilder();
                boolean success = false;
                try {
                    task.process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(task.process.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(new Runnable() {
                            public void run() {
                                handler.onProgress(progress);
                            }
                        });
                    }
                    success = task.process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                }
                task.completed = true;
                final boolean result = success;
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (result) handler.onSuccess(output.toString());
                        else handler.onFailure(output.toString());
                        handler.onFinish();
                    }
                });
            }
        });
        task.thread.start();
        return task;
    }

    /** Stops the task's process; true when it was still running. */
    public boolean killRunningProcesses(FFtask task) {
        if (!(task instanceof Task) || task.isProcessCompleted()) return false;
        Task running = (Task) task;
        if (running.process != null) running.process.destroy();
        try {
            running.thread.join(5000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return true;
    }

    private static class Task implements FFtask {
        volatile Process process;
        volatile boolean completed;
        Thread thread;

        public boolean isProcessCompleted() {
            return completed;
        }
    }
}
