package ru.torteza.gui.utils.menu;

public class GroupByMenuItemVisitor {
}
