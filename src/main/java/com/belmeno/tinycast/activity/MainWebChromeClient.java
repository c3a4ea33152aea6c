/*
 * Handles a WebView's new-window requests, JavaScript alert, confirm and prompt dialogs, and load
 * progress for the Main activity. It reads and writes Main's fields (prefs, blockAds, adBlocker,
 * progressBar, contentFrame, refreshItem) and keeps no state of its own. A new-window request
 * never becomes a real window: the link's URL is taken from the focused node and checked by the ad
 * blocker. It is then loaded in the same WebView, either at once or after the user taps the popup
 * snackbar. Every JavaScript dialog handler returns true, which makes it responsible for answering
 * the page's JsResult from the dialog's buttons.
 */
package com.belmeno.tinycast.activity;

import android.content.DialogInterface;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.res.ResourcesCompat;

import com.belmeno.tinycast.R;
import com.google.android.material.snackbar.Snackbar;

import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends Main's inner base class, so it needs a Main instance both as the enclosing instance and
 * as the source of every view and setting it touches.
 */
class MainWebChromeClient extends Main.WebChromeClientBase {
    final Main main;

    MainWebChromeClient(Main main) {
        // This is a qualified superclass constructor call: WebChromeClientBase is an inner class
        // of Main, so its constructor must be bound to the given Main instance.
        main.super();
        this.main = main;
    }

    @Override
    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Without a handler there is no Message to receive the href, so nothing is loaded and the
        // request is refused.
        if (view.getHandler() != null) {
            // Ask the WebView for the href of the focused link that requested the new window
            Message href = view.getHandler().obtainMessage();
            // The WebView puts the link's address into the Message's data bundle under the key
            // "url", which is read on the next line.
            view.requestFocusNodeHref(href);

            String u = href.getData().getString("url");
            // A missing or empty url ends here with nothing loaded.
            if (u != null && !u.equals("")) {
                // Keep only the URL part
                Pattern p = Pattern.compile("https?://(www\\.)?[-a-zA-Z0-9@:%._+~#=]{2,256}\\.[a-z]{2,6}\\b([-a-zA-Z0-9@:%_+.~#?&/=]*)");
                Matcher m = p.matcher(u);
                if (m.find()) {
                    u = m.group(0);
                }

                if (main.blockAds) {
                    // A blocked URL is dropped silently, with no load and no snackbar.
                    if (main.adBlocker.isBlocked(u)) return false;
                }

                // AllowPopup defaults to false, so the snackbar is offered unless the setting was
                // turned on.
                if (main.prefs.getBoolean("AllowPopup", false)) {
                    view.loadUrl(u);
                } else {
                    // Popup blocked: offer to open it anyway
                    Snackbar snackbar = Snackbar.make(view, main.getString(R.string.popupblocker_Title) + "\n" + u, Snackbar.LENGTH_SHORT);
                    // A final copy is needed because the click listener captures it and u was
                    // reassigned above.
                    final String finalU = u;
                    snackbar.setAction(R.string.popupblocker_Allow, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(finalU);
                        }
                    });

                    snackbar.setActionTextColor(main.getResources().getColor(android.R.color.holo_red_light));
                    // The duration is overridden from LENGTH_SHORT to 5000 ms, giving the user
                    // time to tap Allow.
                    snackbar.setDuration(5 * 1000);
                    snackbar.show();
                }
            }
        }

        // Returning false in every branch tells the WebView that no window was created; any load
        // happens in this same view.
        return false;
    }

    @Override
    public boolean onJsAlert(final WebView view, final String url, String message, final JsResult result) {
        try {
            // java.net.URL throws for a scheme it has no handler for, so such page URLs reach the
            // catch instead of showing a dialog.
            final URL u = new URL(url);
            new AlertDialog.Builder(main)
                    .setTitle(u.getHost())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            // No dialog is shown, so the page is answered at once and its script goes on.
            result.cancel();
        }
        // True means this client owns the dialog, so result must be confirmed or cancelled; the
        // page's script waits until then.
        return true;
    }

    @Override
    public boolean onJsConfirm(final WebView view, final String url, String message, final JsResult result) {
        try {
            final URL u = new URL(url);
            // Unlike the alert dialog, this one can be cancelled. The cancel listener answers a
            // back press or an outside touch with cancel, so the page gets an answer on that path
            // too.
            new AlertDialog.Builder(main)
                    .setTitle(u.getHost())
                    .setMessage(message)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.confirm();
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            // No dialog is shown, so the page is answered at once and its script goes on.
            result.cancel();
        }
        return true;
    }

    @Override
    public boolean onJsPrompt(final WebView view, final String url, String message, String defaultValue, final JsPromptResult result) {
        // Inflating against the WebView with attachToRoot false gives the layout its parameters
        // without adding it to the WebView.
        View v = LayoutInflater.from(main).inflate(R.layout.dialog_javascript_prompt, view, false);
        TextView messageText = v.findViewById(R.id.prompt_message_text);
        messageText.setText(message);
        EditText editText = v.findViewById(R.id.prompt_input_field);
        // The page's default pre-fills the field; a null default leaves it empty.
        editText.setText(defaultValue);
        try {
            new AlertDialog.Builder(main)
                    .setView(v)
                    .setPositiveButton(android.R.string.ok,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The text is read at click time, so the page receives
                                    // whatever the user typed.
                                    result.confirm(((EditText) v.findViewById(R.id.prompt_input_field)).getText().toString());
                                }
                            })
                    .setNegativeButton(android.R.string.cancel,
                            new AlertDialog.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    result.cancel();
                                }
                            })
                    .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                    result.cancel();
                                }
                            })
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView webView, int progress) {
        // The frame is made visible on each progress report and hidden again at 100, so it shows
        // only while a load is under way.
        main.contentFrame.setVisibility(View.VISIBLE);
        main.progressBar.setProgress(progress);
        // Only exactly 100 counts as finished; each lower value shows the close icon.
        if (progress == 100) {
            // Loading finished
            if (main.refreshItem != null) {
                main.refreshItem.setIcon(ResourcesCompat.getDrawable(main.getResources(), R.drawable.ic_refresh_white_24dp, main.getTheme()));
            }

            main.contentFrame.setVisibility(View.GONE);
        } else {
            // Still loading
            if (main.refreshItem != null) {
                main.refreshItem.setIcon(ResourcesCompat.getDrawable(main.getResources(), R.drawable.ic_close_white_24dp, main.getTheme()));
            }
        }
    }
}
