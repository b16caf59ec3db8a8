/*
 * Declares an empty class with no fields or methods.
 */
package com.ralsarix.refactor.widget;

public class DefaultModeParameter {
}
