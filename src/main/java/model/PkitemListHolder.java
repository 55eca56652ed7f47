/*
 * Wraps the entry list as one object; items stays null until setItems and is stored as given.
 */
package model;

import java.util.List;

/** The entries of one bottom menu. */
public class PkitemListHolder {
    private List<PkitemBean> items;

    public List<PkitemBean> getItems() {
        return items;
    }

    public void setItems(List<PkitemBean> items) {
        this.items = items;
    }
}
