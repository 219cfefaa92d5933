package ru.torteza.gui.screen.content.menu;

public class StateUtil {
}
