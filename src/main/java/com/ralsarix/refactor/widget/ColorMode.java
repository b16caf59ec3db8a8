/*
 * Two colour modes: black and white, or colour.
 */
package com.ralsarix.refactor.widget;

public enum ColorMode {
	BlackWhite,Color
}
