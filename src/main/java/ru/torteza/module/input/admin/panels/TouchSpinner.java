/*
 * A JSpinner whose layout is forced into three table cells, so the previous and next buttons are
 * each 80px wide on either side of a filling editor, sized for touch input.
 */
package ru.torteza.module.input.admin.panels;

import info.clearthought.layout.TableLayout;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JSpinner;
import javax.swing.SpinnerModel;

public class TouchSpinner extends JSpinner {

	public TouchSpinner(SpinnerModel model) {
		super(model);
	}

	@Override
	public void setLayout(LayoutManager mgr) {
		// Wide previous/next buttons on both sides of the editor for touch input
		super.setLayout(new TableLayout(new double[][] { { 80, TableLayout.FILL, 80 }, { TableLayout.FILL } }) {
			@Override
			public void addLayoutComponent(Component comp, Object constraints) {
				// Whatever manager was passed is ignored. Swing's basic spinner UI adds its parts
				// as "Editor", "Next" and "Previous", and these map to cells 1,0, 2,0 and 0,0;
				// other constraints pass through unchanged.
				if ("Editor".equals(constraints))
					constraints = "1,0";
				else if ("Next".equals(constraints))
					constraints = "2,0";
				else if ("Previous".equals(constraints))
					constraints = "0,0";
				super.addLayoutComponent(comp, constraints);
			}
		});
	}
}
