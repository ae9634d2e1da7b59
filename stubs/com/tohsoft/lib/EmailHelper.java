// Stand-in for the maker's library com.tohsoft.lib (EmailHelper): opens a mail app with the address,
// subject and body filled in (an ACTION_SENDTO mailto: intent).
package com.tohsoft.lib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class EmailHelper {
    public static void sendEmail(Context context, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, subject).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
