/*
 * Declares a class with no fields or methods.
 */
package com.quaritor.smartantenna.domain;

public class Devices {
}
