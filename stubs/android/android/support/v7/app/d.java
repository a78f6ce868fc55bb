package android.support.v7.app;

import android.app.ActionBar;
import android.app.Activity;

/**
 * Stand-in for the support library's activity base that the screen extends. Only the action bar
 * calls the screen makes are here, handed on to the platform's action bar.
 */
public class d extends Activity {

    public SupportActionBar getSupportActionBar() {
        return new SupportActionBar(getActionBar());
    }

    public static class SupportActionBar {
        private final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        /** Shows or hides the home button as an "up" arrow. */
        public void b(boolean show) {
            if (actionBar != null)
                actionBar.setDisplayHomeAsUpEnabled(show);
        }

        /** Enables or disables the home button. */
        public void e(boolean enabled) {
            if (actionBar != null)
                actionBar.setHomeButtonEnabled(enabled);
        }
    }
}
