package ru.torteza.input.model;

import java.io.Serializable;
import java.util.List;

/**
 * A named list of data blocks inside a Data block; it is put into the data context under its id.
 */
public class NestedData implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private List<Data> data;

	/**
	 * The list is kept as given. The id is the key of the list in the data context.
	 */
	public NestedData(String id, List<Data> data) {
		this.id = id;
		this.data = data;
	}

	public String getId() {
		return id;
	}

	public List<Data> getData() {
		return data;
	}

	@Override
	public String toString() {
		return "NestedData{id=" + id + ", data=" + data + "}";
	}
}
