package lib3c.ui.fragments;

/**
 * An interface for fragments that can update their displayed view.
 *
 */
public interface ilib3c_update_fragment {
    /**
     * Rebuild the displayed content; no view state or menu refresh is implied by this contract.
     */
    void updateView();
}
