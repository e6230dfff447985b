/*
 * Alternates cell classes by data position: odd positions such as 3 use TestListCell, and even
 * positions such as 0 use RightListCell.
 */
package com.bririrex.adapter;

import com.bririrex.cell.ListCell;
import com.bririrex.cell.RightListCell;
import com.bririrex.cell.TestListCell;

public class TestAdapter extends ListDataAdapter {
    @Override
    Class<? extends ListCell> getCellType(Object object, int position) {
        return (position%2==1)?TestListCell.class: RightListCell.class;
    }
}
