// Stand-in for the host platform's card entry: an entry grid shown as cards.
package kd.bos.form.cardentry;

import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormHost;

public class CardEntry extends EntryGrid {

    public CardEntry(String key, FormHost view) {
        super(key, view);
    }

    /** selects the card without telling the listeners */
    public void selectCard(int row) {
        select(row);
    }

    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        fireSelectRowsChanged(newRows);
    }
}
