package ru.torteza.gui.factory;

public class ComponentFactory extends AbstractComponentFactory {
}
