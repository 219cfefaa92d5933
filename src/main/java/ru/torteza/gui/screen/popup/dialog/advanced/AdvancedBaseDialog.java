package ru.torteza.gui.screen.popup.dialog.advanced;

public class AdvancedBaseDialog {
}
