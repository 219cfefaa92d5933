/*
 * JAXB root element that wraps a ReferencesStub so it marshals as a child element named
 * referencesResponse. Because access is by field, the private field is bound directly and needs no
 * getter.
 */
package ru.torteza.app.html.connector.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import ru.torteza.srv.connector.ws.stub.ReferencesStub;

@XmlRootElement
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ReferencesAdapter {

	@XmlElement(name = "referencesResponse")
	private ReferencesStub references;

	/**
	 * JAXB needs a no-argument constructor to create the object when unmarshalling.
	 */
	public ReferencesAdapter() {
		super();
	}

	public ReferencesAdapter(ReferencesStub references) {
		super();
		this.references = references;
	}
}
