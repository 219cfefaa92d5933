package ru.torteza.input.model.field.text;

/**
 * Lets every character through.
 */
public class VoidFilter implements Filter {

	@Override
	public boolean isAllowed(char ch, int pos) {
		// Both the character and its position are ignored; this is the default filter of
		// TextField.
		return true;
	}
}
