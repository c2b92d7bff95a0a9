// Stand-in for androidx.fragment's Fragment (not served here): the platform's Fragment does the work.
package androidx.fragment.app;

/**
 * Unlike the androidx Fragment, this extends the platform Fragment.
 */
public class Fragment extends android.app.Fragment {
}
