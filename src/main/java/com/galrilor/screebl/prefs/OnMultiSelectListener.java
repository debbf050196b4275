package com.galrilor.screebl.prefs;

/**
 * Interface to signal a multi select event.
 */
public interface OnMultiSelectListener
{

    /**
     * Multi select occurred.
     * 
     * @param index
     *        Multi select index.
     * @param isSelected
     *        whether the item is now selected
     */
    public void onMultiSelectOccurred( int index, boolean isSelected );
    
    /**
     * Checks if is selected.
     * 
     * @param index
     *        the index
     * @return whether the item is selected.
     */
    public boolean isSelected( int index );

    /**
     * Refresh the selection model and the view once the items have loaded.
     */
    public void updateSelectionModel();
}
