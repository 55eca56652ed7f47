/*
 * A single-method listener for taps on a bottom-menu entry.
 */
package callback;

import model.PkitemBean;

/** Told which list entry of the bottom menu was tapped. */
public interface ItemSelectCallback {
    void onItemSelected(PkitemBean item, int position);
}
