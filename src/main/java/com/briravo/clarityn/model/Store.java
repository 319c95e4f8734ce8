package com.briravo.clarityn.model;

import java.io.Serializable;

/**
 * A shop that sells the products. The address is one line, its parts separated by ", ".
 */
public class Store implements Serializable {
	private final String name;
	private final String address;
	private final double latitude;
	private final double longitude;

	public Store(String name, String address, double latitude, double longitude) {
		this.name = name;
		this.address = address;
		this.latitude = latitude;
		this.longitude = longitude;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}
}
