/*
 * Replacement for the rate-dialog library's listener (hotchemi.android.rate): the served
 * android-rate 1.0.1 lacks cancelDialog() and setRatedStar(int), which the app calls. See AppRate.
 */
package hotchemi.android.rate;

public interface OnClickButtonListener {
    void onClickButton(int which);
}
