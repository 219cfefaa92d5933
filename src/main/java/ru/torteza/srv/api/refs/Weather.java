package ru.torteza.srv.api.refs;

import java.io.Serializable;
import java.util.Date;

/**
 * Сведения о погоде для показа на экране.
 */
public class Weather implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * There are no setters, so values come only from deserialization or reflection. date may be
	 * null, while temperature defaults to zero.
	 */
	private String city;
	private Date date;
	private int temperature;
	private String description;

	public Weather() {
	}

	public String getCity() {
		return city;
	}

	public Date getDate() {
		return date;
	}

	public int getTemperature() {
		return temperature;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "Weather[city=" + city + ", date=" + date + ", temperature=" + temperature + ", description=" + description + "]";
	}
}
