/*
 * Shows every row of the remote list with OrderCell, whatever the item or position.
 */
package com.bririrex.adapter;

import com.bririrex.cell.ListCell;
import com.bririrex.cell.OrderCell;

public class OrderAdapter extends ListDataAdapter {
    @Override
    Class<? extends ListCell> getCellType(Object object, int position) {
        return OrderCell.class;
    }
}
