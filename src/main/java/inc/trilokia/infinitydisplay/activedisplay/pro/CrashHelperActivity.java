/*
 * Error screen that the crash-handling library opens after an uncaught exception, with the crash
 * details carried in its launching intent. onCreate wires four views. A button restarts or closes
 * the app according to the library config, a details view opens a dialog with the full report and
 * a copy action, a site link opens a browser, and a mail link composes a bug report. Crash details
 * and config both come from getIntent, and the screen stores none of its own.
 */
package inc.trilokia.infinitydisplay.activedisplay.pro;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import cat.ereza.customactivityoncrash.CustomActivityOnCrash;
import cat.ereza.customactivityoncrash.config.CaocConfig;
import inc.trilokia.infinitydisplay.activedisplay.R;
import org.aviran.cookiebar2.CookieBar;

public class CrashHelperActivity extends AppCompatActivity {
    private void copyErrorToClipboard() {
        // The details text is rebuilt from the launching intent on every copy.
        String errorInformation = CustomActivityOnCrash.getAllErrorDetailsFromIntent(this, getIntent());
        ClipData clip = ClipData.newPlainText(getString(R.string.customactivityoncrash_error_activity_error_details_clipboard_label), errorInformation);
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // A failing clipboard write is only printed, so the copy can fail silently.
        try {
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Send error email with error details
     */
    private void sendErrorEmail() {
        // Stays null if the package lookup fails, and the mail then opens with no body text.
        String email_body = null;
        try {
            String app_versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            // The body starts with blank lines above a separator, leaving room for the user's own
            // words before the device details and stack trace.
            email_body = "\n\n-----------------------------\nPlease don't remove this information\n"
                    + " Device OS: Android \n"
                    + " Device OS version: " + Build.VERSION.RELEASE + "\n"
                    + " App Version: " + app_versionName + "\n"
                    + " Device Brand: " + Build.BRAND + "\n"
                    + " Device Model: " + Build.MODEL + "\n"
                    + " Device Manufacturer: " + Build.MANUFACTURER + "\n"
                    + " Error Detail: \n"
                    + CustomActivityOnCrash.getStackTraceFromIntent(getIntent())
                    + "\n\n-----------------------------\n";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This MIME type narrows the chooser to mail apps.
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"bugreports@developer.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, "Bug report: Infinity Display Pro");
        intent.putExtra(Intent.EXTRA_TEXT, email_body);
        startActivity(Intent.createChooser(intent, getString(R.string.customactivityoncrash_error_activity_error_details_mail_intent_chooser_title)));
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.error_view);

        TextView faq_contact = findViewById(R.id.site);
        TextView mail_contact = findViewById(R.id.mail);
        TextView buttonHome = findViewById(R.id.btn_restartapp);
        TextView error_detail = findViewById(R.id.error_detail);

        // The library config is read back from the launching intent rather than built here.
        final CaocConfig config = CustomActivityOnCrash.getConfigFromIntent(getIntent());

        // Restarting needs both the restart option and a restart activity. If either is missing,
        // the same button closes the app instead and keeps its layout text.
        if (config.isShowRestartButton() && config.getRestartActivityClass() != null) {
            buttonHome.setText(R.string.customactivityoncrash_error_activity_restart_app);
            buttonHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.restartApplication(CrashHelperActivity.this, config);
                }
            });
        } else {
            buttonHome.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomActivityOnCrash.closeApplication(CrashHelperActivity.this, config);
                }
            });
        }

        //Shows the full error details in a dialog when the details view is clicked
        error_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's positive button only dismisses it.
                new AlertDialog.Builder(CrashHelperActivity.this)
                        .setTitle(getString(R.string.customactivityoncrash_error_activity_error_details_title))
                        .setMessage(CustomActivityOnCrash.getAllErrorDetailsFromIntent(CrashHelperActivity.this, getIntent()))
                        .setPositiveButton(android.R.string.yes, null)
                        .setNeutralButton(R.string.customactivityoncrash_error_activity_error_details_copy, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                copyErrorToClipboard();
                                CookieBar.build(CrashHelperActivity.this)
                                        .setTitle(R.string.ok_error_copied)
                                        .setDuration(2000L)
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .setMessage("Done")
                                        .show();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        });

        faq_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the support site in whatever app handles web links.
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example"));
                startActivity(browser);
            }
        });
        mail_contact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendErrorEmail();
            }
        });
    }
}
