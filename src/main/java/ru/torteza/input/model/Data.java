package ru.torteza.input.model;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * A block of data received from the server or read from a card: a list of elements, an optional
 * nested list of such blocks (for example payment templates or a basket of services) and an
 * optional sum.
 */
public class Data implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<InputElement> elements;
	private NestedData nestedData;
	private TransactionSum sum;

	public Data() {
		// The default list is a mutable LinkedList, so elements can be added to it.
		this(new LinkedList<InputElement>());
	}

	public Data(List<InputElement> elements) {
		// The list is kept as given, not copied, and null is stored as it is.
		this.elements = elements;
	}

	public List<InputElement> getElements() {
		return elements;
	}

	public void setElements(List<InputElement> elements) {
		this.elements = elements;
	}

	public NestedData getNestedData() {
		return nestedData;
	}

	public void setNestedData(NestedData nestedData) {
		this.nestedData = nestedData;
	}

	public TransactionSum getSum() {
		return sum;
	}

	public void setSum(TransactionSum sum) {
		this.sum = sum;
	}

	@Override
	public String toString() {
		// The elements print through their own toString, which masks secret values.
		return "Data{elements=" + elements + ", nestedData=" + nestedData + ", sum=" + sum + "}";
	}
}
