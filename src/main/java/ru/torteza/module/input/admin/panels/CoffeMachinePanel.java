package ru.torteza.module.input.admin.panels;

import i18n.B;

import info.clearthought.layout.TableLayout;

import java.util.Locale;

import javax.swing.JPanel;

/**
 * Coffee machine screen: print and refresh of the ingredient fullness, making a drink, close.
 */
public class CoffeMachinePanel {

	private JPanel panel = new JPanel();

	private LabeledClickButton printCoffeeFullness;
	private LabeledClickButton updateCoffeeFullness;
	private LabeledClickButton makeCoffeeDrink;
	private LabeledClickButton closeServiceMenu;

	public CoffeMachinePanel() {
		// Same grid as the cash screen: buttons in the 230 px column on the left, the close button
		// in the 230 px column on the right, 54 px rows with 20 px gaps.
		panel.setLayout(new TableLayout(
				new double[] { 10, 230, 20, 230, TableLayout.FILL, 230, 10 },
				new double[] { 10, 54, 20, 54, 20, 54, 20, 54, 20, 54, TableLayout.FILL, 10 }));

		printCoffeeFullness = ButtonFactory.createStdButton("/icon/x48/printer1.png");
		panel.add(printCoffeeFullness, "1,1");

		updateCoffeeFullness = ButtonFactory.createStdButton("/icon/x48/update.png");
		panel.add(updateCoffeeFullness, "1,3");

		makeCoffeeDrink = ButtonFactory.createStdButton("/icon/x48/coffee.png");
		panel.add(makeCoffeeDrink, "1,5");

		closeServiceMenu = ButtonFactory.createBigButton("/icon/x48/window-close.png");
		// Column 5, rows 7 to 9: two button rows and the gap between them, level with the lowest
		// buttons on the left.
		panel.add(closeServiceMenu, "5,7,5,9");
	}

	public void init(Locale locale) {
		printCoffeeFullness.getTitleLabel().setText(B.get("AdminPanel.printCoffeeFullness.text", locale));
		updateCoffeeFullness.getTitleLabel().setText(B.get("AdminPanel.updateCoffeeFullness.text", locale));
		makeCoffeeDrink.getTitleLabel().setText(B.get("AdminPanel.makeCoffeeDrink.text", locale));
		closeServiceMenu.getTitleLabel().setText(B.get("AdminPanel.action.close", locale));
	}

	public LabeledClickButton getPrintCoffeeFullness() {
		return printCoffeeFullness;
	}

	public LabeledClickButton getUpdateCoffeeFullness() {
		return updateCoffeeFullness;
	}

	public LabeledClickButton getMakeCoffeeDrink() {
		return makeCoffeeDrink;
	}

	public LabeledClickButton getCloseServiceMenu() {
		return closeServiceMenu;
	}

	public JPanel getPanel() {
		return panel;
	}
}
