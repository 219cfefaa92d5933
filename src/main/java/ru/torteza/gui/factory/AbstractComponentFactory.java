package ru.torteza.gui.factory;

public abstract class AbstractComponentFactory {
}
