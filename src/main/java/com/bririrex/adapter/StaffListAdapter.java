/*
 * Shows every row of the remote list with StaffCell, whatever the item or its position.
 */
package com.bririrex.adapter;

import com.bririrex.cell.ListCell;
import com.bririrex.cell.StaffCell;

public class StaffListAdapter extends ListDataAdapter {

    @Override
    Class<? extends ListCell> getCellType(Object object, int position) {
        return StaffCell.class;
    }
}
