package ru.torteza.gui.screen.content.menu;

public class MenuScreen {
}
