package com.valrotia.david.tivo.gadgets;

import com.tivo.hme.bananas.BButton;
import com.tivo.hme.bananas.BEvent;
import com.tivo.hme.bananas.BList;
import com.tivo.hme.bananas.BView;
import com.tivo.hme.sdk.Resource;
import com.tivo.hme.sdk.View;

import java.awt.Color;
import java.io.File;

/**
 * A list of files.
 * 
 */
public class FileChooserList extends BList {
	private static final int ICON_WIDTH = 20;
	private String selectAction;

	public FileChooserList(BView parent, int x, int y, int width, int height, int rowHeight) {
		super(parent, x, y, width, height, rowHeight);
	}

	/**
	 * Create the views for a row: a folder marker and the file name.
	 * 
	 * @param parent
	 *            if the parent view for the new row.
	 * @param index
	 *            is the index in the list for the new row.
	 */
	protected void createRow(BView parent, int index) {

		// Rows may be requested past the end of the list; those stay empty.
		if (size() > index) {
			// A 20-pixel marker column sits left of the name; only folders fill it, in yellow.
			BView markerView = new BButton(parent, 0, 0, ICON_WIDTH, getRowHeight(), true);
			BView rowView = new BButton(parent, ICON_WIDTH, 0, parent.getWidth(), getRowHeight(), true);

			File item = (File) get(index);
			setSecondaryResource(markerView, item);
			setViewResource(rowView, item);
		}
	}

	private void setViewResource(View rowView, File item) {
		String labelText = getItemLabel(item);
		// Rows show only the file name, not the path.
		Resource label = createText("default-36-bold.font", Color.white, labelText);
		rowView.setResource(label, 1);
	}

	private void setSecondaryResource(View rowView, File item) {
		if (item.isDirectory()) {
			Color color = Color.yellow;
			Resource label = createColor(color);
			rowView.setResource(label, 4096);
		}
	}

	/**
	 * Get the label for the item.
	 * 
	 * @param item
	 *            the file.
	 * @return the label.
	 */
	private String getItemLabel(File item) {
		return item.getName();
	}

	public void setSelectAction(String selectAction) {
		this.selectAction = selectAction;
	}

	public String getSelectAction() {
		return selectAction;
	}

	public boolean handleKeyPress(int code, long rawcode) {
		// Select key posts the select action for the focused row.
		if ((code == KEY_SELECT) && (this.selectAction != null)) {
			int focus = getFocus();
			if (focus >= 0) {
				BView row = getRow(focus);
				// The row view is the event source, and FileChooser reads the focused index
				// itself.
				postEvent(new BEvent.Action(row, this.selectAction));
				return true;
			}
		}
		return super.handleKeyPress(code, rawcode);
	}

	private void endFileChooser(BView view) {
		((FileChooser) view.getBApp().getCurrentScreen()).endFileChooser();
	}
}
