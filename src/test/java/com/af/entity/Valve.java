/*
 * A second Device subclass, with no fields or associations of its own.
 */
package com.af.entity;

public class Valve implements Device {
}
