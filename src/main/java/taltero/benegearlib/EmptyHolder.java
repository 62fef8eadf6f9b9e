/*
 * Declares an empty package-private class with no fields or methods.
 */
package taltero.benegearlib;

class EmptyHolder {
}
