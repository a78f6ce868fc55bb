package android.support.v4.app;

/**
 * Stand-in for the support library's drawer toggle: the screen only declares a field of this type.
 */
public class ActionBarDrawerToggle {
}
