/*
 * Whether an order is taken to go or eaten in.
 */
package com.garbevia.bestring.enums;

public enum DiningPreference {
  TO_GO,
  DINE_IN
}
