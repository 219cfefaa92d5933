package ru.torteza.reference.point;

import java.io.Serializable;
import java.util.Date;

/**
 * Погода для города точки.
 */
public class Weather implements Serializable {

	private static final long serialVersionUID = 1L;

	private Date date;
	private String city;
	private int temperature;
	private String description;

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getTemperature() {
		return temperature;
	}

	public void setTemperature(int temperature) {
		this.temperature = temperature;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String toString() {
		return "Weather[date=" + date + ", city=" + city + ", temperature=" + temperature + ", description=" + description + "]";
	}
}
