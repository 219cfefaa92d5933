package ru.torteza.gui.utils;

public class VSTemplateProcessor {
}
