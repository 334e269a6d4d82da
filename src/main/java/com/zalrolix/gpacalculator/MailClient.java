/*
 * Builds a MIME message from the host, port and sender held in the resources, sends it with
 * Transport.send on a new thread, and reports the outcome as a long toast posted back to the main
 * looper. Success text names a password recovery key. A MessagingException is turned into a
 * failure toast that carries its message; it is not rethrown.
 */
package com.zalrolix.gpacalculator;

import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends a plain text mail over SMTP, off the main thread, through the server set in the
 * resources (smtp_host, smtp_port, smtp_sender), and tells the user by toast how it went.
 */
public class MailClient {

    private Context context;

    public MailClient(Context context) {
        this.context = context;
    }

    public void sendMail(final String to, final String subject, final String body) {
        // Created on the calling thread but bound to the main looper, so the toast posted from the
        // worker below is shown on the UI thread.
        final Handler handler = new Handler(context.getMainLooper());

        new Thread() {
            public void run() {
                String result;
                try {
                    Properties properties = new Properties();
                    properties.put("mail.smtp.host", context.getString(R.string.smtp_host));
                    properties.put("mail.smtp.port", context.getString(R.string.smtp_port));

                    MimeMessage message = new MimeMessage(Session.getInstance(properties));
                    message.setFrom(new InternetAddress(context.getString(R.string.smtp_sender)));
                    // InternetAddress.parse takes a comma-separated list, so one call can address
                    // several recipients. A malformed list throws AddressException, a
                    // MessagingException, and ends in the failure toast.
                    message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
                    message.setSubject(subject);
                    message.setText(body);
                    Transport.send(message);
                    result = "The password recovery key was sent to " + to;
                } catch (MessagingException e) {
                    e.printStackTrace();
                    result = "Sending failed. Reason: " + e.getMessage();
                }

                // result is assigned in both branches, so a final copy is needed for the anonymous
                // Runnable to capture it.
                final String toastText = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        }.start();
    }
}
