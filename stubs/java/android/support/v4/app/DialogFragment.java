package android.support.v4.app;

/** Stand-in for the support library's DialogFragment under its plain name: the same as f. */
public class DialogFragment extends f {
}
