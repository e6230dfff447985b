/*
 * Lays out a grid of equal-width text cells and draws border lines over it. Rows and columns come
 * from XML attributes or setRowsAndColumns, and setup rebuilds the grid as vertical rows of
 * horizontal cell TextViews. The setters address cells by row and column index through getCell.
 * After the children are drawn, dispatchDraw adds horizontal lines at the top and under each row,
 * and vertical lines at each column start and at the right edge.
 */
package com.bririrex.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bririrex.qinmi.R;

public class ExcelLayout extends LinearLayout {
	
	Paint borderPaint;
	int rows = 1;
	int columns = 0;
	int textPadding = 10;
	/**
	 * 0 means unset: cells keep the TextView's default color.
	 */
	int textColor = 0;
	int borderColor = Color.DKGRAY;
	
	public ExcelLayout(Context context) {
		super(context);
		init(context);
	}

	public ExcelLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray arr = context.obtainStyledAttributes(attrs,
				R.styleable.ExcelLayout);
		// The attributes fall back to 0 columns and 1 row, matching the field defaults.
		columns = arr.getInt(R.styleable.ExcelLayout_columns, 0);
		rows = arr.getInt(R.styleable.ExcelLayout_rows, 1);
		textColor = arr.getColor(R.styleable.ExcelLayout_textColor, 0);
		borderColor = arr.getColor(R.styleable.ExcelLayout_borderColor, Color.DKGRAY);
		arr.recycle();
		init(context);
	}
	
	void init(Context context){
		setOrientation(VERTICAL);
		setWillNotDraw(false);
		borderPaint = new Paint();
		// The attrs constructor reads borderColor before init. The single-argument constructor
		// keeps the default dark grey.
		borderPaint.setColor(borderColor);
		borderPaint.setStrokeWidth(2f);
		setup();
	}
	
	void setup(){
		// Clears all rows first, so any text, colors or backgrounds set earlier are lost on a
		// rebuild.
		removeAllViews();
		LinearLayout rowLayout;
		for(int i=0;i<rows; i++){
			rowLayout = generateRow(columns);
			addView(rowLayout);
		}
	}
	
	public void setRowsAndColumns(int rows, int columns){
		// Rebuilds only when a dimension changes; passing the same values keeps the current
		// contents.
		if(this.rows != rows || this.columns != columns){
			this.rows = rows;
			this.columns = columns;
			setup();
		}
	}
	
	LinearLayout generateRow(int columns){
		LinearLayout rowLayout = new LinearLayout(getContext());
		rowLayout.setOrientation(HORIZONTAL);
		for(int i=0;i<columns;i++){
			rowLayout.addView(generateCell());
		}
		rowLayout.setLayoutParams(generateDefaultLayoutParams());
		return rowLayout;
	}
	
	TextView generateCell(){
		TextView cellTextView = new TextView(getContext());
		cellTextView.setGravity(Gravity.CENTER);
		cellTextView.setPadding(textPadding, textPadding, textPadding, textPadding);
		// Width 0 with weight 1 splits the row evenly among its cells.
		LayoutParams cellLayoutParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
		cellLayoutParams.weight = 1;
		cellTextView.setLayoutParams(cellLayoutParams);
		// Placeholder text until setCellText replaces it.
		cellTextView.setText("ExcelLayout");
		if(textColor!=0){
			cellTextView.setTextColor(textColor);
		}
		return cellTextView;
	}
	
	public void setBackground(int rowIndex, int backgroundRes){
		getChildAt(rowIndex).setBackgroundResource(backgroundRes);
	}
	public void setCellBackground(int rowIndex, int columnIndex, int backgroundRes){
		getCell(rowIndex, columnIndex).setBackgroundResource(backgroundRes);
	}
	public void setBackgroundColor(int rowIndex, int backgroundColor){
		getChildAt(rowIndex).setBackgroundColor(backgroundColor);
	}
	public void setCellBackgroundColor(int rowIndex, int columnIndex, int backgroundColor){
		getCell(rowIndex, columnIndex).setBackgroundColor(backgroundColor);
	}
	
	public void setTextColor(int rowIndex, int columnIndex, int color){
		getCell(rowIndex, columnIndex).setTextColor(color);
	}
	
	public void setTextColor(int rowIndex, int color){
		// Loops over the columns field, so it covers every cell of a row as last built.
		for(int i=0;i<columns;i++){
			setTextColor(rowIndex,i, color);
		}
	}
	
	public TextView getCell(int rowIndex, int columnIndex){
		// A row index out of range makes getChildAt return null, so this throws
		// NullPointerException; a column out of range returns null to the caller.
		return (TextView)((LinearLayout)getChildAt(rowIndex)).getChildAt(columnIndex);
	}
	
	public void setCellText(int row, CharSequence[] cellText){
		// Fills columns from 0 upward in array order; an array longer than the row runs past the
		// last cell.
		for(int i=0; i<cellText.length; i++){
			setCellText(row, i, cellText[i]);
		}
	}
	
	public void setCellText(int row, int[] cellTextRes){
		for(int i=0; i<cellTextRes.length; i++){
			setCellText(row, i, cellTextRes[i]);
		}
	}
	public void setCellText(int row, int column, CharSequence cellText){
		getCell(row, column).setText(cellText);
	}
	
	public void setCellText(int row, int column, int cellTextRes){
		getCell(row, column).setText(cellTextRes);
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// The children draw first, so the border lines are painted over the cells.
		super.dispatchDraw(canvas);
		drawBorder(canvas);
	}
	
	void drawBorder(Canvas canvas){
		drawHorizontalLines(canvas);
		drawVerticalLines(canvas);
	}
	
	void drawHorizontalLines(Canvas canvas){
		// Draws the top edge, then one line at each row's bottom found by summing heights: rows 40
		// and 50 tall put lines at 0, 40 and 90.
		canvas.drawLine(0, 0, getWidth(), 0, borderPaint);
		int sumHeight = 0;
		for(int i=0; i<getChildCount();i++){
			View rowChild = getChildAt(i);
			canvas.drawLine(0, (sumHeight+rowChild.getHeight()), getWidth(), (sumHeight+rowChild.getHeight()), borderPaint);
			sumHeight += rowChild.getHeight();
		}
	}
	
	void drawVerticalLines(Canvas canvas){
		// Integer division: width 1000 with 3 columns gives 333, so lines fall at 0, 333 and 666,
		// plus the right edge at 1000. With no columns only the right edge is drawn.
		int columnWidth = columns == 0 ? 0 : getWidth()/columns;
		for(int i=0; i<columns;i++){
			canvas.drawLine(i*columnWidth, 0, i*columnWidth, getHeight(), borderPaint);
		}
		canvas.drawLine(getWidth(), 0, getWidth(), getHeight(), borderPaint);
	}
	
	
}
