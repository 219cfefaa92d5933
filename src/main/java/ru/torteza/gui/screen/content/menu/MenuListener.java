package ru.torteza.gui.screen.content.menu;

public interface MenuListener {
}
