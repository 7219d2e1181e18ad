package com.af.entity;

import java.util.List;

import javax.persistence.OneToMany;
import javax.persistence.OneToOne;

/**
 * Associations of the sample Customer that Hibernate does not map.
 */
public class Customer {
	/**
	 * mappedBy names the column on the other side, here customer_id.
	 */
	@OneToMany(mappedBy = "customer_id")
	public List<Device> devices;

	@OneToOne(mappedBy = "id")
	public Profile profile;
}
