// Stand-in for the video player library's CommonDialog (not served by Maven Central): a plain AlertDialog with the builder calls the app makes.
package xyz.doikki.videoplayer.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public final class CommonDialog {
    public static final class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public Builder setTitle(String title) { builder.setTitle(title); return this; }

        public Builder setMessage(String message) { builder.setMessage(message); return this; }

        public Builder setCancelable(boolean cancelable) { builder.setCancelable(cancelable); return this; }

        public Builder setPositiveButton(String text, Runnable onClick) {
            builder.setPositiveButton(text, (d, w) -> { if (onClick != null) onClick.run(); });
            return this;
        }

        public Builder setNegativeButton(String text, Runnable onClick) {
            builder.setNegativeButton(text, (d, w) -> { if (onClick != null) onClick.run(); });
            return this;
        }

        public Dialog create() { return builder.create(); }
    }
}
