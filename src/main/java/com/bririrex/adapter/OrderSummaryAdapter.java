/*
 * Shows every row of the remote list with OrderSummaryCell, whatever the item or its position.
 */
package com.bririrex.adapter;

import com.bririrex.cell.ListCell;
import com.bririrex.cell.OrderSummaryCell;

public class OrderSummaryAdapter extends ListDataAdapter {
    @Override
    Class<? extends ListCell> getCellType(Object object, int position) {
        return OrderSummaryCell.class;
    }
}
