/*
 * A Device subclass whose customer association joins on customer_id.
 */
package com.af.entity;

import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;

public class Meter implements Device {
	@ManyToOne
	@JoinColumn(name = "customer_id")
	public Customer customer;
}
