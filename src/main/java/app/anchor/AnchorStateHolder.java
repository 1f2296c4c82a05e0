package app.anchor;

import com.beloo.widget.chipslayoutmanager.anchor.AnchorViewState;

/**
 * Holds start and end anchor states; setAnchor takes a single state.
 */
public interface AnchorStateHolder {
    AnchorViewState getStartAnchor();

    AnchorViewState getEndAnchor();

    void setAnchor(AnchorViewState anchorViewState);
}
