package app.recycler;

/**
 * First and last positions of one row, with its start and end offsets.
 */
public interface ChipsRowBounds {
    int getFirstPosition();

    int getLastPosition();

    int getStartOffset();

    int getEndOffset();
}
