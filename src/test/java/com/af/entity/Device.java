package com.af.entity;

/**
 * A query over Device is the union of the Meter and Valve tables.
 */
public interface Device {
}
