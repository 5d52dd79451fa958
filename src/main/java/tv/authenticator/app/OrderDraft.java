/*
 * Holds a working copy of an id order next to the original, so a reorder screen can swap
 * neighbours and detect whether anything changed.
 */
package tv.authenticator.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

final class OrderDraft {
    private final List<String> original; private final ArrayList<String> ids;
    OrderDraft(List<String> initial) {
        // Rejects null, empty or repeated ids, so every id maps to exactly one position.
        if (initial.contains(null) || initial.contains("") || new HashSet<>(initial).size() != initial.size()) throw new IllegalArgumentException("Refresh your codes before changing their order.");
        original = new ArrayList<>(initial); ids = new ArrayList<>(initial);
    }
    boolean changed() { return !original.equals(ids); }
    boolean move(int position, int delta) {
        int target=position+delta;
        // Only single steps are allowed; moving the first item up or the last down returns false
        // and leaves the list unchanged.
        if ((delta!=-1 && delta!=1) || position<0 || position>=ids.size() || target<0 || target>=ids.size()) return false;
        Collections.swap(ids,position,target); return true;
    }
    int size(){return ids.size();} List<String> snapshot(){return new ArrayList<>(ids);}
}
