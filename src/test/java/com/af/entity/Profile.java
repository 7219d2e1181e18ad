/*
 * An empty class that Customer.profile refers to as a one-to-one target.
 */
package com.af.entity;

public class Profile {
}
